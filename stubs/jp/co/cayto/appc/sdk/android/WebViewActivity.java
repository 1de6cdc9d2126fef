/*
 * Stand-in for the AppC partner-apps list screen, which cannot be had here: it opens as an empty
 * screen and Back closes it.
 */
package jp.co.cayto.appc.sdk.android;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
