package credentials;

import java.util.List;

/** Stand-in for androidx.credentials' GetCredentialRequest: the options a get request asks with. */
public final class GetRequest {
    public final List<PublicKeyOption> credentialOptions;

    public GetRequest(List<PublicKeyOption> credentialOptions) {
        this.credentialOptions = credentialOptions;
    }
}
