package errors;

/** Stand-in for androidx.credentials' CreateCredentialProviderConfigurationException: no provider is set up. */
public final class CreateProviderConfigFailure extends CreateCredentialFailure {
    public CreateProviderConfigFailure(String message, String type) {
        super(message, type);
    }
}
