package app.run;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.security.auth.x500.X500Principal;

/**
 * Un objeto de esta clase representa el certificado X.509 que el autor de un
 * archivo JAR usó para firmarlo digitalmente.
 *
 */
public class SignerCertificate {
    private final X509Certificate certificate;

    public SignerCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public String getSubjectName() {
        return extractCommonName(certificate.getSubjectX500Principal());
    }

    public String getIssuerName() {
        return extractCommonName(certificate.getIssuerX500Principal());
    }

    public String getValidFrom() {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // output is day-month-year.
        return new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotBefore());
    }

    public String getValidUntil() {
        return new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter());
    }

    @Override
    public int hashCode() {
        return certificate.hashCode();
    }

    @Override
    public boolean equals(Object otherObj) {
        return (otherObj instanceof SignerCertificate) &&
               certificate.equals(((SignerCertificate)otherObj).certificate);
    }

    /**
     * Si pathname(jar) existe, verifica la firma digital presente en el JAR y
     * lanza SecurityException si hay algún problema o devuelve un objeto
     * SignerCertificate que representa el certificado X.509 usado por el autor
     * del JAR. Si pathname(jar) no existe, sólo devuelve null.
     *
     * @param jar nombre de un archivo JAR firmado.
     */
    public static SignerCertificate fromJarFile(File jar) throws IOException, InvalidKeyException,
                 NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        // A missing file is not an error here, so callers must handle null as well as the
        // exceptions.
        if (!jar.exists()) return null;
        try (JarFile jf = new JarFile(jar)) {
            return verifySignedJar(jf);
        }
    }

    /**
     * Verifica que el contenido del jar, salvo las entradas que empiezan con
     * META-INF, ha sido firmado digitalmente con el mismo certificado y
     * devuelve dicho certificado. Si el jar está corrupto lanza IOException;
     * en caso de cualquier problema con su firma, lanza SecurityException.
     *
     * @param jar un archivo JAR abierto.
     */
    private static SignerCertificate verifySignedJar(JarFile jar) throws IOException, InvalidKeyException,
                 NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        if (jar.getManifest() == null)
            throw new SecurityException("El jar no está firmado.");
        // Each entry must be read to its end: JarFile checks an entry's digest only while its
        // stream is consumed, and getCertificates() stays null until then. A digest mismatch
        // surfaces as SecurityException from read.
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> e = jar.entries();
        ArrayList<JarEntry> list = new ArrayList<>();
        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();
            if (entry.isDirectory())
                continue;
            list.add(entry);
            // The declared size minus the bytes actually read must be zero. For example, a size of
            // 100 with 90 bytes read leaves 10, which is rejected.
            int count = (int) entry.getSize();
            try (InputStream in = jar.getInputStream(entry)) {
                int n;
                while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                    count -= n;
                }
                if (count != 0)
                    throw new IOException("El jar está corrupto.");
            }
        }
        // Certificates are checked in a second pass because they only become available after every
        // entry has been fully read above.
        Certificate[] certs = null;
        for (JarEntry entry : list) {
            Certificate []c = entry.getCertificates();
            if (c != null && c.length != 0) {
                // Several signers have their chains concatenated into one array. An array longer
                // than the first chain therefore holds a second signer.
                if (c.length != chainLength(c, 0))
                    throw new SecurityException("Hay más de una cadena.");
                // The first signed entry fixes the expected chain. Every later entry must carry
                // the same certificates in the same order.
                if (certs == null)
                    certs = c;
                else if (!Arrays.equals(certs, c))
                    throw new SecurityException("Hay más de una firma.");
            }
            else if (!entry.getName().startsWith("META-INF"))
                throw new SecurityException("Hay elementos sin firma.");
        }
        // This is reached when every file is under META-INF or the jar holds no files.
        if (certs == null)
            throw new SecurityException("El jar no está firmado.");
        verifyChain(certs);
        // Index 0 is the signer itself; the rest are its issuers.
        return new SignerCertificate((X509Certificate) certs[0]);
    }

    /**
     * Devuelve la longitud de una cadena de certificados X.509 empezando por el
     * certificado de certs[initialIndex]. Una cadena de certificados se genera
     * al firmar un archivo JAR; el primer certificado de la cadena es siempre
     * el que corresponde al autor del jar.
     *
     * @param certs un arreglo de objetos Certificate.
     * @param initialIndex el índice de certs[] al cual se empieza a contar la
     * longitud de su cadena de certificados.
     */
    private static int chainLength(Certificate[] certs, int initialIndex) {
        // Links continue while a certificate's issuer equals the next one's subject. For example,
        // with [A issued by B, B issued by C, D], the result from index 0 is 2.
        int i = initialIndex;
        while (i < certs.length - 1 &&
               ((X509Certificate)certs[i]).getIssuerX500Principal().equals(((X509Certificate)certs[i+1]).getSubjectX500Principal()))
            i++;
        return i - initialIndex + 1;
    }

    /**
     * Verifica cada certificado de la cadena certs[] con la clave pública del
     * siguiente; si alguno no es válido, se propaga la excepción lanzada por
     * Certificate.verify.
     *
     * @param certs un arreglo de objetos Certificate que representan una cadena
     * de certificados generada a partir de la firma de un archivo JAR; el
     * primer certificado de la cadena es siempre el que corresponde al autor
     * del jar.
     */
    private static void verifyChain(Certificate []certs) throws InvalidKeyException,
                 NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        // Each certificate must be signed by the key of the one after it. The last certificate is
        // not verified here.
        for (int i = 0; i < certs.length - 1; i++)
            certs[i].verify(certs[i+1].getPublicKey());
    }

    /**
     * Dada una cadena principal con el formato
     *
     * CN=xxx,O=yyy,L=zzz,S=ttt,C=uu
     *
     * extrae y devuelve la subcadena xxx, o "?" si no hay CN.
     */
    private static String extractCommonName(X500Principal principal) {
        final int INITIAL = 0;
        final int INSIDE = 1;
        final int BACKSLASH = 2;
        final int COMMA = 3;

        // getName() gives the RFC 2253 form: no spaces after commas, and special characters
        // escaped with a backslash.
        String str = principal.getName();
        StringBuilder temp = new StringBuilder();
        for (int i = 0, count = str.length(), state = INITIAL; i < count; ++i) {
            char c = str.charAt(i);
            switch (state) {
            case INITIAL:
                // Before '=' only letters are kept, so the attribute type is collected without
                // other characters.
                if (Character.isLetter(c))
                    temp.append(c);
                else if (c == '=') {
                    temp.append(c);
                    state = INSIDE;
                }
                break;
            case INSIDE:
                // A backslash makes the next character literal. For example, "CN=Ana\, S.A.,O=X"
                // yields "Ana, S.A.".
                if (c == '\\')
                    state = BACKSLASH;
                else if (c == ',')
                    state = COMMA;
                else
                    temp.append(c);
                break;
            case BACKSLASH:
                temp.append(c);
                state = INSIDE;
                break;
            case COMMA:
                // The first CN ends the scan, so with "CN=a,CN=b" the result is "a".
                if (hasPrefix(temp, "CN=")) {
                    return temp.substring(3);
                }
                temp.setLength(0);
                // The character after the comma starts the next attribute type and must not be
                // lost.
                temp.append(c);
                state = INITIAL;
                break;
            default:
                throw new AssertionError();
            }
        }
        // This covers a CN that is the last attribute, where no comma follows it.
        return hasPrefix(temp, "CN=") ? temp.substring(3) : "?";
    }

    private static boolean hasPrefix(StringBuilder temp, String prefix) {
        int n = prefix.length();
        if (temp.length() < n)
            return false;
        for (int i = 0; i < n; ++i)
            if (temp.charAt(i) != prefix.charAt(i))
                return false;
        return true;
    }
}
