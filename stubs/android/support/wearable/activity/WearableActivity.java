/*
 * Stand-in for the wearable support library's WearableActivity, which no registry here serves:
 * a plain Activity, since the project's config screen uses nothing more of it.
 */
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
