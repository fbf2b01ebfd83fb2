/*
 * Builds and caches a Paint whose shader tiles a BitmapResource's bitmap with the given tile mode
 * on each axis. The Paint is held strongly until release(), which also releases the source bitmap.
 * The next getPaint then decodes the bitmap again and builds a new Paint.
 */
package com.dalvolin.husubao.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;

public class TileShaderPaint extends ResourceHolder<Paint> {

    private final BitmapResource source;
    private final Shader.TileMode tileModeX;
    private final Shader.TileMode tileModeY;
    private Paint paint;

    public static TileShaderPaint create(BitmapResource src, Shader.TileMode tm_x, Shader.TileMode tm_y) {
        return new TileShaderPaint(src, tm_x, tm_y);
    }

    private TileShaderPaint(BitmapResource src, Shader.TileMode tm_x, Shader.TileMode tm_y) {
        super();
        this.source = src;
        this.tileModeX = tm_x;
        this.tileModeY = tm_y;
    }

    /**
     * 获取Paint
     */
    public Paint getPaint() {
        // Built on first use and reused afterwards; the shader captures the bitmap that is current
        // at build time.
        if (this.paint == null) {
            this.paint = buildPaint();
        }
        return this.paint;
    }

    @Override
    public Paint get() {
        return getPaint();
    }

    @Override
    public void release() {
        this.source.release();
        // Callers that still hold the old Paint keep it; only later calls get a new one.
        this.paint = null;
    }

    private Paint buildPaint() {
        Paint p = new Paint();
        p.setShader(new BitmapShader((Bitmap) this.source.get(), this.tileModeX, this.tileModeY));
        return p;
    }
}
