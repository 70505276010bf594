/*
 * Runs each NemrodClient call over HTTP against an in-process stub server, which is started once
 * for the class and shared by every test through static fields. The server keeps its state between
 * tests and answers 409 to a repeated project name, so each test that creates a project uses its
 * own name. The demo project's locales and modules come from the seed file the server reads.
 * Failures are checked through the exact OperationException message "Status code=N".
 */
package com.renledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renledex.exception.OperationException;
import com.renledex.model.Locale;
import com.renledex.model.Module;
import com.renledex.model.Project;
import com.renledex.stub.NemrodStubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Each job of NemrodClient against the stand-in server of stubs/, started in-process with the seed
 * in stubs/.
 */
public class NemrodClientTest {
	/**
	 * The stub server answers 401 to any request whose apikey query parameter differs from this.
	 */
	private static final String KEY = "test-key";
	private static HttpServer server;
	private static NemrodClient client;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A client that keeps its pooled connections hangs on a later call: fail instead.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 takes a free port, which url() then reads back from the server. The seed path is
		// relative, so the tests must run from the project root.
		server = NemrodStubServer.start(0, KEY, "stubs/seed.txt");
		client = new NemrodClient(url(server), KEY);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String url(HttpServer server) {
		return "http://localhost:" + server.getAddress().getPort();
	}

	private static Project project(String name) {
		Project project = new Project();
		project.setName(name);
		project.setDescription("test project");
		project.setIsPublic(Boolean.FALSE);
		return project;
	}

	/**
	 * Passes only when the call throws OperationException with exactly this status in its message.
	 * A call that returns normally reaches fail(), whose AssertionError is not caught here. Any
	 * other exception propagates and fails the test.
	 */
	private static void assertStatus(int status, Runnable call) {
		try {
			call.run();
			fail("expected status " + status);
		} catch (OperationException e) {
			assertEquals("Status code=" + status, e.getMessage());
		}
	}

	private static void assertLimits(String project, long users, long locales, long messages) {
		assertEquals(Long.valueOf(users), client.getNbMaxUser(project));
		assertEquals(Long.valueOf(locales), client.getNbMaxLocale(project));
		assertEquals(Long.valueOf(messages), client.getNbMaxMessage(project));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void createSendsItsLimits() {
		Project project = project("created");
		project.setNbMaxUser(3L);
		project.setNbMaxLocale(4L);
		project.setNbMaxMessage(5L);
		// The limits travel as query parameters on create; the getters then read them back from
		// the server's replies.
		client.create(project);
		assertLimits("created", 3, 4, 5);
	}

	@Test
	public void deleteRemovesTheProject() {
		client.create(project("deleted"));
		client.delete("deleted");
		// After the delete, the server has no entry for the name and answers 404 even to a read.
		assertStatus(404, () -> client.getNbMaxUser("deleted"));
	}

	@Test
	public void setVisibility() {
		client.create(project("visible"));
		// Passes as long as no OperationException is thrown; the visibility is never read back.
		client.setVisibility("visible", Boolean.TRUE);
	}

	@Test
	public void limitsReadBackAsSet() {
		client.create(project("limited"));
		client.setNbMaxUser("limited", 7L);
		client.setNbMaxLocale("limited", 8L);
		client.setNbMaxMessage("limited", 9L);
		assertLimits("limited", 7, 8, 9);
	}

	@Test
	public void addMember() {
		client.create(project("team"));
		client.addMember("team", "alice");
	}

	@Test
	public void listLocale() {
		StringBuilder found = new StringBuilder();
		for (Locale locale : client.listLocale("demo")) {
			found.append(locale.getId()).append(' ').append(locale.getName()).append(';');
		}
		// The order is the seed's order, because the stub returns its locale list as it read it.
		assertEquals("1 en;2 fr;", found.toString());
	}

	@Test
	public void listModule() {
		StringBuilder found = new StringBuilder();
		for (Module module : client.listModule("demo")) {
			found.append(module.getId()).append(' ').append(module.getName()).append(' ').append(module.getFullpath()).append(';');
		}
		assertEquals("1 core /app/core;2 admin /app/admin;", found.toString());
	}

	@Test
	public void findModuleNeedsNameAndPath() {
		assertEquals(Long.valueOf(2), client.findModule("demo", "admin", "/app/admin").getId());
		// A module whose name matches but whose path doesn't gives null, and so does the reverse
		// case in the next line.
		assertNull(client.findModule("demo", "admin", "/app/core"));
		assertNull(client.findModule("demo", "core", "/app/admin"));
	}

	@Test
	public void exportWritesTheServersFileName() throws IOException {
		Module core = client.findModule("demo", "core", "/app/core");
		String folder = tmp.getRoot().getPath();
		File all = client.export("demo", "en", core, "properties", true, false, folder);
		// The name comes from the server's Content-Disposition header, which is the module name,
		// "_", the locale and ".properties". The file is placed in the given folder.
		assertEquals(new File(folder, "core_en.properties"), all);
		// Keys come out sorted. title has no en text and appears as empty only because
		// exportEmptyValues is true.
		assertEquals("farewell=Goodbye\ngreeting=Hello\ntitle=\n", read(all));
		// With only approved values and no empty ones, both farewell and title drop out, leaving
		// greeting alone.
		assertEquals("greeting=Hello\n", read(client.export("demo", "en", core, "properties", false, true, folder)));
	}

	@Test
	public void syncReplacesTheModulesKeys() throws IOException {
		Module admin = client.findModule("demo", "admin", "/app/admin");
		File master = tmp.newFile("master.properties");
		Files.write(master.toPath(), "save=Save\nextra=Extra\n".getBytes(StandardCharsets.UTF_8));
		// Sync replaces admin's key set with the master file's keys. This change to the shared
		// demo project lasts for the rest of the class run.
		client.sync("demo", "properties", admin, master);
		File exported = client.export("demo", "fr", admin, "properties", true, false, tmp.getRoot().getPath());
		// extra has no fr text, so it exports empty. save keeps the French text it already had,
		// because sync leaves existing translations alone.
		assertEquals("extra=\nsave=Enregistrer\n", read(exported));
	}

	@Test
	public void anyStatusButOkFails() {
		NemrodClient wrongKey = new NemrodClient(url(server), "wrong");
		assertStatus(401, () -> wrongKey.create(project("refused")));
		assertStatus(401, () -> wrongKey.getNbMaxUser("demo"));
		assertStatus(404, () -> client.setNbMaxLocale("missing", 1L));
		assertStatus(404, () -> client.getNbMaxLocale("missing"));
		// Repeats the failing call so that a connection left open by an earlier failure would make
		// a later call hang into the timeout.
		for (int i = 0; i < 3; i++) {
			try {
				client.export("missing", "en", new Module(), "properties", true, false, tmp.getRoot().getPath());
				fail("expected status 404");
			} catch (OperationException | IOException e) {
				assertEquals("Status code=404", e.getMessage());
			}
		}
	}

	@Test
	public void exportRefusesABadFileName() throws IOException {
		File seed = tmp.newFile("seed.txt");
		// The module name "../escape" makes the server's file name point outside the work folder.
		Files.write(seed.toPath(), "project evil\nlocale 1 en\nmodule 1 ../escape /x\nkey k\n".getBytes(StandardCharsets.UTF_8));
		HttpServer evil = NemrodStubServer.start(0, KEY, seed.getPath());
		// This server replies 200 with a Content-Disposition that carries no filename and has an
		// empty body.
		HttpServer bare = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		bare.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Disposition", "attachment");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		bare.start();
		File work = tmp.newFolder("work");
		// The module is taken from the evil server's listing and reused against both servers; only
		// its id goes into the URL.
		Module module = new NemrodClient(url(evil), KEY).listModule("evil").get(0);
		try {
			for (HttpServer target : new HttpServer[] { evil, bare }) {
				try {
					new NemrodClient(url(target), KEY).export("evil", "en", module, "properties", true, false, work.getPath());
					fail("expected IllegalStateException from " + url(target));
				} catch (IllegalStateException e) {
					assertTrue(e.getMessage().contains("invalid file name"));
				}
			}
			// Nothing may be written either in the folder above work or in work itself.
			assertFalse(new File(tmp.getRoot(), "escape_en.properties").exists());
			assertEquals(0, work.list().length);
		} finally {
			evil.stop(0);
			bare.stop(0);
		}
	}
}
