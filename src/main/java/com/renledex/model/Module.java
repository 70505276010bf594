/*
 * Holds one module of a project as the server lists it: an id, a name and a full path.
 */
package com.renledex.model;

public class Module {
	/**
	 * Placed in the URL by export and sync.
	 */
	private Long id;
	private String name;
	private String fullpath;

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

	public String getFullpath() {
		return fullpath;
	}

	public void setFullpath(String fullpath) {
		this.fullpath = fullpath;
	}
}
