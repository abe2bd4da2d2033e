package atomic;

/** Stand-in for kotlinx-atomicfu's atomic int (atomic(initial)): a value shared between threads. */
public class AtomicIntRef {
    public volatile int value;

    public AtomicIntRef(int value) {
        this.value = value;
    }
}
