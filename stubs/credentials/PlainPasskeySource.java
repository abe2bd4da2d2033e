package credentials;

import android.content.Context;
import android.os.CancellationSignal;

import errors.NoCredentialFailure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for the device's passkey provider (a sign-in service): a plain in-process one. Register
 * keeps a credential for the options' rp and user; get answers with a kept credential of the asked
 * rp (one of allowCredentials when that is given), or with NoCredentialFailure. Nothing is signed.
 */
final class PlainPasskeySource implements CredentialSource {
    private final List<JSONObject> credentials = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * The context and cancellation signal are ignored here, so a cancelled request still
     * completes, unlike the androidx.credentials flow, where cancelling ends the request.
     */
    @Override
    public void onCreateCredential(Context context, CreatePublicKeyRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialCallback callback) {
        try {
            JSONObject options = new JSONObject(request.requestJson);
            byte[] rawId = new byte[16];
            random.nextBytes(rawId);
            String id = base64Url(rawId);
            String response = credentialJson(id, "webauthn.create", options.getString("challenge")).toString();
            synchronized (credentials) {
                // A missing rp.id is kept as an empty string, where WebAuthn would default it to
                // the caller's origin domain.
                credentials.add(new JSONObject()
                        .put("id", id)
                        .put("rpId", options.getJSONObject("rp").optString("id"))
                        .put("userHandle", options.getJSONObject("user").getString("id")));
            }
            executor.execute(() -> callback.onResult(new CreatePublicKeyResponse(response)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad creation options: " + e.getMessage(), e);
        }
    }

    @Override
    public void onGetCredential(Context context, GetRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialCallback callback) {
        try {
            for (PublicKeyOption option : request.credentialOptions) {
                JSONObject options = new JSONObject(option.requestJson);
                JSONObject found = find(options.optString("rpId"), options.optJSONArray("allowCredentials"));
                if (found != null) {
                    JSONObject response = credentialJson(found.getString("id"), "webauthn.get", options.getString("challenge"));
                    response.getJSONObject("response").put("userHandle", found.getString("userHandle"));
                    String json = response.toString();
                    executor.execute(() -> callback.onResult(new GetResponse(new PublicKeyResult(json))));
                    return;
                }
            }
            executor.execute(() -> callback.onError(new NoCredentialFailure("no passkey for this request", "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL")));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad request options: " + e.getMessage(), e);
        }
    }

    private JSONObject find(String rpId, JSONArray allowCredentials) throws JSONException {
        synchronized (credentials) {
            for (JSONObject credential : credentials) {
                if (!credential.getString("rpId").equals(rpId)) {
                    continue;
                }
                if (allowCredentials == null || allowCredentials.length() == 0) {
                    return credential;
                }
                for (int i = 0; i < allowCredentials.length(); i++) {
                    if (credential.getString("id").equals(allowCredentials.getJSONObject(i).optString("id"))) {
                        return credential;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike a WebAuthn authenticator's response, this one has no attestationObject,
     * authenticatorData or signature, and its clientDataJSON holds only type and challenge, with
     * no origin.
     */
    private static JSONObject credentialJson(String id, String ceremony, String challenge) throws JSONException {
        String clientData = new JSONObject().put("type", ceremony).put("challenge", challenge).toString();
        return new JSONObject()
                .put("id", id)
                .put("rawId", id)
                .put("type", "public-key")
                .put("response", new JSONObject().put("clientDataJSON", base64Url(clientData.getBytes(StandardCharsets.UTF_8))));
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
