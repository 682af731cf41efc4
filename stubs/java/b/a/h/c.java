// Stands in for BouncyCastle's openssl PEMReader (minified) over BC 1.70's PEMParser: a() reads a certificate or a (traditionally encrypted) key pair.
package b.a.h;

import java.io.Reader;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class c extends PEMParser {
	private final g passwords;

	public c(Reader reader) { this(reader, null); }
	public c(Reader reader, g passwords) { super(reader); this.passwords = passwords; }

	public Object a() throws Exception {
		Object o = readObject();
		if (o instanceof X509CertificateHolder) return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o);
		if (o instanceof PEMEncryptedKeyPair) o = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(passwords.a()));
		if (o instanceof PEMKeyPair) return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) o);
		return o;
	}
}
