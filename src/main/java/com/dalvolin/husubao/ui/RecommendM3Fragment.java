/*
 * Fragment that inflates the recommendation layout and wires its download image to
 * OpenSpecialPageListener, which opens the promotional page in a browser.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvolin.husubao.R;

/**
 * 增值应用推荐界面
 *
 */
public class RecommendM3Fragment extends Fragment {

	private static final String SPECIAL_URL = "http://promo.example/special/1511261.html";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; attaching here would add it twice.
		View convertView = inflater.inflate(R.layout.recommended_m3, container, false);
		convertView.findViewById(R.id.image_download).setOnClickListener(new OpenSpecialPageListener(this));
		return convertView;
	}
}
