/*
 * On layout completion it scrolls the owner to page 0 and then unregisters itself, so it acts only
 * once.
 */
package com.dalvolin.husubao.ui.view;

/**
 * 布局完成后滚动到首页，并移除自身监听
 */
class PicCompressListener implements PicCompressView.OnLayoutListener {

	final PicCompressView owner;

	PicCompressListener(PicCompressView owner) {
		this.owner = owner;
	}

	@Override
	public void onLayoutFinished() {
		owner.smoothScrollToPage(0);
		owner.setOnInflateFinishedListener(null);
	}
}
