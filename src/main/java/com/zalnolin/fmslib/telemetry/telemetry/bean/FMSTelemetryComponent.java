/*
 * Holds one telemetry component name, which FMSTelemetryComponentFactory uses as the row's primary
 * key.
 */
package com.zalnolin.fmslib.telemetry.telemetry.bean;

public class FMSTelemetryComponent {

	private String name = null;



	public FMSTelemetryComponent(String name)
	{
		this.name = name;
	}



	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}//END FMSTelemetryComponent
