package errors;

/** Stand-in for androidx.credentials' CreateCredentialCancellationException: the user closed the create prompt. */
public final class CreateCancelledFailure extends CreateCredentialFailure {
    public CreateCancelledFailure(String message, String type) {
        super(message, type);
    }
}
