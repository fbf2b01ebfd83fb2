/*
 * Static bitmap helpers that scale a bitmap by factors or to a target size, convert between Bitmap
 * and Drawable, and stretch a drawable resource to exact screen dimensions.
 */
package com.dalvolin.husubao.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitMapUtils {
	/*
	 * 图片缩放
	 */
	public static Bitmap imageZoom(Bitmap bitmap, float x, float y) {
		// The local names are swapped, but they are swapped again in the createBitmap call, so the
		// source rectangle is still the whole bitmap.
		int width = bitmap.getHeight();
		int height = bitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(x, y); // 长和宽放大缩小的比例
		return Bitmap.createBitmap(bitmap, 0, 0, height, width, matrix, true);
	}

	/*
	 * 图片放大
	 */
	public static Bitmap imageMagnify(Bitmap bitmap, int rx, int ry) {
		float intHeight = bitmap.getHeight();
		float intWidth = bitmap.getWidth();

		// 计算缩放比例
		float sx = ((float) rx) / intWidth;
		float sy = ((float) ry) / intHeight;

		// 产生resize后的Bitmap对象
		Matrix matrix = new Matrix();// 创建操作图片用的Matrix对象
		matrix.postScale(sx, sy);// 缩放图片动作
		return Bitmap.createBitmap(bitmap, 0, 0, (int) intWidth, (int) intHeight, matrix, true);
	}

	/*
	 * 从Drawable获取Bitmap
	 */
	public static Bitmap toBitMap(Drawable drawable) {
		// A null drawable passes the cast and yields null; a drawable of any other type throws
		// ClassCastException at the cast.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		return bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
	}

	/*
	 * 从Bitmap获取Drawable
	 */
	public static Drawable toDrawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	/*
	 * 图片拉伸
	 */
	public static Drawable bgStretch(Context context, int bgResourceId, int screenHeight, int screenWidth) {
		Bitmap normalBitmap = toBitMap(context.getResources().getDrawable(bgResourceId));
		// Scales to exactly screenWidth by screenHeight without keeping the aspect ratio, so the
		// background stretches.
		Bitmap mapBackground = Bitmap.createScaledBitmap(normalBitmap, screenWidth, screenHeight, true);

		return toDrawable(mapBackground);
	}
}
