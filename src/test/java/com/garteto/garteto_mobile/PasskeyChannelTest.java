/*
 * Exercises the garteto/passkey channel through MainActivity: register creates a passkey whose id
 * is then used to authenticate, and unusable calls must answer specific error codes. Options
 * travel as JSON strings in an options argument.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasskeyChannelTest {
    private static final String CHANNEL = "garteto/passkey";

    /**
     * Returns the message of the AssertionError that DartSide.call throws for an error answer,
     * which takes the form "code: message".
     */
    private static String error(MainActivity a, String method, Object args) {
        return assertThrows(AssertionError.class, () -> DartSide.call(a, CHANNEL, method, args)).getMessage();
    }

    @Test
    public void registeredPasskeyAuthenticates() throws Exception {
        MainActivity a = DartSide.start();
        assertEquals(true, DartSide.call(a, CHANNEL, "isAvailable", null));
        String created = (String) DartSide.call(a, CHANNEL, "register", Map.of("options",
                "{\"challenge\":\"c1\",\"rp\":{\"id\":\"example.org\"},\"user\":{\"id\":\"dTE\"}}"));
        String id = new JSONObject(created).getString("id");
        // rpId matches the rp id used at registration, and allowCredentials names the created id.
        String got = (String) DartSide.call(a, CHANNEL, "authenticate", Map.of("options",
                "{\"challenge\":\"c2\",\"rpId\":\"example.org\",\"allowCredentials\":[{\"id\":\"" + id + "\"}]}"));
        assertEquals(id, new JSONObject(got).getString("id"));
        assertEquals("dTE", new JSONObject(got).getJSONObject("response").getString("userHandle"));
    }

    @Test
    public void authenticateWithoutPasskeyAnswersNoCredential() {
        MainActivity a = DartSide.start();
        String message = error(a, "authenticate", Map.of("options", "{\"challenge\":\"c\",\"rpId\":\"nobody.example\"}"));
        // Only the code prefix is checked, because the test does not fix the rest of the message.
        assertEquals("no_credential: ", message.substring(0, 15));
    }

    @Test
    public void unusableCallsAnswerErrors() {
        MainActivity a = DartSide.start();
        // Options that are blank or absent both count as missing.
        assertEquals("invalid_args: missing options", error(a, "register", Map.of("options", " ")));
        assertEquals("invalid_args: missing options", error(a, "authenticate", Map.of()));
        // Options that are not JSON fail as passkey_failed.
        assertEquals("passkey_failed: ", error(a, "register", Map.of("options", "not json")).substring(0, 16));
        // Methods the channel does not know answer notImplemented.
        assertEquals("notImplemented", error(a, "delete", null));
    }
}
