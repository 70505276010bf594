package com.renledex.model;

public class Locale {
	private Long id;
	/**
	 * The name that export takes as localeName.
	 */
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
