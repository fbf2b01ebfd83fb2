/*
 * Static menu helpers for activities. Creating the menu shows the overflow popup, anchored at the
 * overflow action view. A selected item either opens the message center or shows that same popup.
 */
package com.dalvolin.husubao.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.upload.UserActionManager;

public class OptionsMenuHelper {

	public static boolean onCreateMenu(Activity activity, int featureId, Menu menu) {
		showOverflowMenu(activity);
		return false;
	}

	public static boolean onMenuItemSelected(Activity activity, int featureId, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.action_message:
				activity.startActivity(new Intent(activity, InformationCenter.class));
				UserActionManager.INSTANCE.recordValue(27, 4);
				result = true;
				break;
			case R.id.action_overflow:
				showOverflowMenu(activity);
				result = true;
				break;
			// Other ids leave result false, so the caller can handle the item itself.
			default:
				break;
		}
		return result;
	}

	private static void showOverflowMenu(Activity activity) {
		// The anchor comes from the activity's own layout; findViewById returns null when it has
		// no view with this id.
		View anchor = activity.findViewById(R.id.action_overflow);
		OverflowPopup.show(activity, anchor);
	}

	public void reset() {
		;
	}
}
