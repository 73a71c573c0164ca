/*
 * Supplies the rows of the notifications dialog's list, one per message, showing its text, a
 * user-friendly sent date and an icon whose enabled state marks it unread. The adapter works on
 * the same list object passed to its constructor. getView reuses rows, keeping their child views
 * in a ViewHolder stored in each row's tag, and fills them through setViewData.
 */
package com.zalnolin.pharmkit.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolin.fmslib.notifications.FMSNotificationMessage;
import com.zalnolin.pharmkit.R;

import java.util.ArrayList;

import org.json.JSONException;

public class PHKNotificationsDialogListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<FMSNotificationMessage> notificationItems;

    /**
     * Caches the row's child views so a reused row skips the findViewById lookups.
     */
    static class ViewHolder {
        ImageView icon;
        TextView tv_title;
        TextView tv_subtitle;
    }

    public PHKNotificationsDialogListAdapter(Context context,
                                             ArrayList<FMSNotificationMessage> listViewItems) {
        mContext = context;
        this.notificationItems = listViewItems;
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
        // Positions double as ids, so an id identifies a row only until the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A null convertView means there is no row to reuse, so a new one is inflated and its
        // holder attached.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means layout parameters on the row layout's root are
            // not applied.
            convertView = inflater.inflate(
                    R.layout.notifications_dialog_view_list_item, null);

            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.tv_title = (TextView) convertView
                    .findViewById(R.id.item_title);
            viewHolder.tv_subtitle = (TextView) convertView
                    .findViewById(R.id.item_subtitle);

            // Store the holder with the view.
            convertView.setTag(viewHolder);
        } else {
            // Reused rows always come from this adapter, so their tag is the holder set above.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Any failure while filling is printed and the row is returned anyway, possibly still
        // showing the data of an earlier item.
        try {
            setViewData(i, convertView, viewHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private void setViewData(int i, View convertView, ViewHolder viewHolder)
            throws JSONException {

        FMSNotificationMessage item = notificationItems.get(i);

        viewHolder.tv_title.setText(item.getMessage());
        viewHolder.tv_subtitle.setText(item.getUserFriendlySentDate(mContext));

        // A message with no last-read date is unread and gets an enabled icon; read messages get a
        // disabled one.
        if (item.getLastReadDate() == null) { //Unread
            viewHolder.icon.setEnabled(true);
        } else { //read
            viewHolder.icon.setEnabled(false);
        }
    }
} //end class
