package appinit;

import appcore.AppInstance;
import taskapi.TaskSource;

/** Stand-in for the Firebase core plugin's background step of app initialization: completes its task with the answer built from the app. */
public class AppInitTask implements Runnable {
    private final AppInstance app;
    private final TaskSource end;

    public AppInitTask(AppInitializer initializer, AppInstance app, TaskSource end) {
        this.app = app;
        this.end = end;
    }

    @Override
    public void run() {
        end.setResult(new InitializeAppResult(app));
    }
}
