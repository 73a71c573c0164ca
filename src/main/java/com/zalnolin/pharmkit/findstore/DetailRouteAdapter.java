/*
 * Adapter that turns a list of route sections into list rows, each showing a section's distance
 * and its instructions parsed as HTML. Rows are recycled through a holder kept in the view tag,
 * and the last section is drawn as the destination row, with a marker image in place of the
 * instruction text.
 */
package com.zalnolin.pharmkit.findstore;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.findstore.mapDirectionUtils.Section;

import java.util.ArrayList;

public class DetailRouteAdapter extends BaseAdapter  {

	ArrayList<Section> listSection;
	Context mContext;
	public DetailRouteAdapter(Context context,ArrayList<Section> listDetailRoute) {
		mContext = context;
		listSection = listDetailRoute; 
	}

	@Override
	public int getCount() {
		return listSection.size();
	}

	@Override
	public Object getItem(int position) {
		return listSection.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		if(listSection!=null) {

			ViewHolder holder;
			if(convertView == null) {
				// Inflating with no parent means the row root's own layout parameters from XML are
				// not applied.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.findstore_route_row, null, false);
				holder = new ViewHolder();
				holder.distance = (TextView) convertView.findViewById(R.id.tvDistanse);
				holder.descriptionText = (TextView) convertView.findViewById(R.id.tvDescription);
				holder.imageViewMarker = (ImageView) convertView.findViewById(R.id.ImageViewMarker);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Section section = listSection.get(position);
			holder.distance.setText(section.distance);

			holder.descriptionText.setText(Html.fromHtml(section.instructions));

			// With five sections, only position 4 shows the marker and hides the instructions. The
			// else branch resets both views because a recycled row may have been the last one.
			if(position == listSection.size()-1){
				holder.imageViewMarker.setVisibility(View.VISIBLE);
				holder.descriptionText.setVisibility(View.GONE);
			}else{
				holder.imageViewMarker.setVisibility(View.GONE);
				holder.descriptionText.setVisibility(View.VISIBLE);
			}


		}
		return convertView;

	}

	class ViewHolder {
		TextView distance;
		TextView descriptionText;
		ImageView imageViewMarker;
	}
}
