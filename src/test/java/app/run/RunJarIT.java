/*
 * Runs a signed copy of Run.jar in its own JVM against a loopback HTTP server, then checks the
 * merged console output and the Eco.jar left in the app folder. signJars builds two keystores
 * once, signs Run.jar with the first, and builds Eco unsigned and signed by each author; start
 * gives each test a fresh app folder holding Run.jar and a server on a free port. The handler
 * answers from the served map by request path, so a test chooses what Run.jar downloads by calling
 * serveEco before launching, and withoutLength switches replies to chunked.
 */
package app.run;

import static app.run.TestJars.PASSWORD;
import static app.run.TestJars.exec;
import static app.run.TestJars.jdk;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Cada trabajo de Run.jar tal como lo ejecuta el usuario: una copia de
 * target/Run.jar, firmada, arrancada con java -jar contra un servidor local.
 */
class RunJarIT {

	/**
	 * Fixed Last-Modified that the handler sends; assertInstalled expects the installed Eco.jar to
	 * carry exactly this modification time.
	 */
	static final long SERVER_DATE = 1_750_000_000_000L;
	/**
	 * One day (86,400,000 ms) before the server date, so an Eco.jar installed with this date is
	 * older than the served copy.
	 */
	static final long OLD_DATE = SERVER_DATE - 86_400_000L;

	/**
	 * Shared by every test: keystores and signed jars are built only once, in signJars.
	 */
	@TempDir
	static File keys;
	static File author1, runJar, ecoPlain, ecoSigned1, ecoSigned2;

	/**
	 * Per-test folder; app is a subfolder of it, so the icon test can find the .desktop file
	 * written one level above Run.jar.
	 */
	@TempDir
	File dir;
	File app, eco;
	HttpServer server;
	/**
	 * Keys are request paths such as "/Eco.jar"; a path with no entry gets a 404 with no body.
	 */
	final Map<String, byte[]> served = new HashMap<>();
	boolean withoutLength;

	@BeforeAll
	static void signJars() throws Exception {
		// author1 signs both Run.jar and ecoSigned1, so ecoSigned1 has the same signer as Run.jar
		// while ecoSigned2 does not.
		author1 = TestJars.keystore(keys, "autor1", "CN=Autor Uno");
		File author2 = TestJars.keystore(keys, "autor2", "CN=Autor Dos");
		// Reads the built jar from target, so the package must be built before these tests run.
		runJar = TestJars.sign(new File("target/Run.jar").getAbsoluteFile(), author1, new File(keys, "Run.jar"));
		ecoPlain = TestJars.ecoJar(keys);
		ecoSigned1 = TestJars.sign(ecoPlain, author1, new File(keys, "Eco1.jar"));
		ecoSigned2 = TestJars.sign(ecoPlain, author2, new File(keys, "Eco2.jar"));
	}

	@BeforeEach
	void start() throws Exception {
		app = new File(dir, "app");
		eco = new File(app, "Eco.jar");
		app.mkdir();
		// A fresh copy per test keeps downloaded and temporary files from leaking into the next
		// test.
		Files.copy(runJar.toPath(), new File(app, "Run.jar").toPath());
		// Port 0 lets the system choose a free port; url reads it back from getAddress.
		server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	<T extends HttpServer> T serve(T server) {
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(Instant.ofEpochMilli(SERVER_DATE).atZone(ZoneOffset.UTC)));
				// For HttpServer a length of 0 means chunked transfer with no Content-Length,
				// while body.length sends a fixed length.
				exchange.sendResponseHeaders(200, withoutLength ? 0 : body.length);
				exchange.getResponseBody().write(body);
			}
			// Closing ends the exchange, which also ends a chunked reply so the client sees the
			// end of the body.
			exchange.close();
		});
		server.start();
		return server;
	}

	String url(String scheme, String host, HttpServer server) {
		return scheme + "://" + host + ":" + server.getAddress().getPort() + "/Eco";
	}

	void serveEco(File jar) throws Exception {
		served.put("/Eco.jar", Files.readAllBytes(jar.toPath()));
	}

	void install(File jar, long date) throws Exception {
		Files.copy(jar.toPath(), eco.toPath());
		// The date decides whether the installed copy looks older (OLD_DATE) or newer than the
		// server's.
		eco.setLastModified(date);
	}

	String java(int expectedExit, String... args) throws Exception {
		// Headless, so the child JVM has no display; the tests read its messages from the merged
		// output instead.
		List<String> command = new ArrayList<>(List.of(jdk("java"), "-Djava.awt.headless=true"));
		command.addAll(List.of(args));
		return exec(app, expectedExit, command.toArray(new String[0]));
	}

	String launch(String... args) throws Exception {
		// The server URL always comes first, before the application's own arguments.
		List<String> command = new ArrayList<>(List.of("-jar", "Run.jar", url("http", "localhost", server)));
		command.addAll(List.of(args));
		return java(0, command.toArray(new String[0]));
	}

	void assertInstalled(File jar) throws Exception {
		assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(eco.toPath()));
		assertEquals(SERVER_DATE, eco.lastModified());
		// Both temporary names must be gone after a successful install.
		assertFalse(new File(app, "Eco_download.jar").exists());
		assertFalse(new File(app, "Eco_update.jar").exists());
	}

	@Test
	void usage() throws Exception {
		String output = java(0, "-jar", "Run.jar");
		assertEquals(3, output.lines().count(), output);
		assertTrue(output.contains("Parámetros Run-LastModified: time"), output);
	}

	@Test
	void timeOfRunJarAndErrorOutsideAJar() throws Exception {
		long date = new File(app, "Run.jar").lastModified();
		assertEquals("Run-LastModified: " + date, java(0, "-jar", "Run.jar", "time").trim());
		// Running Main from target/classes instead of a jar must exit with code 1 and this
		// message.
		String output = java(1, "-cp", new File("target/classes").getAbsolutePath(), "app.run.Main", "time");
		assertTrue(output.contains("No se está ejecutando 'Run.jar'."), output);
	}

	@Test
	void iconWritesAnExecutableDesktopEntryAboveRunJar() throws Exception {
		java(0, "-jar", "Run.jar", "icon", "http://localhost/descargas/Mi Eco", "eco.png", "Eco de prueba");
		File entry = new File(dir, "run_Mi_Eco.desktop");
		String text = Files.readString(entry.toPath());
		// The entry runs a jre folder beside app, and the URL keeps its space; the file name takes
		// the last path segment with the space turned into an underscore.
		assertTrue(text.contains("Exec=" + dir + "/jre/bin/java -jar " + app + "/Run.jar http://localhost/descargas/Mi Eco\n"), text);
		assertTrue(text.contains("Name=Eco de prueba\n"), text);
		assertTrue(entry.canExecute());
	}

	@Test
	void launchInstallsSignedByRunJarsAuthorAndRuns() throws Exception {
		serveEco(ecoSigned1);
		String output = launch("uno", "dos");
		assertTrue(output.endsWith("Eco: uno dos\n"), output);
		// Same signer as Run.jar, so no signature message at all.
		assertFalse(output.contains("Firma") || output.contains("firma"), output);
		assertInstalled(ecoSigned1);
	}

	@Test
	void updateWithoutContentLengthIsReadToTheEnd() throws Exception {
		withoutLength = true;
		serveEco(ecoSigned1);
		assertTrue(launch("por", "trozos").endsWith("Eco: por trozos\n"));
		assertInstalled(ecoSigned1);
	}

	@Test
	void launchUpToDateDownloadsNothing() throws Exception {
		// The local copy is 1.5 s newer than the server date; the unsigned jar is served so that
		// unchanged bytes show nothing was downloaded.
		install(ecoSigned1, SERVER_DATE + 1500);
		serveEco(ecoPlain);
		assertTrue(launch("hoy").endsWith("Eco: hoy\n"));
		assertArrayEquals(Files.readAllBytes(ecoSigned1.toPath()), Files.readAllBytes(eco.toPath()));
	}

	@Test
	void updateBySameSignerReplacesSilently() throws Exception {
		install(ecoSigned1, OLD_DATE);
		serveEco(ecoSigned1);
		String output = launch("nueva");
		assertTrue(output.endsWith("Eco: nueva\n"), output);
		assertFalse(output.contains("Autor"), output);
		assertInstalled(ecoSigned1);
	}

	@Test
	void updateByAnotherSignerShowsThePublisher() throws Exception {
		install(ecoSigned1, OLD_DATE);
		serveEco(ecoSigned2);
		String output = launch("otro");
		assertTrue(output.contains("Se ha descargado una actualización del programa."), output);
		assertTrue(output.contains("Autor:  Autor Dos"), output);
		assertTrue(output.endsWith("Eco: otro\n"), output);
		assertInstalled(ecoSigned2);
	}

	@Test
	void unsignedUpdateShowsTheSignatureError() throws Exception {
		install(ecoSigned1, OLD_DATE);
		serveEco(ecoPlain);
		String output = launch("sin", "firma");
		assertTrue(output.contains("No se ha podido verificar la firma digital"), output);
		assertTrue(output.contains("Hay elementos sin firma."), output);
		// Even after the signature error the application is still started.
		assertTrue(output.endsWith("Eco: sin firma\n"), output);
	}

	@Test
	void appMissingOnTheServerIsNotRun() throws Exception {
		// Nothing is served, so the request for Eco.jar gets a 404.
		install(ecoSigned1, OLD_DATE);
		String output = launch();
		assertTrue(output.contains("No existe:\n" + url("http", "localhost", server) + ".jar"), output);
		assertFalse(output.contains("Eco:"), output);
	}

	@Test
	void untrustedHttpsCertificateIsShownThenGoesOn() throws Exception {
		// The HTTPS server uses author1's self-signed key, which the child JVM does not trust, so
		// the warning names its common name.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(author1)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the defaults.
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		serve(https);
		serveEco(ecoSigned1);
		try {
			String output = java(0, "-jar", "Run.jar", url("https", "localhost", https), "segura");
			assertTrue(output.contains("Advertencia de seguridad"), output);
			assertTrue(output.contains("Servidor web:<br>Autor Uno"), output);
			assertTrue(output.endsWith("Eco: segura\n"), output);
		} finally {
			https.stop(0);
		}
	}

	@Test
	void hostResolvedLateIsAwaitedThenRuns() throws Exception {
		// The hosts file starts empty, so tarde.test cannot resolve until the scheduled write two
		// seconds later; jdk.net.hosts.file makes the child JVM resolve names only from this file.
		Path hosts = Files.writeString(dir.toPath().resolve("hosts"), "");
		serveEco(ecoSigned1);
		Executors.newSingleThreadScheduledExecutor()
				.schedule(() -> Files.writeString(hosts, "127.0.0.1 tarde.test\n"), 2, TimeUnit.SECONDS);
		String output = java(0, "-Djdk.net.hosts.file=" + hosts, "-jar", "Run.jar", url("http", "tarde.test", server), "red");
		assertTrue(output.contains("Obteniendo 'Eco' ... 3 %"), output);
		assertTrue(output.endsWith("Eco: red\n"), output);
	}
}
