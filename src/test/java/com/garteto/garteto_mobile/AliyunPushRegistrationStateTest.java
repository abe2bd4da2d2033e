/*
 * Checks the retry gate for push registration: only one attempt may run at a time, a failed
 * attempt allows a new one after a delay, and a success blocks every later attempt.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AliyunPushRegistrationStateTest {
    @Test
    public void oneAttemptAtATimeRetryAfterDelayNoneAfterSuccess() {
        AliyunPushRegistrationState state = new AliyunPushRegistrationState();
        assertTrue(state.begin(100_000));
        assertFalse(state.begin(100_001));
        state.failed(100_000);
        // The failure was recorded at 100_000, so the gate opens exactly 30_000 later: 129_999 is
        // refused and 130_000 is accepted.
        assertFalse(state.begin(129_999));
        assertTrue(state.begin(130_000));
        state.succeeded();
        assertFalse(state.begin(1_000_000));
    }
}
