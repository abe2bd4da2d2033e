package runtime;

/** Stand-in for Kotlin's captured-long holder (a var a lambda shares with its caller). */
public class LongHolder {
    public long value;
}
