package credentials;

import android.content.Context;

/** Stand-in for androidx.credentials' CredentialProviderFactory: the device's one provider is the plain stand-in sign-in service. */
public final class SourceLocator {
    private static final CredentialSource PROVIDER = new PlainPasskeySource();

    public SourceLocator(Context context, int flags) {
    }

    public static CredentialSource bestAvailable(SourceLocator locator) {
        return PROVIDER;
    }
}
