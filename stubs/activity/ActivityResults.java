package activity;

import activityresult.ResultRegistry;

/** Stand-in for the activity-result registry an androidx ComponentActivity holds. */
public class ActivityResults extends ResultRegistry {
}
