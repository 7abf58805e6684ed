/*
 * Pairs an int index with a text string; with no setters, both stay as the constructor left them,
 * 0 and empty by default.
 */
package com.valmetra.musictube.utimate.model;

public class NumberedText {

	private int index = 0;
	private String text = "";

	public NumberedText() {

	}

	public NumberedText(int index, String text) {
		this.index = index;
		this.text = text;
	}

	public int getIndex() {
		return index;
	}

	public String getText() {
		return text;
	}

}
