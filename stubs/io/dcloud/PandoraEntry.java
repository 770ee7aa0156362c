/*
 * Stand-in for the H5+ runtime's launcher activity, the host program that loads the app's
 * pages and features. It is not rebuilt here: it only gives the app an activity to start.
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
