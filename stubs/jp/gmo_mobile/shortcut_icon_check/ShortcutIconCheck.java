/*
 * Stand-in for the search-shortcut SDK, which cannot be had here. It places the search shortcut
 * through the launcher's INSTALL_SHORTCUT broadcast and remembers on this device that it did.
 */
package jp.gmo_mobile.shortcut_icon_check;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShortcutIconCheck {

	private static final String PREFERENCES = "shortcut_icon_check";
	private static final String CREATED = "created";

	private final Context context;
	private final Intent.ShortcutIconResource icon;

	public ShortcutIconCheck(Context context, Intent.ShortcutIconResource icon) {
		this.context = context;
		this.icon = icon;
	}

	/** True while the shortcut has not been placed on this device. */
	public boolean isCreateShortcut() {
		return !context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(CREATED, false);
	}

	public void createShortcut(String partnerId) {
		Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=" + partnerId));
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, search);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "スマート検索");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		context.sendBroadcast(shortcut);
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(CREATED, true).commit();
	}
}
