/*
 * Holds one telemetry item name, stored by FMSTelemetryItemFactory as the primary key of its row.
 */
package com.zalnolin.fmslib.telemetry.telemetry.bean;

public class FMSTelemetryItem {

	private String name = null;



	public FMSTelemetryItem(String name)
	{
		this.name = name;
	}



	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}//END FMSTelemetryItem
