package credentials;

/** Stand-in for androidx.credentials' CreatePublicKeyCredentialResponse: the registration response JSON. */
public final class CreatePublicKeyResponse extends CreateResponse {
    public final String responseJson;

    public CreatePublicKeyResponse(String responseJson) {
        this.responseJson = responseJson;
    }
}
