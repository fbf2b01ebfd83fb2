/*
 * Gives every activity that extends it one shared main menu by sending the menu-open and menu-item
 * callbacks to OptionsMenuHelper, along with the activity itself.
 */
package com.dalvolin.husubao.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.dalvolin.husubao.ui.helper.FragmentActivity_VpnStarter;

/**
 * 通用的、拥有主菜单的Activity
 *
 */
public abstract class FragmenuActivityMainMenuOwner extends FragmentActivity_VpnStarter {

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The helper's result decides whether the menu is shown.
        return OptionsMenuHelper.onCreateMenu(this, featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return OptionsMenuHelper.onMenuItemSelected(this, featureId, item);
    }

}
