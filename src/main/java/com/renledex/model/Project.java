/*
 * Holds the fields the client sends when creating a project. isPublic has no default, while the
 * three limits start at 0.
 */
package com.renledex.model;

public class Project {
	/**
	 * Not among the fields create sends; only name, description, visibility and the limits go out.
	 */
	private Long id;
	private String name;
	private String description;
	private Locale localeByDefault;
	private Boolean isPublic;
	/**
	 * Starts at 0 rather than null, so create can call toString on an unset limit; the same holds
	 * for the next two fields.
	 */
	private Long nbMaxUser = 0L;
	private Long nbMaxLocale = 0L;
	private Long nbMaxMessage = 0L;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Locale getLocaleByDefault() {
		return localeByDefault;
	}

	public void setLocaleByDefault(Locale localeByDefault) {
		this.localeByDefault = localeByDefault;
	}

	public Boolean getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(Boolean isPublic) {
		this.isPublic = isPublic;
	}

	public Long getNbMaxUser() {
		return nbMaxUser;
	}

	public void setNbMaxUser(Long nbMaxUser) {
		this.nbMaxUser = nbMaxUser;
	}

	public Long getNbMaxLocale() {
		return nbMaxLocale;
	}

	public void setNbMaxLocale(Long nbMaxLocale) {
		this.nbMaxLocale = nbMaxLocale;
	}

	public Long getNbMaxMessage() {
		return nbMaxMessage;
	}

	public void setNbMaxMessage(Long nbMaxMessage) {
		this.nbMaxMessage = nbMaxMessage;
	}
}
