package credentials;

/** Stand-in for androidx.credentials' CredentialManagerCallback: one outcome of a credential request. */
public interface CredentialCallback {
    void onResult(Object result);

    void onError(Object error);
}
