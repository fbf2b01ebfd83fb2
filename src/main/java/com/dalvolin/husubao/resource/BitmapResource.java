/*
 * Lazily decodes a drawable resource into a Bitmap held through a soft reference from
 * ReferenceHolder, so the bitmap can be dropped and decoded again on the next get. Width and
 * height are cached apart from the bitmap, on the first successful decode or on the first size
 * query, whichever comes first.
 */
package com.dalvolin.husubao.resource;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public abstract class BitmapResource extends ReferenceHolder<Bitmap> {

    private static class SoftBitmapResource extends BitmapResource {

        public SoftBitmapResource(Context context, int resId) {
            super(context, resId);
        }

        @Override
        protected Reference<Bitmap> toReference(Bitmap bitmap) {
            return new SoftReference<Bitmap>(bitmap);
        }
    }

    public final int resId;

    private final Context context;
    /**
     * -1 marks the size as unknown; ensureSize and decodeBitmap always fill both fields together.
     */
    private int width = -1;
    private int height = -1;


    /**
     * 获取默认实现。
     *
     * 默认实现使用 SoftReference 来持有 Bitmap
     *
     * @param context 上下文
     * @param resId   位图资源ID
     * @return 新产生的位图实例
     */
    public static BitmapResource of(Context context, int resId) {
        return new SoftBitmapResource(context, resId);
    }

    public static BitmapResource fromTypedArray(Context context, TypedArray ta, int index) {
        // When the attribute at index holds no resource, the id passed on is 0.
        return of(context, ta.getResourceId(index, 0));
    }

    public BitmapResource(Context context, int resId) {
        super();
        this.context = context;
        this.resId = resId;
    }

    private void ensureSize() {
        // Once set, the size is never recomputed, so a failed first decode pins it at 0 by 0 even
        // if later decodes succeed.
        if (width < 0 || height < 0) {
            Bitmap b = get();
            if (b == null) {
                width = height = 0;
            } else {
                width = b.getWidth();
                height = b.getHeight();
            }
        }
    }

    /**
     * 确保加载此位图文件
     * @return 返回和图片宽度
     */
    public int load() {
        // Returns the width, decoding the bitmap first if neither the bitmap nor the size is known
        // yet.
        ensureSize();
        return width;
    }

    /**
     * 确保加载此位图文件
     * @return 返回和图片高度
     */
    public int getHeight() {
        ensureSize();
        return height;
    }

    @Override
    protected Bitmap create() {
        return decodeBitmap();
    }

    /**
     * 从资源库中解码出位图
     */
    protected Bitmap decodeBitmap() {
        Bitmap result = BitmapFactory.decodeResource(context.getResources(), resId);
        // Sizes are recorded only while still unknown; re-decodes after the reference is cleared
        // leave them unchanged.
        if (result != null && (width < 0 || height < 0)) {
            width = result.getWidth();
            height = result.getHeight();
        }
        return result;
    }

}
