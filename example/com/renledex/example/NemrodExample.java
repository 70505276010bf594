/*
 * Drives the client end to end against a server named on the command line. It creates, configures
 * and deletes a throwaway project called example, then lists the locales and modules of a project
 * called demo. Finally it uploads a generated master properties file to demo's core module and
 * prints that module's English export.
 */
package com.renledex.example;

import com.renledex.NemrodClient;
import com.renledex.model.Locale;
import com.renledex.model.Module;
import com.renledex.model.Project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's example: runs each job of the library against a server, given its URL and apikey.
 */
public class NemrodExample {
	public static void main(String[] args) throws IOException {
		// args[0] is the server URL and args[1] the apikey; with fewer than two arguments this
		// throws ArrayIndexOutOfBoundsException.
		NemrodClient client = new NemrodClient(args[0], args[1]);

		Project project = new Project();
		project.setName("example");
		project.setDescription("made by the example");
		project.setIsPublic(Boolean.FALSE);
		client.create(project);
		client.setVisibility("example", Boolean.TRUE);
		client.setNbMaxUser("example", 5L);
		System.out.println("nbMaxUser of example: " + client.getNbMaxUser("example"));
		client.addMember("example", "alice");
		client.delete("example");
		System.out.println("created and deleted project example");

		for (Locale locale : client.listLocale("demo")) {
			System.out.println("locale " + locale.getId() + " " + locale.getName());
		}
		for (Module module : client.listModule("demo")) {
			System.out.println("module " + module.getId() + " " + module.getName() + " " + module.getFullpath());
		}
		// The tests expect null unless both name and full path match, and then core.getId() below
		// would throw NullPointerException.
		Module core = client.findModule("demo", "core", "/app/core");
		System.out.println("found module " + core.getId());

		File folder = Files.createTempDirectory("nemrod-example").toFile();
		File master = new File(folder, "master.properties");
		Files.write(master.toPath(), "greeting=Hello\nfarewell=Goodbye\nsubtitle=Subtitle\n".getBytes(StandardCharsets.UTF_8));
		client.sync("demo", "properties", core, master);
		File exported = client.export("demo", "en", core, "properties", true, false, folder.getPath());
		System.out.println("exported " + exported + ":");
		System.out.print(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
	}
}
