/*
 * Keeps at most one full-screen overlay in a static field and adds or removes it through the
 * system WindowManager. show creates the container only when none exists, so repeated calls keep
 * the first listener and position. hide resets the content, removes the view and clears the field.
 * moveTo, dragTo and reset forward to the content view and do nothing while hidden, and isShowing
 * just tests the field.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 悬浮窗显示管理器
 *
 */
public class FloatWindowManager {

	/**
	 * 悬浮窗容器
	 */
	private static FloatWindowContainer floatView;

	/**
	 * 展示悬浮窗
	 * @param listener 拖拽监听
	 * @param context 上下文
	 * @param left 左侧位移
	 * @param top 顶部位移
	 */
	public static void show(DragListener listener, Context context, float left, float top) {
		if (floatView == null) {
			// A TYPE_TOAST window with FLAG_FULLSCREEN, sized MATCH_PARENT on both axes so the
			// container spans the whole window.
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			floatView = new FloatWindowContainer(listener, context, left, top);
			windowManager.addView(floatView, layoutParams);
		}
	}

	public static void hide() {
		if (floatView != null) {
			// The content is reset before removal, and the WindowManager comes from the
			// container's own context because hide receives no context.
			floatView.reset();
			WindowManager windowManager = (WindowManager) floatView.getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(floatView);
			floatView = null;
		}
	}

	/**
	 * 是否正在显示悬浮窗
	 * @return true显示 false不显示
	 */
	public static boolean isShowing() {
		return floatView != null;
	}

	/**
	 * 根据传入的位移移动悬浮窗
	 * @param x 左侧
	 * @param y 顶部
	 */
	public static void moveTo(float x, float y) {
		if(floatView != null) {
			floatView.moveTo(x, y);
		}
	}

	/**
	 * 拖拽悬浮窗至某处
	 * @param x 左侧
	 * @param y 顶部
	 */
	public static void dragTo(float x, float y) {
		if(floatView != null) {
			floatView.dragTo(x, y);
		}
	}

	public static void reset() {
		if (floatView != null) {
			floatView.reset();
		}
	}

	public interface DragListener {
		/**
		 * 悬浮窗原地移动
		 * @param xDiff 左侧位移
		 * @param yDiff 顶部位移
		 */
		void onMove(float xDiff, float yDiff);

		/**
		 * 移动悬浮窗
		 * @param xDiff 左侧
		 * @param yDiff 顶部
		 */
		void onDrop(float xDiff, float yDiff);

	}

	/**
	 * 用于包裹悬浮窗内容，可直接根据传入坐标信息对悬浮窗内容进行位移操作
	 *
	 */
	private static class FloatWindowContainer extends FrameLayout {

		private FloatWindowView content;
		
		/**
		 * Wraps a single FloatWindowView that fills it, so the manager adds and removes one view
		 * while positioning calls go to the content.
		 */
		public FloatWindowContainer(DragListener listener, Context context, float left, float top) {
			super(context);
			this.content = new FloatWindowView(listener, context, left, top);
			this.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		
		public void moveTo(float x, float y) {
			content.moveTo(x, y);
		}

		public void dragTo(float x, float y) {
			content.dragTo(x, y);
		}

		public void reset() {
			content.reset();
		}
	}
}
