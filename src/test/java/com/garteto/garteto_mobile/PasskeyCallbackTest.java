/*
 * Feeds RegisterCallback and AuthenticateCallback directly with credential outcomes and records
 * what each reports through a MethodChannel.Result. Cancellations map to the code cancelled, while
 * provider-configuration failures and responses of an unexpected kind map to passkey_failed. A
 * failure's message is its second constructor argument, a colon, then its first.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertEquals;

import credentials.CreateResponse;
import credentials.GetResponse;
import errors.CreateCancelledFailure;
import errors.CreateProviderConfigFailure;
import errors.GetCancelledFailure;
import errors.GetProviderConfigFailure;
import identity.AccountCredential;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasskeyCallbackTest {
    private final List<String> answers = new ArrayList<>();
    /**
     * Each Result call appends one string to answers, in call order, so the whole sequence is
     * checked at once.
     */
    private final MethodChannel.Result result = new MethodChannel.Result() {
        @Override
        public void success(Object value) {
            answers.add("success " + value);
        }

        @Override
        public void error(String code, String message, Object details) {
            answers.add(code + " " + message);
        }

        @Override
        public void notImplemented() {
            answers.add("notImplemented");
        }
    };

    @Test
    public void registerFailuresAndOtherResponsesMapToCodes() {
        RegisterCallback callback = new RegisterCallback(result);
        callback.onError(new CreateCancelledFailure("closed", "T_CANCEL"));
        callback.onError(new CreateProviderConfigFailure("none", "T_CONFIG"));
        // A CreateResponse that is no known subtype answers unexpected_create_response.
        callback.onResult(new CreateResponse() {});
        assertEquals(List.of("cancelled T_CANCEL:closed", "passkey_failed T_CONFIG:none",
                "passkey_failed unexpected_create_response"), answers);
    }

    @Test
    public void authenticateFailuresAndOtherCredentialsMapToCodes() {
        AuthenticateCallback callback = new AuthenticateCallback(result);
        callback.onError(new GetCancelledFailure("closed", "T_CANCEL"));
        callback.onError(new GetProviderConfigFailure("none", "T_CONFIG"));
        // A GetResponse holding an anonymous AccountCredential answers unexpected_credential_type.
        callback.onResult(new GetResponse(new AccountCredential() {}));
        assertEquals(List.of("cancelled T_CANCEL:closed", "passkey_failed T_CONFIG:none",
                "passkey_failed unexpected_credential_type"), answers);
    }
}
