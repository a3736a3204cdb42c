/*
 * Callback for showing a settings dialog with a title and an integer id.
 */
package nornedex.android.sdk.common;

import android.content.Context;

public interface TQUserDialog {
	void showSettingsDialog(Context context, String sTitle, int id);
}
