package errors;

/** Stand-in for androidx.credentials' GetCredentialCancellationException: the user closed the sign-in prompt. */
public final class GetCancelledFailure extends GetCredentialFailure {
    public GetCancelledFailure(String message, String type) {
        super(message, type);
    }
}
