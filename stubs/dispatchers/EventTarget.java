package dispatchers;

/** Stand-in for the library's event target a DispatchHolder's dispatcher is: handles an event value with its payload. */
public interface EventTarget {
    void handle(int value, Object payload);
}
