package com.melmevel.model;

/**
 * A section tab of the main screen with its selected and unselected backgrounds.
 */
public class Tab {
	private final String id;
	private final String title;
	private final int tabSelected;
	private final int tabUnselected;

	public Tab(String id, String title, int tabSelected, int tabUnselected) {
		this.id = id;
		this.title = title;
		this.tabSelected = tabSelected;
		this.tabUnselected = tabUnselected;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getTabSelected() {
		return tabSelected;
	}

	public int getTabUnselected() {
		return tabUnselected;
	}
}
