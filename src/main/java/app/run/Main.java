/*
 * Starts a named application jar after bringing it up to date from an update server, or runs one
 * of two utility commands. In a normal run, main works out the base URL and jar name.
 * checkAndUpdate downloads a newer jar to a side file, then swaps it in after comparing its
 * signer. runMainClass loads the resulting jar in a new class loader and calls its main. The steps
 * share state only through file names in the application directory: name_download.jar while
 * downloading, name_update.jar when complete, and name.jar after the swap.
 */
package app.run;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.jar.JarFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class Main {
	
	public static void main(String[] args) throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException, URISyntaxException {

		if (args.length == 0) {
			System.out.println("Parámetros ejecución: nombre_aplicación [parámetros_de_la_aplicación]");
			System.out.println("Parámetros icono Linux: icon nombre_aplicacion icono.png descripción");
			System.out.println("Parámetros Run-LastModified: time");
			System.exit(0);
		}
		
		File runJar = locateJar();
		// Null when not run from a jar. The File calls below then resolve names against the
		// working directory.
		String appDir = parentDirectory(runJar);
		String first = args[0];
		
		// Argument count picks the mode. "time" or "icon" with any other count falls through and
		// is treated as an application name.
		if ("time".equals(first) && args.length == 1) {
			
			printLastModified(runJar);

		} else if ("icon".equals(first) && args.length == 4) {
			
			createDesktopEntry(appDir, args[1], args[2], args[3]);

		} else {

			String baseUrl = "https://updates.example/descargas/";

			// Everything up to and including the last slash becomes the base URL, and the rest
			// becomes the application name.
			if (first.startsWith("http")) {

				int i = first.lastIndexOf('/') + 1;
				baseUrl = first.substring(0, i);
				first = first.substring(i);
			}
			
			File jarFile = new File(appDir, first + ".jar");
			checkAndUpdate(appDir, baseUrl, first, jarFile);
			// The first argument is dropped, so the application sees only its own parameters.
			runMainClass(jarFile, withoutFirst(args));
		}
	}
	
	// Devuelve el jar que contiene esta clase, o null si no se ejecuta desde un jar.
	private static File locateJar() throws IOException, URISyntaxException {
		
		String prefix = "jar:";
		String classPath = Main.class.getName().replace('.', '/');
		String resourceName = '/' + classPath + ".class";
		String suffix = "!" + resourceName;
		
		URL resource = Main.class.getResource(resourceName);
		if (resource == null) {
			throw new IOException("Recurso no encontrado: " + resourceName);
		}
		
		String location = resource.toString();

		// For example, "jar:file:/opt/app/Run.jar!/app/run/Main.class" loses the "jar:" prefix and
		// the "!/app/run/Main.class" suffix, leaving "file:/opt/app/Run.jar". Class files loaded
		// from a directory do not match, so the result is null.
		if (location.startsWith(prefix) && location.endsWith(suffix)) {
			String withoutPrefix = location.substring(prefix.length());
			String jarUri = withoutPrefix.substring(0, withoutPrefix.length() - suffix.length());
			return new File(new URI(jarUri));
		}

		return null;
	}
	
	private static String parentDirectory(File file) {
		return file == null ? null : file.getParent();
	}

	private static void printLastModified(File file) throws IOException {

		if (file != null) {

			System.out.print("Run-LastModified: ");
			System.out.println(file.lastModified());

		} else {

			throw new IOException("No se está ejecutando 'Run.jar'.");
		}
	}
	
	private static long parseLastModified(URLConnection connection) throws ParseException {
		
		// Parses HTTP date headers. Locale.US keeps English day and month names parseable whatever
		// the default locale is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		String headerField = connection.getHeaderField("last-modified");
		// Zero stands for "header missing", which downloadUpdate treats as the file not existing
		// on the server.
		return headerField == null ? 0 : format.parse(headerField).getTime();
	}

	private static String[] withoutFirst(String[] args) {
		String[] result = new String[args.length - 1];
		System.arraycopy(args, 1, result, 0, result.length);
		return result;
	}

	private static void runMainClass(File jar, String[] args) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		String className;
		
		// Opened without signature checking, only to read the Main-Class attribute.
		try (JarFile jarFile = new JarFile(jar, false)) {
			className = jarFile.getManifest().getMainAttributes().getValue("Main-Class");
		}
		
		if (className == null) {
			throw new IOException("No se ha definido: Main-Class");
		}

		URL[] urls = new URL[] { jar.toURI().toURL() };
		URLClassLoader loader = new URLClassLoader(urls);
		// Assertions are turned on for every class the application loads through this loader.
		loader.setDefaultAssertionStatus(true);
		// Set as the context loader so lookups the application makes through the thread find
		// classes in its own jar.
		Thread.currentThread().setContextClassLoader(loader);
		
		Class<?> c = loader.loadClass(className);
		Method m = c.getMethod("main", String[].class);
		m.invoke(null, new Object[] { args });
	}

	private static void checkAndUpdate(String appDir, String baseUrl, String appName, File jarFile) throws InterruptedException, InvocationTargetException {

		try {
			
			// Runs before any dialog is built, so the look and feel applies to all of them.
			if (!DialogFeedback.headless) UiConfig.applyLookAndFeel();
			// Download comes first, so a file fetched in this run is installed right away by the
			// next step.
			downloadUpdate(appDir, baseUrl, appName, jarFile);
			applyPendingUpdate(appDir, appName, jarFile);
			
		} catch (Throwable e) {
			
			DialogFeedback.showError(e);
			// Any failure ends the process here, so the application is launched only after both
			// steps succeed.
			System.exit(0);
		}
	}

	private static void applyPendingUpdate(String appDir, String appName, File jarFile) throws IOException, InterruptedException, InvocationTargetException {
		
		File updatePendiente = new File(appDir, appName + "_update.jar");
		if (!updatePendiente.exists()) return;

		try {

			Object dialog = DialogFeedback.showVerifyingDialog(appName);

			try {

				SignerCertificate actual;
				try {
					// A missing or unreadable current jar is not an error; the signer of Run.jar
					// is used as the reference instead.
					actual = SignerCertificate.fromJarFile(new File(appDir, appName + ".jar"));
				} catch (Exception e) {
					actual = null;
				}

				SignerCertificate actualizacion = SignerCertificate.fromJarFile(updatePendiente);

				if (actual == null) {
					actual = SignerCertificate.fromJarFile(new File(appDir, "Run.jar"));
				}

				// Hidden before any question so the verifying dialog does not cover it.
				DialogFeedback.hideDialog(dialog);

				// A signer that differs from the reference needs the user's approval, which exits
				// the process if refused.
				if (!actualizacion.equals(actual)) {
					DialogFeedback.confirmPublisher(appName, actualizacion);
				}

			} catch (Exception e) {
				// Any failure to read or compare signatures leads here, and the swap below goes
				// ahead only if this does not end the process.
				DialogFeedback.showSignatureError(appName, e);

			} finally {
				DialogFeedback.disposeDialog(dialog);
			}

			// The result is ignored. If the old jar cannot be deleted, the rename below fails and
			// raises the error.
			deleteWithRetry(jarFile);

			if (!renameWithRetry(updatePendiente, jarFile)) {
				throw new IOException("No se ha podido actualizar.");
			}
			
		} finally {
			
			// Runs after a successful rename too, when the file is already gone and the delete
			// simply returns false.
			deleteWithRetry(updatePendiente);
		}
	}

	private static void downloadUpdate(String appDir, String baseUrl, String appName, File jarFile) throws IOException, InterruptedException, InvocationTargetException, KeyManagementException, NoSuchAlgorithmException, ParseException {

		// Desde el servidor por defecto solo se actualizan las aplicaciones conocidas
		
		if (baseUrl.equals("https://updates.example/descargas/"))
		switch (appName) {
			// With the default base URL only these names are updated. Any other name returns
			// without contacting the server, and any other base URL accepts every name.
			case "ContC":
			case "FactC":
			case "GestC":
			case "Dore":
			case "Ftex":
			case "Lirios":
			case "SoporteMenu":
				break;

			default:
				return;
		}

		// Obtener cabecera del archivo en el servidor de actualizaciones

		String jarUrl = baseUrl + appName + ".jar";
		URLConnection urlConnection = openSecureConnection(jarUrl, appName);
		// The server's Last-Modified time and Content-Length, which is -1 when unknown, drive both
		// the up-to-date check and the progress bar.
		long jarLastModified = parseLastModified(urlConnection);
		int jarSize = urlConnection.getContentLength();
		
		if (jarLastModified == 0) {
			throw new IOException("No existe:\n" + jarUrl);
		}

		// Comprobar si hace falta descargar una actualización

		long delta = jarFile.lastModified() - jarLastModified;
		// For example, a local time of 1,000,000 ms against a server time of 1,001,500 ms gives a
		// delta of -1,500, which counts as current. A missing local jar reports 0, so it is always
		// downloaded. downloadFile stamps the server time on the file, so later runs match.
		if (Math.abs(delta) < 2000) return;

		// Obtener el archivo de actualización

		DialogFeedback progress = DialogFeedback.createProgress("Obteniendo una actualización de", appName, jarSize);

		try {

			downloadFile(appDir, appName, urlConnection, jarLastModified, jarSize, progress);

		} finally {

			// Always released, even when the download throws. In console mode this returns without
			// doing anything.
			DialogFeedback.disposeDialog(progress);
		}
	}

	private static URLConnection openSecureConnection(String jarUrl, String appName) throws IOException, InterruptedException, InvocationTargetException, KeyManagementException, NoSuchAlgorithmException {
		
		try {

			// First attempt with the process-wide default TLS settings. Any exception switches to
			// the fallback below.
			return connectWithRetry(jarUrl, appName);

		} catch (Exception e) {

			X509Certificate[] certificado = new X509Certificate[1];
			SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
			HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
			// Replaces the process-wide defaults so the retry accepts any certificate chain and
			// host name, while the pinner records the server certificate in certificado[0].
			installTrustManager(certificado);
			URLConnection urlConnection = connectWithRetry(jarUrl, appName);
			// Restored right after connecting. The open connection keeps the settings it was
			// created with.
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			HttpsURLConnection.setDefaultHostnameVerifier(verifier);
			StringBuilder sb = new StringBuilder();
			sb.append("<HTML>");
			sb.append("<style type='text/css'>");
			sb.append("body{font-family:sans-serif");
			sb.append(";font-size:" + UiConfig.FONT.getSize());
			sb.append(";}</style><p>");
			sb.append("La conexión al servidor web no es de confianza.");
			sb.append("<br><br>");
			sb.append("El certificado no es válido y no se puede utilizar");
			sb.append("<br>para verificar la identidad del servidor web.");

			// Left null when no certificate chain was received, in which case the details list is
			// omitted.
			if (certificado[0] != null) {

				SignerCertificate cert = new SignerCertificate(certificado[0]);
				sb.append("<br><br>Estos son los datos del certificado:");
				sb.append("<ul>");
				sb.append("<li>Servidor web:<br>");
				sb.append(cert.getSubjectName());
				sb.append("<br><small>&nbsp;</small>");
				sb.append("<li>Verificado por:<br>");
				sb.append(cert.getIssuerName());
				sb.append("<br><small>&nbsp;</small>");
				sb.append("<li>Periodo de validez:<br>");
				sb.append("desde ");
				sb.append(cert.getValidFrom());
				sb.append(" hasta ");
				sb.append(cert.getValidUntil());
				sb.append("</ul>");
			}

			sb.append("</HTML>");

			// In console mode this prints the HTML text and continues. In dialog mode, cancelling
			// ends the process.
			if (!DialogFeedback.confirmContinue("Advertencia de seguridad", sb.toString())) {
				e.printStackTrace();
				System.exit(0);
			}

			return urlConnection;
		}
	}

	/**
	 * Only an unknown host is retried, once a second. The counter runs from 1, so the 31st failure
	 * rethrows after about 30 seconds. The progress dialog appears after the first failure and
	 * counts up to 30. Any other exception propagates at once.
	 */
	private static URLConnection connectWithRetry(String jarUrl, String appName) throws IOException, InterruptedException, InvocationTargetException {

		DialogFeedback progress = null;
		int segundos = 30;
		int i = 0;

		while (true) {

			i++;

			try {

				URL url = toUrl(jarUrl);
				URLConnection urlConnection = url.openConnection();
				// Only the read timeout is set; the connect timeout stays at the platform default.
				urlConnection.setReadTimeout(5000);
				urlConnection.connect();
				if (progress != null) DialogFeedback.disposeDialog(progress);
				return urlConnection;

			} catch (UnknownHostException e) {

				if (i > segundos) {
					throw e;
				}
				
				if (progress == null) {
					progress = DialogFeedback.createProgress("Esperando conexión de red para", appName, segundos);
				}
				
				progress.setProgress(i);
				Thread.sleep(1000);
			}
		}
	}

	private static URL toUrl(String urlString) throws MalformedURLException {
		
		try {

			return new URI(urlString).toURL();

		} catch (URISyntaxException e) {

			String message = e.getMessage();

			// Falls back to toString so the new exception never has an empty message.
			if (message == null || message.length() == 0) {
				message = e.toString();
			}

			MalformedURLException e2 = new MalformedURLException(message);
			// Keeps the original stack trace, so callers only deal with an IOException subtype.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	private static void installTrustManager(X509Certificate[] certificado) throws KeyManagementException, NoSuchAlgorithmException {
		
		CertificatePinner pinner = new CertificatePinner(certificado);

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, new TrustManager[] { pinner }, new SecureRandom());

		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		// Accepts every host name for every HTTPS connection opened while this default is in
		// place.
		HttpsURLConnection.setDefaultHostnameVerifier((hn, se) -> true);
	}
	
	private static void downloadFile(String appDir, String appName, URLConnection urlConnection, long jarLastModified, int jarSize, DialogFeedback progress) throws IOException {
		
		// The download goes to a temporary name and is renamed only when complete, so
		// applyPendingUpdate never sees a partial file.
		File tempFile = new File(appDir, appName + "_download.jar");
		File destFile = new File(appDir, appName + "_update.jar");
				
		if (destFile.exists()) {
			if (!deleteWithRetry(destFile)) {
				throw new AssertionError("No se ha podido borrar: " + destFile);
			}
		}
		
		byte[] buffer = new byte[4096];
		int total = 0;
		long millis = System.currentTimeMillis();

		try (InputStream in = urlConnection.getInputStream()) {
			
			try (OutputStream out = new FileOutputStream(tempFile)) {
				
				// With a known size, reading stops once total reaches jarSize, and an early end of
				// stream is an error. With size -1, reading runs until end of stream.
				while (total < jarSize || jarSize < 0) {
					int n = in.read(buffer);
					if (n == -1 && jarSize < 0) break;
					if (n == -1) throw new IOException("Error de actualización.");
					out.write(buffer, 0, n);
					total += n;
					
					// Progress is reported at most about once every 200 ms to limit console writes
					// and event-thread tasks.
					if (System.currentTimeMillis() - millis > 200) {
						millis = System.currentTimeMillis();
						progress.setProgress(total);
					}
				}
			}
		}
		
		// The final value marks completion. In console mode it reaches the total and blanks the
		// line.
		progress.setProgress(jarSize);
		
		if (!renameWithRetry(tempFile, destFile)) {
			throw new IOException("No se ha podido renombrar a: " + destFile);
		}
		
		// Stamping the server time is what lets the 2-second check in downloadUpdate treat this
		// jar as current next time.
		destFile.setLastModified(jarLastModified);
	}
	
	/**
	 * Returns true when the rename succeeds. If the first attempt fails while the target exists,
	 * it returns false at once. Otherwise it makes up to ten more attempts about 100 ms apart.
	 */
	private static boolean renameWithRetry(File sourceFile, File destFile) {

		if (sourceFile.renameTo(destFile)) {
			return true;
		}
		
		// Si el destino ya existe, no se reintenta.

		if (destFile.exists()) {
			return false;
		}
		
		// Hasta diez reintentos con una breve espera entre ellos.

		for (int i = 0; i < 10; i++) {
			
			try {
				Thread.sleep(100);
				
				if (sourceFile.renameTo(destFile)) {
					return true;
				}

			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		return false;
	}

	/**
	 * Returns false at once when the file is already absent, so false does not always mean the
	 * file is still there.
	 */
	private static boolean deleteWithRetry(File file) {
		
		if (file.delete()) {
			return true;
		}
		
		if (!file.exists()) {
			return false;
		}
		
		for (int i = 0; i < 10; i++) {
			
			try {
				Thread.sleep(100);

				if (file.delete()) {
					return true;
				}

			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		return false;
	}

	/**
	 * Expects the arguments "icon", then the name or URL passed back to Run.jar, the icon file,
	 * and the display name. The desktop file goes in the parent of the application directory and
	 * runs the java under its jre folder.
	 */
	private static void createDesktopEntry(String appDir, String appUrl, String iconFile, String appName) throws IOException {

		String baseDir = new File(appDir).getParentFile().getAbsolutePath();
		// Spaces become underscores, so "Mi App" yields run_Mi_App.desktop. A URL keeps only its
		// last path segment.
		String entryName = appUrl.replace(' ', '_');
		
		if (entryName.startsWith("http:") || entryName.startsWith("https:")) {
			entryName = entryName.substring(entryName.lastIndexOf('/') + 1);
		}
		
		File desktopFile = new File(baseDir, "run_" + entryName + ".desktop");

		try (PrintStream ps = new PrintStream(desktopFile, "UTF-8")) {

			ps.println("[Desktop Entry]");
			ps.println("Version=1.0");
			ps.println("Type=Application");
			ps.println("Name=" + appName);
			ps.println("Comment=");
			ps.println("Exec=" + baseDir + "/jre/bin/java -jar " + appDir + "/Run.jar " + appUrl);
			ps.println("Icon=" + appDir + "/" + iconFile);
			ps.println("Path=" + appDir);
			ps.println("StartupNotify=true");
		}
		
		// The chmod process is started without waiting for it to finish or checking its result.
		Runtime.getRuntime().exec(new String[] { "chmod", "+x", desktopFile.getAbsolutePath() });
	}
}
