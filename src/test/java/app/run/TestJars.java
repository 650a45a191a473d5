package app.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Claves de keytool, jars firmados con jarsigner y la aplicación de prueba
 * (stubs/Eco.java) para los tests.
 */
final class TestJars {

	static final String PASSWORD = "secreto";

	private TestJars() {
	}

	static String jdk(String tool) {
		// Tools come from the JDK that runs the tests.
		return Paths.get(System.getProperty("java.home"), "bin", tool).toString();
	}

	/** Ejecuta la orden en dir, comprueba su código de salida y devuelve lo que ha escrito. */
	static String exec(File dir, int expectedExit, String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		// Forces UTF-8 output so the decoding below keeps accented text intact.
		builder.environment().put("LC_ALL", "C.UTF-8");
		Process process = builder.start();
		// All output is read before waitFor, so a full pipe cannot stall the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(expectedExit, process.waitFor(), output);
		return output;
	}

	static File keystore(File dir, String alias, String dname) throws Exception {
		File keystore = new File(dir, alias + ".p12");
		exec(dir, 0, jdk("keytool"), "-genkeypair", "-keystore", keystore.getPath(), "-storepass", PASSWORD,
				"-alias", alias, "-keyalg", "EC", "-dname", dname);
		return keystore;
	}

	static File sign(File jar, File keystore, File signed) throws Exception {
		// Relies on keystore() naming the file after its alias.
		String alias = keystore.getName().replace(".p12", "");
		exec(jar.getParentFile(), 0, jdk("jarsigner"), "-keystore", keystore.getPath(), "-storepass", PASSWORD,
				"-signedjar", signed.getPath(), jar.getPath(), alias);
		return signed;
	}

	/** Compila stubs/Eco.java y lo empaqueta, sin firmar, en dir/Eco.jar. */
	static File ecoJar(File dir) throws Exception {
		exec(dir, 0, jdk("javac"), "-d", dir.getPath(), new File("stubs/Eco.java").getAbsolutePath());
		File jar = new File(dir, "Eco.jar");
		exec(dir, 0, jdk("jar"), "--create", "--file", jar.getPath(), "--main-class", "Eco", "Eco.class");
		return jar;
	}
}
