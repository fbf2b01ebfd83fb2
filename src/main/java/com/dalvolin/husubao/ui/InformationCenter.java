/*
 * Lists the stored messages from InfoManager, newest first, and lets the user open one, delete
 * one, or clear all of them. The activity observes InfoManager only between onResume and onPause,
 * reloading the list on resume and on each change notification. Tapping an item updates it in
 * InfoManager and opens a screen chosen by the message type. A long press offers a single delete
 * through the context menu, and the action bar item asks for confirmation before clearing
 * everything.
 */
package com.dalvolin.husubao.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.ui.adapter.MessageAdapter;
import com.dalvolin.husubao.ui.dialog.ConfirmDialog;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public class InformationCenter extends BaseActivity
        implements AdapterView.OnItemClickListener, Observer {

    private ListView messageList;
    private TextView emptyText;
    private MessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setTitleRes(R.string.information_center);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserActionManager.INSTANCE.recordValue(14, 17);
        // The observer is registered here and removed in onPause, so change-driven reloads happen
        // only while the screen is in front.
        InfoManager.INSTANCE.addObserver(this);
        loadMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InfoManager.INSTANCE.deleteObserver(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only rows that resolve to a message get the header and the single delete entry;
        // otherwise nothing is added.
        InformationData data = getMessageFromMenu(menuInfo);
        if (data != null) {
            menu.setHeaderTitle(data.title);
            menu.add("删除本条消息");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The delete event is recorded before the item is checked.
        UserActionManager.INSTANCE.recordEvent(28, 6, "删除");
        boolean result;
        InformationData data = getMessageFromMenu(item.getMenuInfo());
        if (data != null) {
            // The entry is removed by its UUID, and the adapter is told to redraw.
            InfoManager.INSTANCE.removeInfo(data.uuid);
            this.adapter.notifyDataSetChanged();
            result = true;
        } else {
            // Falls back to the default handling when the row has no message.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    private InformationData getMessageFromMenu(ContextMenu.ContextMenuInfo menuInfo) {
        // The cast assumes the menu came from the registered list view, whose info carries the row
        // position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return getMessageAt(info.position);
    }

    private InformationData getMessageAt(int position) {
        // Returns null until loadMessages has created the adapter.
        return (this.adapter != null) ? (InformationData) this.adapter.getItem(position) : null;
    }

    private void initViews() {
        setContentView(R.layout.information_center);
        this.emptyText = (TextView) findViewById(R.id.text_message);
        this.messageList = (ListView) findViewById(R.id.list_message);
        this.messageList.setOnItemClickListener(this);
        this.messageList.setOnScrollListener(new MessageScrollListener(this));
        // Long presses on the list open the context menu built in onCreateContextMenu.
        registerForContextMenu(this.messageList);
    }

    private void onMessageClicked(int position) {
        InformationData data = getMessageAt(position);
        if (data == null)
            return;
        UserActionManager.INSTANCE.recordValue(27, 5);
        // Whatever its type, the message is updated in InfoManager with the flag true before
        // navigating.
        InfoManager.INSTANCE.updateInfo(data.uuid, true);
        // Types 3 and 4 open the Information screen, and type 2 opens TrafficReport with the
        // content and both UUID halves. A type outside 1 to 5 does nothing beyond the record and
        // update above.
        switch (data.type) {
        case 1: // 提问
            UIUtils.turnActivity(this, QAQuestion.class);
            break;
        case 3:
        case 4:
            openInformation(data.uuid);
            break;
        case 2: { // 流量告警
            Intent intent = new Intent(this, TrafficReport.class);
            intent.putExtra("context", data.content);
            intent.putExtra("uuid_m", data.uuid.getMostSignificantBits());
            intent.putExtra("uuid_l", data.uuid.getLeastSignificantBits());
            startActivity(intent);
        }
            break;
        case 5: // vpn 被 撤销
            UIUtils.turnActivity(this, vpnRevokeDesc.class);
            break;
        }
    }

    /**
     * Splits the UUID into high and low bits under uuid_m and uuid_l, the keys Information reads
     * back.
     */
    private void openInformation(UUID uuid) {
        Intent intent = new Intent(this, Information.class);
        intent.putExtra("uuid_m", uuid.getMostSignificantBits());
        intent.putExtra("uuid_l", uuid.getLeastSignificantBits());
        startActivity(intent);
    }

    private void loadMessages() {
        List<InformationData> list = InfoManager.INSTANCE.getInfos();
        // Sorting happens in place on the list InfoManager returns.
        if (list != null)
            Collections.sort(list, new MessageComparator());
        // The adapter is created once; later loads only swap its list.
        if (this.adapter == null) {
            this.adapter = new MessageAdapter(this, list);
            this.messageList.setAdapter(this.adapter);
        } else
            this.adapter.setMessages(list);
        // Only a null list shows the empty text; an empty non-null list keeps the list view
        // visible.
        if (list == null) {
            this.messageList.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.messageList.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.GONE);
        }
    }

    /** 消息的排序比较器 */
    private static class MessageComparator implements Comparator<InformationData> {
        @Override
        public int compare(InformationData lhs, InformationData rhs) {
            if (lhs.time < rhs.time)
                return 1;
            else if (lhs.time > rhs.time)
                return -1;
            else
                return lhs.title.compareTo(rhs.title);
        }

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        // The clear-all action goes through a confirmation rather than clearing directly.
        case R.id.action_recovery:
            confirmClearAll();
            break;
        default:
            // Other items, the context menu's included, take the default route by feature id.
            return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.information_actionbar_menu, menu);
        return true;
    }

    private void confirmClearAll() {
        UserActionManager.INSTANCE.recordValue(27, 6);
        // An empty store gives a toast instead of the dialog.
        if (!InfoManager.INSTANCE.isEmpty())
            new DeleteConfirmDialog().showConfirm();
        else
            UIUtils.showToast(-1, "没有消息可删除");
    }

    /** 删除所有消息的确认对话框 */
    private class DeleteConfirmDialog
            implements DialogInterface.OnCancelListener,
            DialogInterface.OnClickListener {

        public void showConfirm() {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(
                    InformationCenter.this);
            builder.setMessage("确定要删除所有消息吗？");
            // The positive button is labelled cancel and the negative button delete, so onClick
            // treats BUTTON_NEGATIVE as the delete choice.
            builder.setPositiveButton(R.string.cancel, this);
            builder.setNegativeButton(R.string.delete, this);
            ConfirmDialog dialog = builder.create();
            // Dismissing the dialog by cancelling, such as with the back key, is reported as a
            // cancel choice.
            dialog.setOnCancelListener(this);
            dialog.show();
        }

        @Override
        public void onCancel(DialogInterface dlg) {
            reportChoice(false);
        }

        @Override
        public void onClick(DialogInterface dlg, int whichButton) {
            boolean yes = (whichButton == DialogInterface.BUTTON_NEGATIVE);
            reportChoice(yes);
            // Only the delete button clears the store; the choice is reported either way.
            if (yes)
                InfoManager.INSTANCE.clear();
        }

        private void reportChoice(boolean clicked) {
            UserActionManager.INSTANCE.recordEvent(28, 5, (clicked) ? "删除" : "取消");
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any other observable are ignored.
        if (observable == InfoManager.INSTANCE)
            loadMessages();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        onMessageClicked(position);
    }
}
