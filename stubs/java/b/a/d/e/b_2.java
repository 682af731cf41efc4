// Stands in for BouncyCastle's BouncyCastleProvider (minified; the real class is final): a "BC" provider holding BC 1.70's services.
package b.a.d.e;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class b_2 extends Provider {
	@SuppressWarnings("deprecation")
	public b_2() {
		super("BC", 1.70, "BouncyCastle Security Provider");
		putAll(new BouncyCastleProvider());
	}
}
