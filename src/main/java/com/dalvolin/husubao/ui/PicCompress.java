/*
 * Settings page where the user picks an image-compression level by scrolling a PicCompressView;
 * levels 0, 1 and 2 map to pages 2, 0 and 1, and toPageIndex and levelFromPage convert between the
 * two. On open, the saved level is shown and the view is scrolled to its page, and a delayed task
 * is posted on the view. onCompressChosen turns the current page into a level. Level 1 is applied
 * at once and confirmed with a dialog. Levels 0 and 2 first open a confirmation dialog tagged with
 * a mode and handled by the shared confirmListener. applyCompression sends the level to the VPN
 * sender, saves it and records analytics.
 */
package com.dalvolin.husubao.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.dialog.ConfirmDialog;
import com.dalvolin.husubao.ui.view.PicCompressView;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

public class PicCompress extends BaseActivity {


    /** 显示压缩级别样例的控件 */
    private PicCompressView compressView;

    /** 压缩级别样例的边框 */
    private View borderView;

    private View leftLine;

    private View rightLine;
    
    /** 压缩级别名称文本 */
    private TextView sortLabel;

    /** 压缩级别描述文本 */
    private TextView descLabel;

    /**
     * Remembers the last requested state, so setBordersHidden changes visibility only when the
     * state actually changes.
     */
    private boolean bordersHidden;
    
    private PicCompressView.OnScrollListener scrollListener = new PicCompressActionListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.setting_pic_compress);
        setContentView(R.layout.piccompress);
        this.initViews();
    }

    
    /**
     * 初始化相关View
     */
    private void initViews() {

        this.compressView = (PicCompressView) this.findViewById(R.id.picCompressView);
        this.compressView.setOnScrollListener(this.scrollListener);
        this.borderView = this.findViewById(R.id.exampleViewBorder);
        this.leftLine = this.findViewById(R.id.exampleview_border_leftline);
        this.rightLine = this.findViewById(R.id.exampleview_border_rightline);
        this.sortLabel = (TextView) this.findViewById(R.id.text_picsort);
        this.descLabel = (TextView) this.findViewById(R.id.text_pic_desc);

        View button = this.findViewById(R.id.button_save);
        button.setOnClickListener(new PicCompressClickListener(this));

        // Converts the saved level to a page; for example, level 0 goes to page 2, and an unknown
        // level gives -1, which is then passed to setCurrentPosition.
        int savedLevel = AppSettings.getInstance().getCompressLevel();
        showLevelInfo(savedLevel);
        int index = toPageIndex(savedLevel);
        this.compressView.setCurrentPosition(index);

        this.scheduleScrollUpdate();
    }

    final void scheduleScrollUpdate() {
        // The task is posted on the compress view and runs 300 ms later.
        this.compressView.postDelayed(new PicCompressStopTask(this), 300);
    }

    protected void onCompressChosen()
    {
        int thePageIndex = this.compressView.getCurrentPage();
        // For example, page 1 gives level 2, which leads to the WebP warning dialog.
        int compressLevel = levelFromPage(thePageIndex);
        switch (compressLevel) {
            case 0:
                // Level 0 is not applied here; it waits for the user to confirm in the dialog.
                confirmDisableCompression();
                break;
            case 1:
                applyCompression(compressLevel);
                // The success dialog has no click listener and no cancel button, so confirming
                // only closes it.
                ConfirmDialog dialog = new ConfirmDialog(this, R.style.AppDialogTheme);
                dialog.setMessage("保存成功");
                dialog.setPositiveButton("确认", null);
                dialog.hideCancelButton();
                dialog.show();
                break;
            case 2:
                showWebpWarning();
                break;
        }
    }

    final void applyCompression(int compressLevel)
    {
        // Order of steps: the level is sent to the running sender, then saved in settings, then
        // recorded for analytics.
        VpnLooperThread.getSender().applyCompressLevel(compressLevel);
        AppSettings.getInstance().setCompressLevel(compressLevel);
        trackCompressionEvent(compressLevel);
    }

    private void trackCompressionEvent(int compressLevel)
    {
        int udpLevel;
        String eventLevel;
        // Maps each level to an analytics label and a numeric action value; any other level is
        // recorded the same way as level 1 (13, "default").
        switch (compressLevel) {
            case 0:
                udpLevel = 15;
                eventLevel = "original";
                break;
            case 1:
                udpLevel = 13;
                eventLevel = "default";
                break;
            case 2:
                udpLevel = 14;
                eventLevel = "webp";
                break;
            default:
                udpLevel = 13;
                eventLevel = "default";
                break;
        }
        MobclickAgent.onEvent(this, "switch_compression", eventLevel);
        UserActionManager.INSTANCE.recordValue(26, udpLevel);
    }

    private int toPageIndex(int level)
    {
        // For 0 to 2 this is the inverse of levelFromPage; any other input returns -1.
        switch (level) {
            case 0:
                return 2;
            case 1:
                return 0;
            case 2:
                return 1;
            default:
                return -1;
        }
    }

    final int levelFromPage(int page)
    {
        switch (page) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * 显示确认对话框
     */
    private void confirmDisableCompression()
    {
        showConfirmDialog("确认要关闭图片压缩吗，关闭后将无法为您节省流量", CONFIRM_DISABLE);
    }

    private void showConfirmDialog(String text, int mode)
    {
        ConfirmDialog dialog = new ConfirmDialog(this, R.style.AppDialogTheme);
        dialog.setMessage(text);
        // The same listener handles both confirmation dialogs; the mode set below tells which one
        // was confirmed.
        dialog.setPositiveButton("确认", confirmListener);
        dialog.setNegativeButton("取消", null);
        dialog.setMode(mode);
        dialog.show();
    }

    /**
     * 显示确认对话框
     */
    private void showWebpWarning () {
        String WEBP_WARNING = "高清图片使用webp格式，同样的节省效果清晰度却更高。" +
                "\n注意：存到本地的webp图片不能发送到QQ，微博。";
        showConfirmDialog(WEBP_WARNING, CONFIRM_WEBP);
    }

    /**
     * Its value equals compression level 0, the level this dialog confirms; CONFIRM_WEBP likewise
     * equals level 2.
     */
    private static final int CONFIRM_DISABLE = 0;

    private static final int CONFIRM_WEBP = 2;

    /**
     * 根据压缩级别显示相关信息
     * @param level 压缩级别
     */
    final void showLevelInfo(int level)
    {
        // Levels outside 0 to 2 leave the labels unchanged.
        switch (level) {
            case 0:
                setLevelText("原图", "原图（无压缩）");
                break;
            case 1:
                setLevelText("适中", "平衡节省流量与图片效果");
                break;
            case 2:
                setLevelText("高清", "同样节省效果下图片效果更佳");
                break;
        }
    }

    private void setLevelText (String sort, String desc)
    {
        this.sortLabel.setText(sort);
        this.descLabel.setText(desc);
    }

    final void setBordersHidden(boolean hidden) {
        if (bordersHidden != hidden) {
            this.bordersHidden = hidden;
            if (hidden) {
                this.borderView.setVisibility(View.GONE);
                this.leftLine.setVisibility(View.GONE);
                this.rightLine.setVisibility(View.GONE);
                // Only the name label is hidden with the border; the description label stays
                // visible.
                this.sortLabel.setVisibility(View.GONE);
            } else {
                this.borderView.setVisibility(View.VISIBLE);
                this.leftLine.setVisibility(View.VISIBLE);
                this.rightLine.setVisibility(View.VISIBLE);
                this.sortLabel.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Like scrollListener, this is built during construction, before onCreate, with a reference to
     * this activity.
     */
    DialogInterface.OnClickListener confirmListener = new PicCompressDialogListener(this);

}
