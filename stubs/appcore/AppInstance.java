/*
 * Keeps one instance per name and throws when a name is reused; unlike FirebaseApp, the context is
 * ignored and the name is not trimmed.
 */
package appcore;

import android.content.Context;

import java.util.HashMap;

/** Stand-in for a Firebase app: made once per name from its options. */
public class AppInstance {
    private static final HashMap<String, AppInstance> INSTANCES = new HashMap<>();

    public final String name;
    public final AppOptions options;

    private AppInstance(String name, AppOptions options) {
        this.name = name;
        this.options = options;
    }

    public static AppInstance initialize(Context context, String name, AppOptions options) {
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(name)) {
                throw new IllegalStateException("An app named " + name + " already exists");
            }
            final AppInstance app = new AppInstance(name, options);
            INSTANCES.put(name, app);
            return app;
        }
    }
}
