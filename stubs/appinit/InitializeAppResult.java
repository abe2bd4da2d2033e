package appinit;

import appcore.AppInstance;
import appcore.AppOptions;

/** Stand-in for the Firebase core plugin's initialize-app answer: the name and options of the app it was built from. */
public class InitializeAppResult {
    public final String name;
    public final AppOptions options;

    public InitializeAppResult(AppInstance app) {
        this.name = app.name;
        this.options = app.options;
    }
}
