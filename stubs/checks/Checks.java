package checks;

import android.text.TextUtils;

/** Stand-in for the Play services Preconditions: checkNotEmpty. */
public final class Checks {
    private Checks() {
    }

    public static void checkNotEmpty(String value, Object errorMessage) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
