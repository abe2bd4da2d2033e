package appinit;

import android.content.Context;

import java.util.HashMap;

/** Stand-in for the Firebase core plugin's app initializer: its application context and the custom auth domains kept by app name. */
public class AppInitializer {
    public static final HashMap<String, String> customAuthDomains = new HashMap<>();

    public final Context applicationContext;

    public AppInitializer(Context applicationContext) {
        this.applicationContext = applicationContext;
    }
}
