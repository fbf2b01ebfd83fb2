/*
 * Declares four no-argument callbacks for a view's start, stop, retry and finish.
 */
package com.dalvolin.husubao.ui;

public interface ViewStateListener {

	void onStart();

	void onStop();

	void onRetry();

	void onFinish();
}
