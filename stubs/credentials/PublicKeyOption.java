package credentials;

/** Stand-in for androidx.credentials' GetPublicKeyCredentialOption: WebAuthn request options as JSON. */
public final class PublicKeyOption {
    public final String requestJson;

    public PublicKeyOption(String requestJson) {
        this.requestJson = requestJson;
    }
}
