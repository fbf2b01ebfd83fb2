/*
 * A blank view that measures itself with the height spec for both dimensions, so the height
 * constraint decides its width.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PicCompressBorder extends View {

    public PicCompressBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

}
