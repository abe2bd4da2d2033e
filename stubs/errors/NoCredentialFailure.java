package errors;

/** Stand-in for androidx.credentials' NoCredentialException: no credential fits the request. */
public final class NoCredentialFailure extends GetCredentialFailure {
    public NoCredentialFailure(String message, String type) {
        super(message, type);
    }
}
