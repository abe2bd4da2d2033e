package tabs;

import android.os.Bundle;

/** Stand-in for androidx browser's CustomTabsCallback: the scroll-percentage event. */
public interface TabsCallback {
    void onGreatestScrollPercentageIncreased(int scrollPercentage, Bundle extras);
}
