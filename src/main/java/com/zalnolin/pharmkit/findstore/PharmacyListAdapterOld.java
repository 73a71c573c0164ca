/*
 * List adapter that shows stores as rows with a description, an address, a phone number prefixed
 * by a string resource and a formatted distance. It highlights the row whose index matches the
 * fragment's selected item. getView reuses rows through a holder kept in the view tag and then
 * fills them in setViewData. Each row's more button reports its position to the listener given at
 * construction.
 */
package com.zalnolin.pharmkit.findstore;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.ui.fragments.findstoreFragments.LocationsListFragment;

import java.util.ArrayList;

import org.json.JSONException;

public class PharmacyListAdapterOld extends BaseAdapter {

    private ArrayList<StoreItem> storeItems;
    private Context mContext;
    OnMoreBtnClick listener;

    public PharmacyListAdapterOld(Context context, ArrayList<StoreItem> data, OnMoreBtnClick listener) {
        mContext = context;
        storeItems = data;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return storeItems.size();
    }

    @Override
    public Object getItem(int position) {
        return storeItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the positions themselves.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.find_store_pharmacy_list_item, null);
            holder.more = (ImageView) convertView.findViewById(R.id.more);
            holder.tv_desc = (TextView) convertView.findViewById(R.id.pharmacy_Desc);
            holder.tv_address = (TextView) convertView.findViewById(R.id.pharm_Adress);
            holder.tv_phone = (TextView) convertView.findViewById(R.id.pharm_phone);
            holder.km = (TextView) convertView.findViewById(R.id.pharmacy_km);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches are needed because a recycled row keeps the previous row's background. The
        // highlighted index is read from a static field of LocationsListFragment.
        if (position == LocationsListFragment.Companion.getMSelectedItem()) {
            convertView.setBackgroundColor(Color.CYAN);
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }

        // Any exception thrown while filling the row is printed and swallowed, and the row is
        // returned with whatever text its views already held.
        try {
            setViewData(position, convertView, holder.more, holder.tv_desc, holder.tv_address, holder.tv_phone, holder.km);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }


    class ViewHolder {
        ImageView more;
        TextView tv_desc;
        TextView tv_address;
        TextView tv_phone;
        TextView km;
    }

    private void setViewData(int position, View convertView, final ImageView more, TextView tv_desc, TextView tv_address, TextView tv_phone, TextView tv_km) throws JSONException {
        StoreItem storeItem = storeItems.get(position);

        String desc = storeItem.getDesc();
        String address = storeItem.getAddress();
        String phone = storeItem.getPhone();
        // The parsed value is discarded. A store id that is not a decimal integer throws
        // NumberFormatException here, before any text is set.
        Integer.valueOf(storeItem.getStoreId());
        double dKM = storeItem.getDistance();

        tv_desc.setText(desc);
        tv_address.setText(address);

        tv_phone.setText(mContext.getResources().getString(R.string.find_store_mail_phone) + " " + phone);

        // A distance of -1 blanks the field. Other values are in meters, so 2345 shows as 2.3 km
        // and 850 as 850 m, while exactly 1000 is still shown in meters. String.format uses the
        // default locale, so the decimal separator can differ.
        if (dKM == -1) {
            tv_km.setText("");
        } else {
            if (dKM > 1000) {
                dKM = dKM / 1000;
                tv_km.setText(String.format("%.1f km", dKM));
            } else {
                tv_km.setText(String.format("%.0f m", dKM));
            }
        }
        // The position is stored on the button and read back at click time, and both the tag and
        // the listener are replaced on each bind, so a recycled row reports its current position.
        more.setTag(position);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnMoreBtnCLick(Integer.parseInt(more.getTag().toString()));

            }
        });

    }

    /**
     * Callback that receives the adapter position of the row whose more button was tapped.
     */
    public interface OnMoreBtnClick {
        void OnMoreBtnCLick(int position);
    }


}
