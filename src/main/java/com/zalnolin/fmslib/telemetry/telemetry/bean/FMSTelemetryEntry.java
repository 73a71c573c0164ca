/*
 * Holds one telemetry record (identifier, date, item, an optional component and an optional list
 * of key/value details) and turns it into a JSONObject. The constructor fills the four string
 * fields, and details are attached through setDetails before dictionaryForJSON reads them.
 */
package com.zalnolin.fmslib.telemetry.telemetry.bean;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSTelemetryEntry {

	private String identifier = null;
	private String date = null;
	private String item = null;
	private String component = null;
	/**
	 * Stays null until setDetails is called; a null list and an empty list both leave "details"
	 * out of the JSON.
	 */
	private List<FMSTelemetryDetail> details = null;



	public FMSTelemetryEntry(String identifier, String date, String item, String component)
	{
		this.identifier = identifier;
		this.date = date;
		this.item = item;
		this.component = component;
	}



	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}



	public List<FMSTelemetryDetail> getDetails() {
		return details;
	}

	public void setDetails(List<FMSTelemetryDetail> details) {
		this.details = details;
	}



	public JSONObject dictionaryForJSON() throws JSONException
	{
		JSONObject jsonObj = new JSONObject();

		// With org.json, putting a null value removes the key rather than storing it, so an unset
		// identifier, date or item is left out of the result.
		jsonObj.put("identifier", identifier);
		jsonObj.put("date", date);
		jsonObj.put("item", item);
		if(component!=null && component.length()>0) jsonObj.put("component", component);

		// Details are flattened into one nested object keyed by each detail's key, and a repeated
		// key keeps the later value, so [(speed,10),(speed,12)] yields {"speed":12}.
		if(details!=null && details.size()>0)
		{
			JSONObject jsonDetailsObj = new JSONObject();
			for(FMSTelemetryDetail detail : details) jsonDetailsObj.put(detail.getKey(),  detail.getValue());
			jsonObj.put("details", jsonDetailsObj);
		}

		return jsonObj;
	}



}//END FMSTelemetryEntry
