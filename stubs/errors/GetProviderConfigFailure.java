package errors;

/** Stand-in for androidx.credentials' GetCredentialProviderConfigurationException: no provider is set up. */
public final class GetProviderConfigFailure extends GetCredentialFailure {
    public GetProviderConfigFailure(String message, String type) {
        super(message, type);
    }
}
