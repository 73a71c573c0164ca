/*
 * Holds one key/value detail of a telemetry entry: id is null until FMSTelemetryDetailFactory
 * inserts it and sets the SQLite row id, and entryIdentifier ties it to its entry and must be set
 * before saving.
 */
package com.zalnolin.fmslib.telemetry.telemetry.bean;

public class FMSTelemetryDetail {

	private Long id = null;
	private String entryIdentifier = null;
	private String key = null;
	private String value = null;



	public FMSTelemetryDetail(Long id, String entryIdentifier, String key, String value)
	{
		this.id = id;
		this.entryIdentifier = entryIdentifier;
		this.key = key;
		this.value = value;
	}



	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEntryIdentifier() {
		return entryIdentifier;
	}

	public void setEntryIdentifier(String entryIdentifier) {
		this.entryIdentifier = entryIdentifier;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}//END FMSTelemetryDetail
