import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Panel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Properties;

import javax.swing.JComboBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.rl.esc.browser.Browser;

// Each job of the applet, started as the page did and answered through its dialogs, against the
// local MyProxy server of stubs/myproxy-server.
public class HGProxyTest {

	static final File	globus		= new File(System.getProperty("user.home"), ".globus");
	static final File	myproxy		= new File("target/myproxy").getAbsoluteFile();
	static final File	p12			= new File(myproxy, "user.p12");
	static final String	proxyFile	= System.getProperty("X509_USER_PROXY");
	static final String	user		= "CN=Test User, O=HGProxy Test";
	static final String	passphrase	= "gridpass";
	static final String	p12option	= "Local PKCS12 file";

	static void server(String action) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("bash", "stubs/myproxy-server", action, myproxy.getPath()).inheritIO();
		pb.environment().put("HOME", System.getProperty("user.home"));
		assertEquals(0, pb.start().waitFor());
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server("start");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server("stop");
	}

	@Before
	public void newPage() {
		new File(globus, "HGMyProxy.config").delete();
		Browser.setBrowser(null);
	}

	static HGProxy open() {
		return open("localhost");
	}

	static HGProxy open(String host) {
		return HGProxyPage.open(new String[] { "myproxyserver=" + host, "myproxyserverport=7512",
				"myproxyusername=testuser", "renewerdn=/O=HGProxy Test/CN=Renewer" });
	}

	static Properties config() throws Exception {
		Properties config = new Properties();
		File file = new File(globus, "HGMyProxy.config");
		if (file.exists())
			config.load(new FileInputStream(file));
		return config;
	}

	static void await(String key, String value) throws Exception {
		for (int i = 0; i < 100 && !value.equals(config().getProperty(key)); i++)
			Thread.sleep(100);
		assertEquals(value, config().getProperty(key));
	}

	static HGProxy choosePkcs12(HGProxy applet) throws Exception {
		applet.jsComm("SelectKeystore");
		Answer.next(p12option);
		Answer.next(p12);
		await("p12file", p12.getPath());
		return applet;
	}

	// the proxy that SaveLocalProxy wrote, checked to be the user's with a key of 2048 bits
	static void assertSavedProxy() throws Exception {
		X509Certificate proxy = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(proxyFile));
		assertTrue(proxy.getSubjectDN().toString(), proxy.getSubjectDN().toString().endsWith(", " + user));
		assertEquals(2048, ((RSAPublicKey) proxy.getPublicKey()).getModulus().bitLength());
	}

	@Test
	public void startDeploysFilesAndReloadsChoice() throws Exception {
		globus.mkdirs();
		Properties saved = new Properties();
		saved.setProperty("keystore", p12option);
		saved.setProperty("p12file", p12.getPath());
		saved.setProperty("certificate", "CN=Someone");
		saved.store(new FileOutputStream(new File(globus, "HGMyProxy.config")), null);

		HGProxy applet = open();
		for (String file : new String[] { "certificates/28a58577.0", "certificates/28a58577.signing_policy",
				"certificates/82b36fca.0", "certificates/82b36fca.signing_policy", "myproxy/localhost-myproxy.properties" })
			assertTrue(file, new File(globus, file).isFile());
		assertEquals("host=localhost\nport=7512\n", new String(Files.readAllBytes(new File(globus, "myproxy.properties").toPath())));
		assertEquals(p12option, applet.selectedKeystore);
		assertEquals("CN=Someone", applet.selectedCertificate);
		applet.jsComm("SelectCertificate");
		Answer.next(passphrase);
		await("certificate", user);

		// a server with no bundled settings takes those deployed before
		Files.write(new File(globus, "myproxy/elsewhere-myproxy.properties").toPath(), "host=elsewhere\n".getBytes());
		open("elsewhere");
		assertEquals("host=elsewhere\n", new String(Files.readAllBytes(new File(globus, "myproxy.properties").toPath())));
	}

	@Test
	public void selectKeystoreSavesPkcs12File() throws Exception {
		HGProxy applet = open();
		applet.jsComm("SelectKeystore");
		Answer.next(p12option);
		Answer.next(null);
		await("keystore", p12option);
		assertEquals("", config().getProperty("p12file"));
		choosePkcs12(applet);
	}

	@Test
	public void selectCertificateFromPkcs12AndSaveLocalProxy() throws Exception {
		HGProxy applet = choosePkcs12(open());
		applet.jsComm("SelectCertificate");
		Answer.next("wrong");
		assertTrue(Answer.next(null) instanceof String);
		applet.jsComm("SaveLocalProxy");
		assertTrue(Answer.next(passphrase) instanceof Panel);
		assertEquals("Proxy saved at: " + proxyFile, Answer.next(null));
		assertEquals(user, config().getProperty("certificate"));

		String pem = new String(Files.readAllBytes(new File(proxyFile).toPath()));
		assertTrue(pem.contains("-----BEGIN RSA PRIVATE KEY-----"));
		assertSavedProxy();
	}

	@Test
	public void selectCertificateFromBrowserStore() throws Exception {
		HGProxy applet = open();
		applet.jsComm("SelectCertificate");
		assertEquals("You haven't select a keystore.", Answer.next(null));
		applet.jsComm("SelectKeystore");
		Answer.next("Firefox");
		await("keystore", "Firefox");
		applet.jsComm("SelectCertificate");
		Answer.next("wrong");
		assertEquals("The passphrase you have provided seems to be wrong.", Answer.next(null));
		applet.jsComm("SelectCertificate");
		Answer.next(passphrase);
		assertEquals(user, ((JComboBox<?>) Answer.next(user)).getItemAt(0));
		await("certificate", user);
		new File(proxyFile).delete();
		applet.jsComm("SaveLocalProxy");
		assertEquals("Proxy saved at: " + proxyFile, Answer.next(null));
		assertSavedProxy();
	}

	@Test
	public void myproxyInitAndInfo() throws Exception {
		HGProxy applet = choosePkcs12(open());
		applet.MyProxyUpload();
		Answer.next(passphrase);
		assertEquals("Proxy created and stored at MyProxy Service", Answer.next(null));
		assertTrue(new File(myproxy, "store/testuser.creds").isFile());
		applet.jsComm("MyProxyInfo");
		String info = (String) Answer.next(null);
		assertTrue(info, info.matches("Owner: /O=HGProxy Test/CN=Test User\nRenewers: /O=HGProxy Test/CN=Renewer\n"
				+ "Start Time: .+\nEnd Time: .+\n"));
	}
}
