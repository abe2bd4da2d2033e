package credentials;

import identity.AccountCredential;

/** Stand-in for androidx.credentials' PublicKeyCredential: the authentication response JSON. */
public final class PublicKeyResult extends AccountCredential {
    public final String responseJson;

    public PublicKeyResult(String responseJson) {
        this.responseJson = responseJson;
    }
}
