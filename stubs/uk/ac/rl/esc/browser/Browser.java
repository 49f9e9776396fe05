// Stand-in for uk.ac.rl.esc.browser.Browser, the library that read the certificate stores of the
// user's web browsers (no registry serves it): only the members HGProxy calls. Here each
// browser's store is a PKCS12 file <BrowserName>.p12 in the folder named by the system
// property browser.keystores (default ~/.globus/browsers).
package uk.ac.rl.esc.browser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.security.auth.login.FailedLoginException;

import org.globus.gsi.GlobusCredential;
import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class Browser {

	public interface PasswordCallback {
		char[] prompt(String caption);
	}

	private static String	currentBrowser	= null;
	private static KeyStore	keystore		= null;
	private static char[]	password		= null;

	private static File getFolder() {
		return new File(System.getProperty("browser.keystores", System.getProperty("user.home")
				+ File.separator + ".globus" + File.separator + "browsers"));
	}

	public static String[] getBrowserList() {
		String[] files = getFolder().list();
		if (files == null)
			return null;
		ArrayList<String> browsers = new ArrayList<String>();
		for (String file : files) {
			if (file.endsWith(".p12"))
				browsers.add(file.substring(0, file.length() - 4));
		}
		return browsers.isEmpty() ? null : browsers.toArray(new String[0]);
	}

	public static void setBrowser(String browser) {
		currentBrowser = browser;
		keystore = null;
	}

	public static String getCurrentBrowser() {
		return currentBrowser;
	}

	public static String[] getDNlist(PasswordCallback callback) throws GeneralSecurityException, IOException {
		char[] pass = callback.prompt(currentBrowser + " certificate store");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(new File(getFolder(), currentBrowser + ".p12"));
		try {
			ks.load(in, pass);
		} catch (IOException e) {
			throw new FailedLoginException(e.getMessage());
		} finally {
			in.close();
		}
		keystore = ks;
		password = pass;
		ArrayList<String> dns = new ArrayList<String>();
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (ks.isKeyEntry(alias))
				dns.add(((X509Certificate) ks.getCertificate(alias)).getSubjectDN().toString());
		}
		return dns.toArray(new String[0]);
	}

	public static GSSCredential getGridProxy(String dn, int delegationMode, int hours, int bits)
			throws GeneralSecurityException, GSSException {
		if (keystore == null)
			throw new IllegalStateException("No certificate store unlocked");
		for (Enumeration<String> e = keystore.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (!keystore.isKeyEntry(alias)
					|| !((X509Certificate) keystore.getCertificate(alias)).getSubjectDN().toString().equals(dn))
				continue;
			Certificate[] certs = keystore.getCertificateChain(alias);
			X509Certificate[] chain = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
			GlobusCredential cred = BouncyCastleCertProcessingFactory.getDefault().createCredential(chain,
					(PrivateKey) keystore.getKey(alias, password), bits, hours * 3600, delegationMode);
			return new GlobusGSSCredentialImpl(new X509Credential(cred.getPrivateKey(),
					cred.getCertificateChain()), GSSCredential.INITIATE_AND_ACCEPT);
		}
		throw new IllegalStateException("No certificate for " + dn);
	}
}
