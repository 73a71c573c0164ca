/*
 * Turns a list of notification messages into ListView rows. Each row shows the message text, the
 * send-time label from getUserFriendlySentDate, and an icon enabled only while the message is
 * unread. Rows are recycled through a ViewHolder kept as the view's tag, so each view is searched
 * for its child views only once, when it is inflated.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.ui.FMSImageView;

import java.util.ArrayList;

public class FMSNotificationsDialogListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Used as passed in. Callers in this package pass the detached list from
     * FMSNotifications.getNotificationsList, whose objects can be read after their Realm is
     * closed.
     */
    private ArrayList<FMSNotificationMessage> notificationItems;

    public FMSNotificationsDialogListAdapter(Context context, ArrayList<FMSNotificationMessage> notificationItems) {
        this.mContext = context;
        this.notificationItems = notificationItems;
    }

    @Override
    public int getCount() {
        return notificationItems.size();
    }

    @Override
    public Object getItem(int i) {
        return notificationItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id, so ids follow list order, not message identity.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;
        View mainView = null;

        // A null convertView means no recycled row is available: a row is inflated and its holder
        // attached as the tag. A recycled row reuses the holder from its tag.
        if(convertView == null) {

            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mainView = mInflater.inflate(R.layout.notifications_dialog_view_list_item, null);
            holder.icon = mainView.findViewById(R.id.icon);
            holder.tv_title = mainView.findViewById(R.id.item_title);
            holder.tv_subtitle = mainView.findViewById(R.id.item_subtitle);
            mainView.setTag(holder);

        } else {

            mainView = convertView;
            holder = (ViewHolder) mainView.getTag();
        }

        // A failure while filling a row is only printed. A recycled row then keeps the text of the
        // message it showed before.
        try {
            setViewData(position, mainView, holder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mainView;
    }

    private void setViewData(int position, View view, ViewHolder holder) {

        FMSNotificationMessage item = notificationItems.get(position);
        holder.tv_title.setText(item.getMessage());
        holder.tv_subtitle.setText(item.getUserFriendlySentDate(mContext));
        // Unread notifications show the icon enabled
        holder.icon.setEnabled(item.getLastReadDate() == null);
    }

    class ViewHolder {

        FMSImageView icon;
        TextView tv_title;
        TextView tv_subtitle;
    }
}
