package handles;

/** Stand-in for a library task handle: names one dispatch to its callback. */
public class TaskHandle {
}
