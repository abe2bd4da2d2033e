/*
 * Calls each UtdidLog entry point, with null messages, null throwables and mixed key/value
 * arguments, under Robolectric, expecting none to throw, debug to report disabled, and ShadowLog
 * to hold no entry whose tag starts with "Utdid".
 */
package com.ta.utdid.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtdidLogTest {
    @Test
    public void callsAreSafeAndLogNothingWhileBothFlagsAreOff() {
        UtdidLog.debug("open", "a", 1, "b");
        UtdidLog.verbose(null);
        UtdidLog.error("fail", new RuntimeException("x"), "k", null);
        UtdidLog.debugError("fail", null);
        UtdidLog.debugTrace();
        assertFalse(UtdidLog.isDebugEnabled());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.tag.startsWith("Utdid")));
    }
}
