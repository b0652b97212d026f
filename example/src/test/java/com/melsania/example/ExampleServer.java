package com.melsania.example;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The example web application in an embedded Jetty, run from a copy of src/main/webapp in
 * target/test-webapp (the copy's policy and content files are the ones the tests change), and a
 * browser-like client with its own cookies.
 */
public class ExampleServer
{
	public static final Path WEBAPP = Paths.get("target", "test-webapp");
	static Server server;
	static WebAppContext context;
	static String base;

	/**
	 * Starts the web application unless it runs; the first start copies it afresh.
	 */
	public static synchronized void start() throws Exception
	{
		if(server != null && server.isStarted())
			return;
		if(server == null)
			copy(Paths.get("src", "main", "webapp"), WEBAPP);
		server = new Server(0);
		context = new WebAppContext(WEBAPP.toString(), "/example");
		context.setParentLoaderPriority(true);
		context.setOverrideDescriptor("src/test/resources/override-web.xml");
		context.setAttribute("org.eclipse.jetty.containerInitializers",
			Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new org.eclipse.jetty.annotations.ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/example";
	}

	public static synchronized void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * The text of the page's span with that id, or null.
	 */
	public static String span(String page, String id)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<span id=\"" + id + "\">(.*?)</span>", java.util.regex.Pattern.DOTALL).matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The web application's file below WEB-INF.
	 */
	public static Path file(String name)
	{
		return WEBAPP.resolve("WEB-INF").resolve(name);
	}

	private static void copy(Path from, Path to) throws IOException
	{
		if(Files.exists(to))
			try(Stream<Path> old = Files.walk(to))
			{
				old.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		try(Stream<Path> files = Files.walk(from))
		{
			for(Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, to.resolve(from.relativize(file).toString()));
		}
	}

	/**
	 * A browser: keeps its cookies, follows redirects, sends its language.
	 */
	public static class Browser
	{
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();
		String language = "en";
		HttpResponse<String> last;

		public String get(String path) throws Exception
		{
			return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
		}

		/**
		 * Posts the names and values, UTF-8 form encoded.
		 */
		public String post(String path, String... namesAndValues) throws Exception
		{
			StringBuilder body = new StringBuilder();
			for(int i = 0; i < namesAndValues.length; i += 2)
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
			return postBody(path, body.toString());
		}

		public String postBody(String path, String body) throws Exception
		{
			return send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
		}

		private String send(HttpRequest.Builder request) throws Exception
		{
			last = client.send(request.header("Accept-Language", language).build(), HttpResponse.BodyHandlers.ofString());
			return last.body();
		}
	}
}
