/*
 * Declares the operations a client offers against a remote translation service: project creation
 * and deletion, per-project limits and visibility, membership, listing locales and modules,
 * exporting translations and syncing a master file. Module lookups come before export and sync,
 * which both take a Module rather than its name.
 */
package com.renledex;

import com.renledex.model.Locale;
import com.renledex.model.Module;
import com.renledex.model.Project;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface INemrodClient {
	public void create(Project project);

	public void delete(String projectName);

	public void setVisibility(String projectName, Boolean isPublic);

	public void setNbMaxUser(String projectName, Long nbMaxUser);

	public void setNbMaxLocale(String projectName, Long nbMaxLocale);

	public void setNbMaxMessage(String projectName, Long nbMaxMessage);

	public Long getNbMaxMessage(String projectName);

	public Long getNbMaxLocale(String projectName);

	public Long getNbMaxUser(String projectName);

	public void addMember(String projectName, String login);

	List<Locale> listLocale(String project);

	List<Module> listModule(String project);

	Module findModule(String project, String moduleName, String modulePath);

	/**
	 * Returns the file the export was written to, placed inside workFolder.
	 */
	File export(String project, String localeName, Module module, String exportType, boolean exportEmptyValues,
			boolean exportOnlyApprovedValues, String workFolder) throws IOException;

	void sync(String project, String format, Module module, File masterFile);
}
