/*
 * Checks SignerCertificate.fromJarFile on a jar signed with a key whose distinguished name holds
 * an escaped comma, and on a copy with one entry rewritten.
 */
package app.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignerCertificateTest {

	@TempDir
	static File dir;
	static File signed;

	@BeforeAll
	static void signEco() throws Exception {
		// The backslash escapes the comma, so the common name is "Autor, Uno" and O stays a
		// separate attribute.
		File keystore = TestJars.keystore(dir, "autor", "CN=Autor\\, Uno, O=Prueba");
		signed = TestJars.sign(TestJars.ecoJar(dir), keystore, new File(dir, "Eco1.jar"));
	}

	@Test
	void signerIsTheCommonNameWithItsEscapedComma() throws Exception {
		assertEquals("Autor, Uno", SignerCertificate.fromJarFile(signed).getSubjectName());
	}

	@Test
	void tamperedEntryIsRejected() throws Exception {
		File tampered = new File(dir, "cambiado.jar");
		// Every entry, signature files included, is copied under a new ZipEntry; only Eco.class
		// gets new bytes, so its digest no longer matches the manifest.
		try (ZipFile in = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				if (entry.getName().equals("Eco.class")) {
					out.write("cambiado".getBytes());
				} else {
					in.getInputStream(entry).transferTo(out);
				}
			}
		}
		assertThrows(SecurityException.class, () -> SignerCertificate.fromJarFile(tampered));
	}
}
