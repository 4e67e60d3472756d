package com.welbenex.ebp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Starts EBP once, as web.xml does (Listener), on a copy of the shipped settings (the EBP home that
 * the build passes as -Debp.home) whose spool and store folders point into a temporary folder; and
 * small request/response fakes for calling the servlets.
 */
final class EBPTestSupport {

	static Path home;
	private static boolean started;

	static synchronized void start() throws IOException {
		// EBP starts only once per JVM; later calls from other test classes do nothing.
		if (started)
			return;
		// ebp.home must point at the copy before Listener starts EBP.
		home();
		started = true;
		// The listener gets no ServletContext.
		new Listener().contextInitialized(null);
		// EBP may have been started already (by another test class): read this home's settings
		EBP.ReloadConfig();
	}

	/**
	 * Points ebp.home at the temporary copy of the shipped settings (made once); TestHome calls it
	 * before every test class, so that no test writes into the folders of the shipped settings.
	 */
	static synchronized void home() throws IOException {
		// Later calls only point ebp.home at the same copy again, since tests such as ApiTest set
		// it to homes of their own.
		if (home != null) {
			System.setProperty("ebp.home", home.toString());
			return;
		}
		Path shipped = Paths.get("src/main/resources/ebp");
		// Outside the project folder, the shipped settings are taken from the ebp.home the build
		// passes.
		if (!Files.isDirectory(shipped))
			shipped = Paths.get(System.getProperty("ebp.home"));
		home = Files.createTempDirectory("ebphome");
		try (Stream<Path> files = Files.list(shipped)) {
			// Only the top level is copied: Files.copy of a folder makes an empty folder.
			for (Path f : files.collect(Collectors.toList()))
				Files.copy(f, home.resolve(f.getFileName()));
		}
		Path settings = home.resolve("ebp.properties");
		String text = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
		// the tests keep their catalogs in their own data libraries (.dcb files); DCBDBTest and the
		// GDG test of ApiTest use the shared DCBDB table themselves
		text = text.replace("${java.io.tmpdir}/ebp", home.resolve("work").toString()).replace("dcb.mode.db=true", "dcb.mode.db=false");
		Files.write(settings, text.getBytes(StandardCharsets.UTF_8));
		System.setProperty("ebp.home", home.toString());
	}

	/** A response whose status and body can be read back. */
	static final class Response {
		/**
		 * Stays 200 unless the servlet calls setStatus.
		 */
		int status = 200;
		final StringWriter body = new StringWriter();
		final HttpServletResponse fake = (HttpServletResponse) Proxy.newProxyInstance(Response.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "setStatus": status = (Integer) a[0]; return null;
					case "getStatus": return status;
					// Each getWriter call gives a new auto-flushing writer on the same body, so
					// everything written adds up there.
					case "getWriter": return new PrintWriter(body, true);
					default: return null;
					}
				});
	}

	/**
	 * A request of a method with parameters, a body, the user the container logged in (null: none)
	 * with its roles, and multipart parts (name to content).
	 */
	static HttpServletRequest request(String method, String uri, Map<String, String> params, String body, String user,
			List<String> roles, Map<String, String> parts) {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		Map<String, String> p = params == null ? new LinkedHashMap<>() : params;
		return (HttpServletRequest) Proxy.newProxyInstance(EBPTestSupport.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, a) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					case "getRequestURI": return uri;
					case "getParameter": return p.get(a[0]);
					case "getParameterNames": return Collections.enumeration(p.keySet());
					case "getRemoteUser": return user;
					// With roles null, the user is in no role.
					case "isUserInRole": return roles != null && roles.contains(a[0]);
					case "getCharacterEncoding": return "UTF-8";
					case "getInputStream": return stream(bytes);
					// parts must not be null when a servlet asks for parts.
					case "getParts": return parts.keySet().stream().map(n -> part(n, parts.get(n))).collect(Collectors.toList());
					case "getPart": return parts.containsKey(a[0]) ? part((String) a[0], parts.get(a[0])) : null;
					default: return null;
					}
				});
	}

	private static Part part(String name, String content) {
		return (Part) Proxy.newProxyInstance(EBPTestSupport.class.getClassLoader(), new Class<?>[] { Part.class },
				(p, m, a) -> m.getName().equals("getName") ? name
						: m.getName().equals("getInputStream") ? new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)) : null);
	}

	private static ServletInputStream stream(byte[] bytes) {
		InputStream in = new ByteArrayInputStream(bytes);
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				// The end is signalled only by read() returning -1.
				return false;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener l) {
			}
		};
	}

	static Map<String, String> params(String... nameValues) {
		Map<String, String> m = new LinkedHashMap<>();
		// A trailing name without a value is ignored.
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			m.put(nameValues[i], nameValues[i + 1]);
		return m;
	}

	/**
	 * An admin also holds the USER role.
	 */
	static final List<String> ADMIN = List.of("ADMIN", "USER");
	static final List<String> USER = List.of("USER");

	/** Waits up to 20 s until the jobs ended. */
	static void awaitFinished(Set<Integer> jobIds) throws InterruptedException {
		// At most 200 tries, 100 ms apart (20 s). On time-out it returns quietly, so callers check
		// the jobs themselves; an unknown id counts as unfinished.
		for (int i = 0; i < 200; i++) {
			if (jobIds.stream().allMatch(id -> {
				JobInput ji = EBP.getJobInputById(id, false);
				return ji != null && (ji.isJobFinished() || ji.isOnLeave());
			}))
				return;
			Thread.sleep(100);
		}
	}

	private EBPTestSupport() {
	}
}
