/*
 * Stand-in for the translation server that NemrodClient talks to, which can't be had here: not the
 * real server. It answers the /api calls that NemrodClient makes, keeps its state in memory, and
 * reads the locales, modules and translations that no client call makes from a seed file.
 */
package com.renledex.stub;

import com.renledex.model.Locale;
import com.renledex.model.Module;
import com.renledex.model.StatusMessage;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/api")
@Produces(MediaType.APPLICATION_JSON)
public class NemrodStubServer implements ContainerRequestFilter {
	/**
	 * The query parameter that sets each limit, by the path's name for the limit.
	 */
	private static final Map<String, String> LIMIT_PARAMS = new HashMap<>();
	static {
		LIMIT_PARAMS.put("users", "nbMaxUser");
		LIMIT_PARAMS.put("locales", "nbMaxLocale");
		LIMIT_PARAMS.put("messages", "nbMaxMessage");
	}

	/**
	 * One project: its settings, members, locales, modules, each module's keys and its translations.
	 */
	static class Entry {
		String description;
		Boolean isPublic = Boolean.FALSE;
		final Map<String, Long> limits = new HashMap<>();
		final Set<String> members = new TreeSet<>();
		final List<Locale> locales = new ArrayList<>();
		final List<Module> modules = new ArrayList<>();
		final Map<Long, Set<String>> keys = new HashMap<>();
		/**
		 * Keyed by "moduleId/locale/key".
		 */
		final Map<String, String> translations = new HashMap<>();
		final Set<String> approved = new HashSet<>();
	}

	private final String apikey;
	private final Map<String, Entry> projects = new HashMap<>();

	/**
	 * Seed lines: "project NAME", then for it "locale ID NAME", "module ID NAME FULLPATH",
	 * "key KEY" (a key of the last module) and "tr LOCALE KEY yes|no TEXT" (a translation of the
	 * last module, approved or not). Blank lines and lines starting with # are skipped.
	 */
	public NemrodStubServer(String apikey, String seedFile) throws IOException {
		this.apikey = apikey;
		Entry entry = null;
		Long moduleId = null;
		for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split(" ", 5);
			String kind = line.trim().isEmpty() ? "#" : f[0];
			switch (kind) {
			case "project":
				entry = new Entry();
				projects.put(f[1], entry);
				break;
			case "locale":
				Locale locale = new Locale();
				locale.setId(Long.valueOf(f[1]));
				locale.setName(f[2]);
				entry.locales.add(locale);
				break;
			case "module":
				Module module = new Module();
				moduleId = Long.valueOf(f[1]);
				module.setId(moduleId);
				module.setName(f[2]);
				module.setFullpath(f[3]);
				entry.modules.add(module);
				entry.keys.put(moduleId, new TreeSet<String>());
				break;
			case "key":
				entry.keys.get(moduleId).add(f[1]);
				break;
			case "tr":
				String id = moduleId + "/" + f[1] + "/" + f[2];
				entry.translations.put(id, f.length > 4 ? f[4] : "");
				if ("yes".equals(f[3])) {
					entry.approved.add(id);
				}
				break;
			default:
				if (!kind.startsWith("#")) {
					throw new IllegalArgumentException("Bad seed line: " + line);
				}
			}
		}
	}

	/**
	 * Starts the server on localhost; port 0 takes a free one, which getAddress() then tells.
	 */
	public static HttpServer start(int port, String apikey, String seedFile) throws IOException {
		NemrodStubServer stub = new NemrodStubServer(apikey, seedFile);
		ResourceConfig rc = new DefaultResourceConfig();
		rc.getSingletons().add(stub);
		rc.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
		rc.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
		rc.getProperties().put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS, stub);
		HttpServer server = HttpServerFactory.create("http://localhost:" + port + "/", rc);
		server.start();
		return server;
	}

	/**
	 * Arguments: port, apikey, seed file.
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Stand-in server listening on http://localhost:" + server.getAddress().getPort());
	}

	@Override
	public ContainerRequest filter(ContainerRequest request) {
		if (!apikey.equals(request.getQueryParameters().getFirst("apikey"))) {
			throw new WebApplicationException(401);
		}
		return request;
	}

	private Entry entry(String name) {
		Entry entry = projects.get(name);
		if (entry == null) {
			throw new WebApplicationException(Response.status(404).entity("No project " + name).build());
		}
		return entry;
	}

	private static Module module(Entry entry, String moduleId) {
		for (Module module : entry.modules) {
			if (String.valueOf(module.getId()).equals(moduleId)) {
				return module;
			}
		}
		throw new WebApplicationException(404);
	}

	/**
	 * A value that the call must carry; a missing one gets 400.
	 */
	private static <T> T required(T value) {
		if (value == null) {
			throw new WebApplicationException(400);
		}
		return value;
	}

	private static StatusMessage ok(Object detail) {
		StatusMessage msg = new StatusMessage();
		msg.setDetail(String.valueOf(detail));
		return msg;
	}

	@POST
	@Path("project")
	public synchronized StatusMessage create(@QueryParam("project.name") String name,
			@QueryParam("project.description") String description, @QueryParam("project.isPublic") Boolean isPublic,
			@QueryParam("project.nbMaxLocale") Long nbMaxLocale, @QueryParam("project.nbMaxUser") Long nbMaxUser,
			@QueryParam("project.nbMaxMessage") Long nbMaxMessage) {
		if (projects.containsKey(name)) {
			throw new WebApplicationException(409);
		}
		Entry entry = new Entry();
		entry.description = description;
		entry.isPublic = required(isPublic);
		entry.limits.put("users", required(nbMaxUser));
		entry.limits.put("locales", required(nbMaxLocale));
		entry.limits.put("messages", required(nbMaxMessage));
		projects.put(required(name), entry);
		return ok(name);
	}

	@DELETE
	@Path("project/{name}")
	public synchronized StatusMessage delete(@PathParam("name") String name) {
		entry(name);
		projects.remove(name);
		return ok(name);
	}

	@PUT
	@Path("conf/visibility/{name}")
	public synchronized StatusMessage setVisibility(@PathParam("name") String name, @QueryParam("isPublic") Boolean isPublic) {
		entry(name).isPublic = required(isPublic);
		return ok(isPublic);
	}

	@PUT
	@Path("conf/{limit: users|locales|messages}/{name}")
	public synchronized StatusMessage setLimit(@PathParam("limit") String limit, @PathParam("name") String name,
			@Context UriInfo uriInfo) {
		Long value = Long.valueOf(required(uriInfo.getQueryParameters().getFirst(LIMIT_PARAMS.get(limit))));
		entry(name).limits.put(limit, value);
		return ok(value);
	}

	@GET
	@Path("conf/{limit: users|locales|messages}/{name}")
	public synchronized StatusMessage getLimit(@PathParam("limit") String limit, @PathParam("name") String name) {
		Long value = entry(name).limits.get(limit);
		return ok(value == null ? 0L : value);
	}

	@POST
	@Path("member/{name}/{login}")
	public synchronized StatusMessage addMember(@PathParam("name") String name, @PathParam("login") String login) {
		Entry entry = entry(name);
		entry.members.add(login);
		return ok(entry.members);
	}

	@GET
	@Path("locales/{name}")
	public synchronized List<Locale> listLocale(@PathParam("name") String name) {
		return entry(name).locales;
	}

	@GET
	@Path("modules/{name}")
	public synchronized List<Module> listModule(@PathParam("name") String name) {
		return entry(name).modules;
	}

	@POST
	@Path("sync/{name}/{format}/{moduleId}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public synchronized StatusMessage sync(@PathParam("name") String name, @PathParam("format") String format,
			@PathParam("moduleId") String moduleId, @FormDataParam("masterFile") InputStream masterFile) throws IOException {
		Entry entry = entry(name);
		if (!"properties".equals(format)) {
			throw new WebApplicationException(400);
		}
		Module module = module(entry, moduleId);
		Properties master = new Properties();
		master.load(required(masterFile));
		entry.keys.put(module.getId(), new TreeSet<>(master.stringPropertyNames()));
		return ok(entry.keys.get(module.getId()).size());
	}

	@GET
	@Path("translations/{name}/{exportType}/{locale}/{moduleId}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public synchronized Response export(@PathParam("name") String name, @PathParam("exportType") String exportType,
			@PathParam("locale") String locale, @PathParam("moduleId") String moduleId,
			@QueryParam("exportemptyvalues") boolean exportEmptyValues,
			@QueryParam("onlyapprovedvalues") boolean onlyApprovedValues) {
		Entry entry = entry(name);
		if (!"properties".equals(exportType)) {
			throw new WebApplicationException(400);
		}
		boolean knownLocale = false;
		for (Locale known : entry.locales) {
			knownLocale |= known.getName().equals(locale);
		}
		if (!knownLocale) {
			throw new WebApplicationException(404);
		}
		Module module = module(entry, moduleId);
		StringBuilder body = new StringBuilder();
		for (String key : entry.keys.get(module.getId())) {
			String id = module.getId() + "/" + locale + "/" + key;
			String text = onlyApprovedValues && !entry.approved.contains(id) ? null : entry.translations.get(id);
			if (text != null || exportEmptyValues) {
				body.append(key).append('=').append(text == null ? "" : text).append('\n');
			}
		}
		return Response.ok(body.toString().getBytes(StandardCharsets.UTF_8))
				.header("Content-Disposition",
						"attachment; filename=\"" + module.getName() + "_" + locale + ".properties\"")
				.build();
	}
}
