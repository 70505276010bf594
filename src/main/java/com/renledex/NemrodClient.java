/*
 * Implements the client over HTTP with the Jersey 1 client, sending every request from one base
 * resource with the API key as a query parameter. Read calls map JSON bodies to model objects.
 * Write calls send their arguments as query parameters or a multipart form and go through
 * checkStatusMessage, which turns any status other than 200 into an OperationException. export
 * downloads a binary body into a file named by the server, and findModule builds on listModule.
 */
package com.renledex;

import com.renledex.exception.OperationException;
import com.renledex.model.Locale;
import com.renledex.model.Module;
import com.renledex.model.Project;
import com.renledex.model.StatusMessage;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;
import com.sun.jersey.core.header.ContentDisposition;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class NemrodClient implements INemrodClient {
	/**
	 * Base address of the service; every request path is appended to it.
	 */
	private final String url;
	private final String apikey;
	private final Client client;
	/**
	 * Base resource; each call derives a new resource from it with queryParam and path, so the
	 * base itself keeps no per-call parameters.
	 */
	private WebResource webResource;

	/**
	 * Builds a single Apache-backed Jersey client for all calls. The JSON POJO mapping feature
	 * lets bodies decode straight into Locale, Module and StatusMessage. Cookie handling keeps
	 * cookies across calls made through this instance, and redirects are followed automatically.
	 */
	public NemrodClient(String url, String apikey) {
		this.url = url;
		this.apikey = apikey;
		ClientConfig cc = new DefaultApacheHttpClientConfig();
		cc.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
		cc.getProperties().put("com.sun.jersey.impl.client.httpclient.handleCookies", Boolean.TRUE);
		client = ApacheHttpClient.create(cc);
		client.setFollowRedirects(true);
		webResource = client.resource(this.url);
	}

	@Override
	public List<Locale> listLocale(String project) {
		GenericType<List<Locale>> genericType = new GenericType<List<Locale>>() {};
		return webResource.queryParam("apikey", apikey).path("/api/locales/" + project)
				.accept(MediaType.APPLICATION_JSON).get(genericType);
	}

	@Override
	public List<Module> listModule(String project) {
		GenericType<List<Module>> genericType = new GenericType<List<Module>>() {};
		return webResource.queryParam("apikey", apikey).path("/api/modules/" + project)
				.accept(MediaType.APPLICATION_JSON).get(genericType);
	}

	@Override
	public Module findModule(String project, String moduleName, String modulePath) {
		List<Module> modules = listModule(project);
		for (Module module : modules) {
			if (module.getName().equals(moduleName) && module.getFullpath().equals(modulePath)) {
				return module;
			}
		}
		return null;
	}

	@Override
	public File export(String project, String localeName, Module module, String exportType, boolean exportEmptyValues,
			boolean exportOnlyApprovedValues, String workFolder) throws IOException {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("exportemptyvalues", Boolean.toString(exportEmptyValues));
		queryParams.add("onlyapprovedvalues", Boolean.toString(exportOnlyApprovedValues));
		queryParams.add("apikey", apikey);
		ClientResponse response = webResource.queryParams(queryParams)
				.path("/api/translations/" + project + "/" + exportType + "/" + localeName + "/" + module.getId())
				.accept("application/octet-stream").get(ClientResponse.class);
		if (response.getStatus() != 200) {
			response.close();
			throw new OperationException("Status code=" + response.getStatus());
		}

		ContentDisposition cd;
		// The server picks the file name, and it is taken from this header.
		String header = response.getHeaders().getFirst("Content-Disposition");
		try {
			cd = new ContentDisposition(header);
		} catch (ParseException e) {
			response.close();
			throw new IllegalStateException("header Content-disposition not found or invalid. Header found=" + header, e);
		}
		String filename = cd.getFileName();
		InputStream is = response.getEntityInputStream();
		// A null file name becomes "" here only so File can be built; the check below still
		// rejects it.
		File dest = new File(workFolder, filename == null ? "" : filename);
		// A null workFolder resolves to the canonical current directory, matching how File treats
		// a null parent for dest.
		File base = new File(workFolder == null ? "" : workFolder).getCanonicalFile();
		File canonicalDest = dest.getCanonicalFile();
		// Both paths are canonical, so ".." and symbolic links are resolved before comparing. With
		// workFolder "/tmp/w", a name "../x.po" resolves to "/tmp/x.po", which is outside "/tmp/w"
		// and rejected; an empty name resolves to "/tmp/w" itself and is rejected by the equals
		// test.
		if (filename == null || !canonicalDest.toPath().startsWith(base.toPath()) || canonicalDest.equals(base)) {
			response.close();
			throw new IllegalStateException("header Content-disposition contains an invalid file name. Header found=" + header);
		}
		// Reads the whole body into memory, then writes it, creating missing parent folders.
		FileUtils.writeByteArrayToFile(dest, IOUtils.toByteArray(is));
		return dest;
	}

	@Override
	public void sync(String project, String format, Module module, File masterFile) {
		FormDataMultiPart form = new FormDataMultiPart();
		form.bodyPart(new FileDataBodyPart("masterFile", masterFile, MediaType.APPLICATION_OCTET_STREAM_TYPE));
		ClientResponse response = webResource.queryParam("apikey", apikey).path("/api/sync/" + project + "/" + format + "/" + module.getId())
				.type(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, form);
		checkStatusMessage(response);
	}

	@Override
	public void create(Project project) {
		ClientResponse response = webResource.queryParam("apikey", apikey).queryParam("project.name", project.getName())
				.queryParam("project.description", project.getDescription())
				.queryParam("project.isPublic", project.getIsPublic().toString())
				.queryParam("project.nbMaxLocale", project.getNbMaxLocale().toString())
				.queryParam("project.nbMaxUser", project.getNbMaxUser().toString())
				.queryParam("project.nbMaxMessage", project.getNbMaxMessage().toString()).path("/api/project")
				.accept(MediaType.APPLICATION_JSON).post(ClientResponse.class);
		checkStatusMessage(response);
	}

	@Override
	public void delete(String projectName) {
		ClientResponse response = webResource.queryParam("apikey", apikey).path("/api/project/" + projectName)
				.accept(MediaType.APPLICATION_JSON).delete(ClientResponse.class);
		checkStatusMessage(response);
	}

	@Override
	public void setVisibility(String projectName, Boolean isPublic) {
		// isPublic must not be null, since toString is called on it; the same holds for the limit
		// arguments of the three setters below.
		ClientResponse response = webResource.queryParam("apikey", apikey).queryParam("isPublic", isPublic.toString())
				.path("/api/conf/visibility/" + projectName).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class);
		checkStatusMessage(response);
	}

	@Override
	public void setNbMaxUser(String projectName, Long nbMaxUser) {
		ClientResponse response = webResource.queryParam("apikey", apikey).queryParam("nbMaxUser", nbMaxUser.toString())
				.path("/api/conf/users/" + projectName).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class);
		checkStatusMessage(response);
	}

	@Override
	public void setNbMaxLocale(String projectName, Long nbMaxLocale) {
		ClientResponse response = webResource.queryParam("apikey", apikey).queryParam("nbMaxLocale", nbMaxLocale.toString())
				.path("/api/conf/locales/" + projectName).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class);
		checkStatusMessage(response);
	}

	@Override
	public void setNbMaxMessage(String projectName, Long nbMaxMessage) {
		ClientResponse response = webResource.queryParam("apikey", apikey).queryParam("nbMaxMessage", nbMaxMessage.toString())
				.path("/api/conf/messages/" + projectName).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class);
		checkStatusMessage(response);
	}

	@Override
	public Long getNbMaxMessage(String projectName) {
		ClientResponse response = webResource.queryParam("apikey", apikey).path("/api/conf/messages/" + projectName)
				.accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
		if (response.getStatus() != 200) {
			response.close();
			throw new OperationException("Status code=" + response.getStatus());
		}
		StatusMessage msg = response.getEntity(StatusMessage.class);
		return Long.valueOf(msg.getDetail());
	}

	@Override
	public Long getNbMaxLocale(String projectName) {
		ClientResponse response = webResource.queryParam("apikey", apikey).path("/api/conf/locales/" + projectName)
				.accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
		if (response.getStatus() != 200) {
			response.close();
			throw new OperationException("Status code=" + response.getStatus());
		}
		StatusMessage msg = response.getEntity(StatusMessage.class);
		return Long.valueOf(msg.getDetail());
	}

	@Override
	public Long getNbMaxUser(String projectName) {
		ClientResponse response = webResource.queryParam("apikey", apikey).path("/api/conf/users/" + projectName)
				.accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
		if (response.getStatus() != 200) {
			response.close();
			throw new OperationException("Status code=" + response.getStatus());
		}
		StatusMessage msg = response.getEntity(StatusMessage.class);
		return Long.valueOf(msg.getDetail());
	}

	@Override
	public void addMember(String projectName, String login) {
		// Login and project name become path segments, so both go into the URL as given.
		ClientResponse response = webResource.queryParam("apikey", apikey).path("/api/member/" + projectName + "/" + login)
				.accept(MediaType.APPLICATION_JSON).post(ClientResponse.class);
		checkStatusMessage(response);
	}

	/**
	 * Shared by every write call; reading the status after close still works, because the status
	 * line has already been received.
	 */
	private void checkStatusMessage(ClientResponse response) {
		// The body is never read, so the response is closed to hand its connection back to the pool.
		response.close();
		if (response.getStatus() != 200) {
			throw new OperationException("Status code=" + response.getStatus());
		}
	}
}
