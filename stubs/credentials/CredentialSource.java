package credentials;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

/** Stand-in for androidx.credentials' CredentialProvider: answers create and get requests through a callback on the executor. */
public interface CredentialSource {
    void onCreateCredential(Context context, CreatePublicKeyRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialCallback callback);

    void onGetCredential(Context context, GetRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialCallback callback);
}
