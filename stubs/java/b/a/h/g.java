// Stands in for BouncyCastle's openssl PasswordFinder (minified).
package b.a.h;

public interface g {
	char[] a();
}
