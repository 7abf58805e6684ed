/*
 * Pairs a string key with a string value; the no-argument constructor leaves both empty, while the
 * two-argument one stores whatever it is given, null included.
 */
package com.valmetra.musictube.utimate.model;

public class KeyValue {
	private String key = "";
	private String value = "";

	public KeyValue() {

	}

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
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

}
