/*
 * Click handler that opens a fixed promotional web page in the browser, starting from the
 * fragment's activity.
 */
package com.dalvolin.husubao.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dalvolin.husubao.utils.UIUtils;

class OpenSpecialPageListener implements View.OnClickListener {

	final RecommendM3Fragment fragment;

	OpenSpecialPageListener(RecommendM3Fragment page) {
		this.fragment = page;
	}

	@Override
	public void onClick(View v) {
		FragmentActivity activity = this.fragment.getActivity();
		// getActivity returns null while the fragment is detached, and then the click is ignored.
		if (activity != null) {
			UIUtils.turnBrowser(activity, "http://promo.example/special/1511261.html");
		}
	}

}
