package errors;

/** Stand-in for androidx.credentials' CreateCredentialException: a failed create request, with its type. */
public abstract class CreateCredentialFailure extends Exception {
    private final String type;

    protected CreateCredentialFailure(String message, String type) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
