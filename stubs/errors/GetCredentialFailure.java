package errors;

/** Stand-in for androidx.credentials' GetCredentialException: a failed get request, with its type. */
public abstract class GetCredentialFailure extends Exception {
    private final String type;

    protected GetCredentialFailure(String message, String type) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
