package com.melmevel.model;

/**
 * A news section. Two sections are equal when their ids are; a header row of the section list
 * has a header and no id.
 */
public class NewsSection {
	private String id;
	private String name;
	private String description;
	private String header;
	private boolean subscribe;

	public NewsSection(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public boolean isSubscribe() {
		return subscribe;
	}

	public void setSubscribe(boolean subscribe) {
		this.subscribe = subscribe;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NewsSection)) {
			return false;
		}
		String otherId = ((NewsSection) o).id;
		return id == null ? otherId == null && o == this : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
