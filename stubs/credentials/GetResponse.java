package credentials;

import identity.AccountCredential;

/** Stand-in for androidx.credentials' GetCredentialResponse: the credential a get request answers with. */
public final class GetResponse {
    public final AccountCredential credential;

    public GetResponse(AccountCredential credential) {
        this.credential = credential;
    }
}
