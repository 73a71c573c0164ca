/*
 * Holds a map marker together with the phone, description, address, position and optional store id
 * shown for it, and passes info-window display on to that marker.
 */
package com.zalnolin.pharmkit.findstore;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.jetbrains.annotations.Nullable;

public class CustomMarker
{
	public String          phone;
	public LatLng          point;
	public String          address;
	public String          desc;
	public Marker          marker;
	public String storeId = null;

	public CustomMarker(Marker marker, String phone, String desc, String address, LatLng point, @Nullable String storeId)
	{
		this.marker = marker;
		this.phone = phone;
		this.point = point;
		this.address = address;
		this.desc = desc;
		this.storeId = storeId;
	}
	/**
	 * Needs a non-null marker, because the call goes straight to it.
	 */
	public void showInfoWindow(){
		marker.showInfoWindow();
	}
}
