/*
 * Inflates a balloon view showing a map marker's title and snippet, for use as an info window.
 * When asked to adjust the layout, it converts the marker's position into pixel distances from the
 * right and top edges of the visible region. It then picks a left-pointing, right-pointing or
 * centred balloon background so the balloon fits horizontally. If the balloon would reach above
 * the top edge, it moves the camera to the bounds the caller supplies.
 */
package com.zalnolin.pharmkit.bll;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolin.pharmkit.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

public class MapInfoWindowInitializer {
	/**
	 * mapWidth and mapHeight must be the map view's size in pixels for the conversions to match;
	 * southwestVis and northeastVis are used only for the camera move.
	 */
	public static View initInfoWindow(Context context, Marker marker, GoogleMap googleMap, boolean needAdjustLayout, int mapWidth, int mapHeight, LatLng southwestVis,LatLng northeastVis){
		View v  = LayoutInflater.from(context).inflate(R.layout.findstore_baloon_overlay, null);
		TextView tvTitle = (TextView) v.findViewById(R.id.balloon_item_title);
		TextView tvSnippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		
		tvTitle.setText(marker.getTitle());
		tvSnippet.setText(marker.getSnippet());
		
		
        if(needAdjustLayout){
        	VisibleRegion latLongCurrent = googleMap.getProjection().getVisibleRegion(); 
        	LatLngBounds bounds = latLongCurrent.latLngBounds;
        	
        	double longitudeVis = bounds.northeast.longitude - bounds.southwest.longitude;
        	double longitudeDiff = bounds.northeast.longitude - marker.getPosition().longitude;
        	double latitudeDiff = bounds.northeast.latitude - marker.getPosition().latitude;
        	double latitudeVis = bounds.southwest.latitude - bounds.northeast.latitude;
        	
        	// Linear share of the visible width: with a 0.1-degree span, a marker 0.02 degrees
        	// west of the east edge and mapWidth 1000, lngInPixels is 200 px from the right edge.
        	double lngInPixels = (longitudeDiff*mapWidth)/longitudeVis;
        	latitudeVis = Math.abs(latitudeVis);
        	// The same conversion vertically gives the marker's distance in pixels below the top
        	// edge; abs keeps both values positive.
        	double latInPixels =  Math.abs(latitudeDiff*mapHeight)/latitudeVis;
        	
        	View balloon_layout = v.findViewById(R.id.balloon_main_layout);
        	// measure without constraints (MeasureSpec.UNSPECIFIED)
        	balloon_layout.measure(0, 0);        	
        	double displayWidth = mapWidth;
    		
        	// mapWidth minus lngInPixels is the distance from the left edge; in the example it is
        	// 800 px, so the left-pointing background is used only if the balloon is at least that
        	// wide.
        	if(displayWidth - lngInPixels <= balloon_layout.getMeasuredWidth()){
        		balloon_layout.setBackgroundResource(R.drawable.balloon_overlay_left);

        		LinearLayout lytBalloon = (LinearLayout) v.findViewById(R.id.all_info_layout);
                lytBalloon.setGravity(Gravity.RIGHT);  
                // The minimum width is twice the measured width less 42 px, so a 150 px balloon
                // gives 258.
                lytBalloon.setMinimumWidth(balloon_layout.getMeasuredWidth()*2 - 42);
         	}
        	else{
        		
        		// Near the right edge: fewer pixels remain to the edge than the balloon's width.
        		if(lngInPixels <= balloon_layout.getMeasuredWidth() ){
            		balloon_layout.setBackgroundResource(R.drawable.balloon_overlay_right);   
            		v.findViewById(R.id.all_info_layout).setMinimumWidth(balloon_layout.getMeasuredWidth()*2 - 42);
            	}
            	else{
            		balloon_layout.setBackgroundResource(R.drawable.balloon_overlay);
            	}
        	}
        	
        	// The balloon is taller than the space above the marker, so the camera is fitted to
        	// the given bounds with 250 px padding.
        	if(latInPixels<balloon_layout.getMeasuredHeight()){
        		LatLngBounds.Builder bd = new LatLngBounds.Builder();
        		bd.include(southwestVis);
        		bd.include(northeastVis);
        		CameraUpdate update= CameraUpdateFactory.newLatLngBounds(bd.build(), 250);
         		googleMap.moveCamera(update);
         		googleMap.animateCamera(update);         		
        	}        	
        	
        }

		return v;		
	}
}
