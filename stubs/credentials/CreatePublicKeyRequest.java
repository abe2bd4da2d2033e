package credentials;

/** Stand-in for androidx.credentials' CreatePublicKeyCredentialRequest: WebAuthn creation options as JSON. */
public final class CreatePublicKeyRequest {
    public final String requestJson;

    public CreatePublicKeyRequest(String requestJson) {
        this.requestJson = requestJson;
    }
}
