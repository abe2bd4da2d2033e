package activityresult;

/** Stand-in for androidx activity's ActivityResultCallback. */
public interface ResultCallback {
    void onResult(Object result);
}
