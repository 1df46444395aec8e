// Stand-in for the support library's ActionBarActivity, which no reachable registry serves.
// The activity calls only what android.app.Activity has, so this is an Activity and no more.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
