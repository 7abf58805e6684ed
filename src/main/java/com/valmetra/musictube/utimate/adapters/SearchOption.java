package com.valmetra.musictube.utimate.adapters;

/**
 * One choice of a search filter: the title shown in the list and the value sent with the search.
 */
public class SearchOption {
	private String title = "";
	private String value = "";

	/**
	 * Both fields are fixed at construction, since the class has no setters.
	 */
	public SearchOption(String title, String value) {
		this.title = title;
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
}
