/*
 * Draws a live line chart of integer readings. It paints white axes with arrowheads, three
 * horizontal grid lines, a vertical label, a network-type label and a clock text, then a green
 * curve over a translucent filled area, and prints the newest value in a colour chosen by
 * thresholds. Callers append readings with setData, trim them with removeDataAt or clearData, and
 * can compare getDataSize with getMaxDataSize, the number of points that fit across the grid.
 * onMeasure stores the view size, and onLayout turns it into the origin, axis lengths and pixels
 * per unit; setNetworkType picks the value window and recomputes that scale.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class VelocityFlowerView extends View {

    private int viewWidth;                        //整个视图的宽
    private int viewHeight;                       //整个视图的高

    private int originX;                        //坐标原点距离屏幕左方的距离
    private int originY;                        //坐标原点的纵坐标

    /**
     * Also serves as the divisor that gives how many points fit across the grid.
     */
    private int pointSpacing = 10;        //相邻数据点之间的像素值

    private int valueScale = 0;//每个单位数值所占的像素值  4/5是距离最高点有一个空格的距离，为避免覆盖过去
    private int gridLines = 3; //网格线的条数
    /**
     * A reading v is plotted (valueRange - |v| + valueOffset) units above the axis, so with 45/45
     * readings from -90 to -45 map to 0 to 45 units, and with 30/70 readings from -100 to -70 map
     * to 0 to 30.
     */
    private int valueOffset = 53;    //添加数据时的偏移量
    private int valueRange = 57;    //纵坐标的最大值

    private int leftMargin = 0;
    private int topMargin = 0;
    private int axisWidth = 1000;                    //横轴最大值
    private int axisHeight = 480;                    //纵坐标最大值

    private Paint paint;
    private Path path;
    private boolean layoutDone = false;

    private int maxDataSize = 0;
    private int gridWidth = 0;
    private List<Integer> dataPoints = new ArrayList<>();
    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;
    /**
     * 0 to 3 select the WiFi, 2G, 3G and 4G labels in onDraw, and only 0 uses the WiFi thresholds;
     * 4 draws no network label.
     */
    private int networkType = 4;
    private static final int WIFI_CODE = 3;
    private static final int OTHER_CODE = 4;
    private Context context;
    private static final int MODE_NONE = 0;
    private static final int MODE_LOW = 1;
    private static final int MODE_MEDIUM = 2;

    public VelocityFlowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (networkType == 0) {
            valueRange = 45;
            valueOffset = 45;
        } else {
            valueRange = 30;
            valueOffset = 70;
        }
        topMargin = UIUtils.dipToPixels(context, 13);
        leftMargin = UIUtils.dipToPixels(context, 36);
        path = new Path();
        paint = new Paint();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Relies on onMeasure having run first, as the framework orders it. originY is topMargin
        // above the bottom, so axisHeight equals originY and the y axis reaches the top edge,
        // while the x axis runs to the right edge. For a 1080 px wide view with a 108 px
        // leftMargin, axisWidth is 972, gridWidth 917 and maxDataSize round(91.7) = 92.
        if (!layoutDone) {
            originX = leftMargin;    //初始化各项参数
            originY = viewHeight - topMargin;
            axisWidth = viewWidth - leftMargin;
            axisHeight = viewHeight - topMargin;

            gridWidth = axisWidth - 55;
            maxDataSize = Math
                    .round((float) (gridWidth) / (pointSpacing));
            // The scale leaves a fifth of the axis height free above the top grid line: for
            // axisHeight 480 and valueRange 30, 480 * 4 / 5 / 30 = 12.8, rounded to 13 px per
            // unit.
            valueScale = Math.round((float) (axisHeight) * 4 / 5 / valueRange);    //得到一个单位的数值相当于多少pixel
        }
    }

    /**
     * 设置网络类型
     */
    public void setNetworkType(NetManager.NetworkStatus networkType) {
        // WiFi gets the 45/45 window and every other status the 30/70 window; among those, only
        // networkType differs. The scale is recomputed at once from the current axisHeight, which
        // before the first layout is still the initial 480.
        switch (networkType) {
            case WiFi:
                valueRange = 45;
                valueOffset = 45;
                this.networkType = 0;
                break;
            case Mobile2G:
                valueRange = 30;
                valueOffset = 70;
                this.networkType = 1;
                break;
            case Mobile3G:
                valueRange = 30;
                valueOffset = 70;
                this.networkType = 2;
                break;
            case Mobile4G:
                valueRange = 30;
                valueOffset = 70;
                this.networkType = 3;
                break;
            default:
                valueRange = 30;
                valueOffset = 70;
                this.networkType = 4;
                break;
        }
        valueScale = Math.round((float) (axisHeight) * 4 / 5 / valueRange);    //得到一个单位的数值相当于多少pixel
    }

    private String formatTwoDigits(int value) {

        // value / 10 is 0 for 0 to 9, which get a leading zero: 7 gives "07" and 12 gives "12".
        if (value / 10 == 0) {
            return "0" + value;
        } else {
            return value + "";
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the spec sizes as given, whatever the mode; onLayout reads them.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Appends to the end with no size check; getMaxDataSize and removeDataAt let a caller bound
     * the list.
     */
    public void setData(int data) {
        dataPoints.add(data);
    }

    public int getDataSize() {
        return dataPoints.size();
    }

    public void removeDataAt(int position) {
        // Out-of-range positions are ignored instead of throwing.
        if (position >= 0 && position < dataPoints.size()) {
            dataPoints.remove(position);
        }

    }

    public void setTime(int hours, int minutes, int seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Stays 0 until the first layout has run.
     */
    public int getMaxDataSize() {
        return maxDataSize;
    }

    public void clearData() {
        dataPoints.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The one Paint is set up for each stage and reset between stages, so each stage sets
        // every attribute it needs. The Path is likewise reset after each drawPath, because moveTo
        // and lineTo add to it.
        paint.setStyle(Paint.Style.STROKE);    //默认为FILL
        paint.setStrokeWidth(2);        //画笔宽度
        paint.setAntiAlias(true);    //去除锯齿

        paint.setColor(Color.WHITE);             //设置画笔颜色
        //《--------------------------开始画网格线--------------------------------------》
        //画竖向的纵坐标
        canvas.drawLine(originX,                     //起始点的x坐标
                originY + topMargin,              //起始点的y坐标
                originX,                  //终点x坐标
                originY - axisHeight,           //终点y坐标
                paint);                                          //画笔
        //画横向的横坐标
        canvas.drawLine(originX - leftMargin,                     //起始点的x坐标
                originY,              //起始点的y坐标
                originX + axisWidth,                  //终点x坐标
                originY,           //终点y坐标
                paint);
        //画横向网格线
        for (int ii = 1; ii <= gridLines; ii++) {
            // Grid line ii sits ii/3 of the full range above the axis, in integer arithmetic: with
            // valueRange 30 and valueScale 13 that is 130, 260 and 390 px.
            canvas.drawLine(originX,                     //起始点的x坐标
                    originY - ii * valueRange * valueScale / gridLines,              //起始点的y坐标
                    originX + gridWidth,                  //终点x坐标
                    originY - ii * valueRange * valueScale / gridLines,           //终点y坐标
                    paint);
        }


        paint.setStrokeWidth(1);
        //画笔宽度
        //纵坐标箭头
        path.moveTo(originX - 4, originY - axisHeight + 8);
        path.lineTo(originX, originY - axisHeight);
        path.lineTo(originX + 4, originY - axisHeight + 8);
        // FILL closes each three-point path, so the two arrowheads come out as solid triangles 8
        // px long and 8 px wide.
        paint.setStyle(Paint.Style.FILL);    //默认为FILL
        canvas.drawPath(path, paint);    //画三角形
        path.reset();
        //横坐标箭头
        path.moveTo(originX + axisWidth - 8, originY - 4);
        path.lineTo(originX + axisWidth, originY);
        path.lineTo(originX + axisWidth - 8, originY + 4);
        canvas.drawPath(path, paint);
        path.reset();

        //写坐标轴内容
        //纵坐标轴内容
        paint.setTextSize(UIUtils.spToPixels(context, 14));
        canvas.drawText("信", originX - UIUtils.dipToPixels(context, 21), originY - axisHeight + UIUtils.dipToPixels(context, 25), paint);
        canvas.drawText("号", originX - UIUtils.dipToPixels(context, 21), originY - axisHeight + UIUtils.dipToPixels(context, 40), paint);
        canvas.drawText("强", originX - UIUtils.dipToPixels(context, 21), originY - axisHeight + UIUtils.dipToPixels(context, 55), paint);
        canvas.drawText("度", originX - UIUtils.dipToPixels(context, 21), originY - axisHeight + UIUtils.dipToPixels(context, 70), paint);
        // The network label sits left of the origin, just above the axis; the WiFi text is moved
        // further left, and networkType 4 gets no label.
        if (networkType == 0) {
            canvas.drawText("WiFi", originX - UIUtils.dipToPixels(context, 32), originY - UIUtils.dipToPixels(context, 5), paint);
        } else if (networkType == 1) {
            canvas.drawText("2G", originX - UIUtils.dipToPixels(context, 21), originY - UIUtils.dipToPixels(context, 5), paint);
        } else if (networkType == 2) {
            canvas.drawText("3G", originX - UIUtils.dipToPixels(context, 21), originY - UIUtils.dipToPixels(context, 5), paint);
        } else if (networkType == 3) {
            canvas.drawText("4G", originX - UIUtils.dipToPixels(context, 21), originY - UIUtils.dipToPixels(context, 5), paint);
        }

        paint.setTextSize(UIUtils.spToPixels(context, 12));
        // Drawn below the axis, two thirds along it, as hh:mm:ss from the values given to setTime.
        canvas.drawText("时间:" + formatTwoDigits(hours) + ":" + formatTwoDigits(minutes) + ":" + formatTwoDigits(seconds), originX + axisWidth * 2 / 3, originY + UIUtils.dipToPixels(context, 12), paint);
        paint.reset();

        //《--------------------------开始画历史网速曲线--------------------------------------》

        if (dataPoints.size() > 1) {
            //画线
            path.moveTo(
                    originX + 1,        //起始点x坐标
                    originY - (valueRange - Math.abs(dataPoints.get(0)) + valueOffset) * valueScale    //起始点y坐标
            );
            // The curve is drawn only with at least two readings. Point i is at x originX + 10i +
            // 1 and at the height from the window formula, so with the 30/70 window and scale 13 a
            // reading of -85 is (30 - 85 + 70) * 13 = 195 px above the axis.
            for (int i = 0; i < (dataPoints.size()); i++) {
                path.lineTo(
                        originX + i * pointSpacing + 1,        //终点x坐标
                        originY - (valueRange - Math.abs(dataPoints.get(i)) + valueOffset) * valueScale    //终点y坐标
                );
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(52, 254, 180));            //设置画笔颜色    绿色曲线
            paint.setStrokeWidth(4);            //画笔宽度
            paint.setAntiAlias(true);            //去除锯齿
            canvas.drawPath(path, paint);
            path.reset();
            paint.reset();
            //画填充区域
            path.moveTo(
                    originX + 1,        //起始点x坐标
                    originY - 1    //起始点y坐标
            );
            // The fill polygon starts just above the axis and follows the same points 2 px lower,
            // so it sits under the stroke. It then drops back to the axis at the last point's x.
            for (int i = 0; i < (dataPoints.size()); i++) {
                path.lineTo(
                        originX + i * pointSpacing + 1,        //终点x坐标
                        originY - (valueRange - Math.abs(dataPoints.get(i)) + valueOffset) * valueScale + 2    //终点y坐标
                );
            }


            path.lineTo(
                    originX + (dataPoints.size() - 1) * pointSpacing + 1,       //终点x坐标
                    originY - 1    //终点y坐标
            );
            paint.setStrokeWidth(1);            //画笔宽度
            paint.setColor(Color.argb(127, 54, 107, 143));            //设置画笔颜色
            paint.setAntiAlias(true);            //去除锯齿
            paint.setStyle(Paint.Style.FILL);    //默认为FILL
            canvas.drawPath(path, paint);    //画填充区域
            path.reset();

        }
        // The newest reading is printed at its own x, just above the top grid line. For WiFi,
        // values below -83 get rgb(253, 97, 61), values above -76 get the curve's green, and -83
        // to -76 get rgb(253, 172, 56); other types use -95 and -91 the same way.
        if (dataPoints.size() >= 1) {
            if (networkType == 0) {
                if (dataPoints.get(dataPoints.size() - 1) < -83) {
                    paint.setColor(Color.rgb(253, 97, 61));
                } else if (dataPoints.get(dataPoints.size() - 1) > -76) {
                    paint.setColor(Color.rgb(52, 254, 180));
                } else {
                    paint.setColor(Color.rgb(253, 172, 56));
                }
            } else {
                if (dataPoints.get(dataPoints.size() - 1) < -95) {
                    paint.setColor(Color.rgb(253, 97, 61));
                } else if (dataPoints.get(dataPoints.size() - 1) > -91) {
                    paint.setColor(Color.rgb(52, 254, 180));
                } else {
                    paint.setColor(Color.rgb(253, 172, 56));
                }
            }
            //在某一点上写数据
            paint.setTextSize(UIUtils.spToPixels(context, 14));
            canvas.drawText(
                    dataPoints.get(dataPoints.size() - 1) + "",    //显示dataPoints末尾的值
                    originX + pointSpacing * (dataPoints.size() - 1),    //x轴为末尾的值对应的x轴坐标
                    originY - valueScale * valueRange - UIUtils.dipToPixels(context, 2),    //y轴为最大值
                    paint);
            paint.reset();
        }
    }
}
