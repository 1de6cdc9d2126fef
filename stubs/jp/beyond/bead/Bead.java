/*
 * Stand-in for the Bead exit-ad SDK, which cannot be had here. It holds only the members the app
 * calls and shows no ad: there is no ad network behind it.
 */
package jp.beyond.bead;

import android.app.Activity;

public class Bead {

	public enum ContentsOrientation { Auto }

	public static void setSid(String sid) {
	}

	public static void setContentsOrientation(ContentsOrientation orientation) {
	}

	public static void requestAd(Activity activity) {
	}

	public static void showAd(Activity activity) {
	}

	public static void endAd() {
	}
}
