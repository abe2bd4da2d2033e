/*
 * Acts as a synchronized gate for push registration. begin() lets one attempt through at a time,
 * succeeded() closes the gate for good, and failed() reopens it only after a back-off delay. A
 * separate flag tracks one-time initialization independently of registration.
 */
package com.garteto.garteto_mobile;

public final class AliyunPushRegistrationState {
    private boolean initialized;
    private boolean registering;
    private boolean registered;
    private long retryAfterMillis;
    private final long retryDelayMillis;

    public AliyunPushRegistrationState() {
        // The default back-off is 30 seconds.
        this(30_000L);
    }

    public AliyunPushRegistrationState(long retryDelayMillis) {
        this.retryDelayMillis = retryDelayMillis;
    }

    public synchronized boolean begin(long nowMillis) {
        // Example with the default delay: failed(1000) sets retryAfterMillis to 31000, so
        // begin(20000) returns false and begin(31000) returns true.
        if (registering || registered || nowMillis < retryAfterMillis) {
            return false;
        }
        registering = true;
        return true;
    }

    public synchronized void failed(long nowMillis) {
        registering = false;
        retryAfterMillis = nowMillis + retryDelayMillis;
    }

    public synchronized boolean needsInitialization() {
        return !initialized;
    }

    public synchronized void initialized() {
        initialized = true;
    }

    public synchronized void succeeded() {
        registering = false;
        registered = true;
    }
}
