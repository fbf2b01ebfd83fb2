/*
 * Builds and shows the main overflow menu as a focusable PopupWindow listing four string
 * resources, and routes each tap to a screen or to the exit dialog. The ITEMS array drives both
 * the labels and the click dispatch: a tapped position indexes ITEMS and the resource id picks the
 * action, so reordering the array reorders the menu without touching the switch.
 */
package com.dalvolin.husubao.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.utils.UIUtils;

/**
 * 主菜单的弹出菜单：设置、用户反馈、精品推荐、退出
 */
public class OverflowPopup {

    /**
     * Each entry must also appear as a case in the click switch, otherwise tapping it only closes
     * the menu.
     */
    private static final int[] ITEMS = {R.string.setting, R.string.setting_feedback, R.string.recommended, R.string.exit};

    /**
     * Shows the menu below the anchor; with no anchor, at the top right of the window.
     */
    public static void show(final Activity activity, View anchor) {
        View content = activity.getLayoutInflater().inflate(R.layout.main_menu, null);
        String[] labels = new String[ITEMS.length];
        for (int i = 0; i < ITEMS.length; i++) {
            labels[i] = activity.getString(ITEMS[i]);
        }
        ListView list = (ListView) content.findViewById(R.id.main_menu_list);
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_main_menu, R.id.item_main_menu_text, labels));
        // The final true makes the popup focusable, so it takes key events such as Back, which
        // closes it.
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the menu close it.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the next screen or dialog starts so the menu does not stay over
                // it.
                popup.dismiss();
                switch (ITEMS[position]) {
                case R.string.setting:
                    activity.startActivity(new Intent(activity, Setting.class));
                    break;
                case R.string.setting_feedback:
                    activity.startActivity(new Intent(activity, Feedback.class));
                    break;
                case R.string.recommended:
                    activity.startActivity(new Intent(activity, RecommendedActivity.class));
                    break;
                case R.string.exit:
                    UIUtils.showExitConfirmDialog(activity);
                    break;
                }
            }
        });
        if (anchor != null) {
            popup.showAsDropDown(anchor);
        } else {
            // Offsets of 0 put the menu flush against the top right corner of the window.
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, 0, 0);
        }
    }
}
