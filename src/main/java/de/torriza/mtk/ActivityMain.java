/*
 * An empty Activity subclass that adds nothing to the Android Activity base.
 */
package de.torriza.mtk;

import android.app.Activity;

public class ActivityMain extends Activity {
}
