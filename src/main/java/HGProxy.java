/*
 * Runs in a web page as an applet that turns a user certificate, taken from a browser keystore
 * through the Browser helper or from a PKCS12 file, into a grid proxy credential. It then uploads
 * that proxy to a MyProxy server, queries it, or saves it locally. Page scripts call jsComm (or
 * MyProxyUpload) to post a command name and raise a flag. A polling thread started by init takes
 * the command and runs it, so every dialog and network call happens off the caller's thread. The
 * chosen keystore, certificate and PKCS12 path persist in HGMyProxy.config under ~/.globus and are
 * reloaded after each selection.
 */
import java.applet.Applet;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.globus.gsi.CertUtil;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.myproxy.CredentialInfo;
import org.globus.myproxy.InfoParams;
import org.globus.myproxy.InitParams;
import org.globus.myproxy.MyProxy;
import org.globus.tools.ui.proxy.GridProxyProperties;
import org.ietf.jgss.GSSCredential;

import uk.ac.rl.esc.browser.Browser;

public class HGProxy extends Applet {

	// JS raised event
	private volatile Boolean	jsCommandCalled;
	/**
	 * jsCommand is written before jsCommandCalled is set true, and both are volatile, so the
	 * polling thread sees the new command once it sees the flag.
	 */
	private volatile String	jsCommand;
	
	/**
	 * Holds either a browser name from the Browser helper or the p12option text, which selects the
	 * PKCS12 branch in selectCertificate.
	 */
	public String		selectedKeystore		= "";
	public String		selectedCertificate		= "";
	
	/**
	 * Created on demand by selectCertificate and reused by later MyProxy and save commands until a
	 * new certificate is selected.
	 */
	private GSSCredential user_proxy			= null;
	
	private String		message;
	
	// MyProxy arguments
	private String		myproxyServer;
	private Integer		myproxyServerPort;
	private String		proxyStrength;
	private String		credLifeTime;
	private String		myproxyusername;
	private String		renewerdn;
	private String		local_proxy_file;
	/**
	 * Marks the file choice in the keystore list and is stored as the keystore value, so changing
	 * this text breaks comparisons with saved configs.
	 */
	private String		p12option				= "Local PKCS12 file";
	private String		p12file				= "";
	
	// utility vars
	private Properties properties = new Properties();
	
	public void MyProxyUpload() {
		jsComm("MyProxyInit");
	}
	
	public String getAppletInfo() {
		return "MyProxy applet for HellasGrid by Alex Example\n"
				+ "$Id: HGProxy.java, v0.1 2008/07/20 00:15:00 aexample Exp $";
	}
	
	/**
	 * Only the latest command is kept; a second call made before the poller wakes replaces the
	 * first.
	 */
	public void jsComm(String jsCommand) {
		this.jsCommand		= jsCommand;
		jsCommandCalled		= true;
	}
	
	public void init() {

		// load info fields
		message = "";
		
		// load parameters
		myproxyServer		= getParameter("myproxyserver");
		// Integer.parseInt throws if the myproxyserverport parameter is missing or not numeric,
		// which stops init before the worker thread starts.
		myproxyServerPort	= Integer.parseInt(getParameter("myproxyserverport"));
		proxyStrength 		= getParameter("proxyStrength");
		credLifeTime 		= getParameter("credLifeTime");
		myproxyusername 	= getParameter("myproxyusername");
		renewerdn 			= getParameter("renewerdn");
		
		// deploy important files
		deployCA("28a58577");
		deployCA("82b36fca");
		// Files are deployed before setDefaultMyProxy because its fallback searches the deployed
		// ~/.globus/myproxy folder.
		deployMyProxyServerConfig(myproxyServer);
		
	    setDefaultMyProxy(myproxyServer);
		
		reloadProperties();
		
		// The flag is cleared before the thread starts so no stale command runs.
		jsCommandCalled = false;
		
		new Thread() {
			public void run() {
				while(true) {
					if (jsCommandCalled) {
						// The flag is cleared before handling, so a command posted while a dialog
						// is open is picked up on the next pass.
						jsCommandCalled = false;
						if (jsCommand.equals("SelectKeystore")) {
							selectKeyStore();
							reloadProperties();
						} else if (jsCommand.equals("SelectCertificate")) {
							// Clearing the stored DN forces selectCertificate to show the
							// certificate list instead of reusing the saved choice.
							selectedCertificate = "";
							selectCertificate();
							reloadProperties();
						} else if (jsCommand.equals("MyProxyInit")) {
							// MyProxy and save commands first try to build a proxy; the second
							// null check skips the action when the user cancels or creation fails.
							if (user_proxy == null) {
								selectCertificate();
							}
							if (user_proxy != null) {
								myproxyInit();
							}
						} else if (jsCommand.equals("MyProxyInfo")) {
							if (user_proxy == null) {
								selectCertificate();
							}
							if (user_proxy != null) {
								myproxyInfo();
							}
						} else if (jsCommand.equals("SaveLocalProxy")) {
							if (user_proxy == null) {
								selectCertificate();
							}
							if (user_proxy != null) {
								saveLocalProxy();
							}						
						}
					}
					try {
						// Polls about every millisecond; the loop never ends, so the thread lives
						// as long as the applet's JVM.
						sleep(1);
					} catch (Exception e) {
						System.out.println(e.getMessage().toString());
					}
				}
			}
		}.start();
	}
	
	private void saveLocalProxy() {
		GridProxyProperties globproxy = new GridProxyProperties();
		// The target path comes from the Globus grid proxy properties, and any existing file there
		// is overwritten.
		String file = globproxy.getProxyFile();
		GlobusGSSCredentialImpl cred = (GlobusGSSCredentialImpl) user_proxy;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			cred.getX509Credential().save(fos);
			fos.close();
		} catch (Exception e) {
			msgbox(e.getMessage().toString());
			return;
		}
		msgbox("Proxy saved at: " + file);
	}
	
	private void myproxyInit() {
		MyProxy myproxy = new MyProxy(myproxyServer, myproxyServerPort);
		InitParams initparam = new InitParams();
		initparam.setUserName(myproxyusername);
		initparam.setLifetime(43200); // 12 hours
		initparam.setRenewer(renewerdn);
		// Setting the user name again has no further effect.
		initparam.setUserName(myproxyusername);
		try {
			myproxy.put(user_proxy, initparam);
			msgbox("Proxy created and stored at MyProxy Service");
		} catch (Exception e) {
			msgbox(e.getMessage().toString());
		}
	}
	
	private void myproxyInfo() {
		MyProxy myproxy = new MyProxy(myproxyServer, myproxyServerPort);
		InfoParams infoparam = new InfoParams();
		infoparam.setUserName(myproxyusername);
		try {
			// Only the first credential returned for the user name is shown.
			CredentialInfo info = myproxy.info(user_proxy, infoparam)[0];
			msgbox("Owner: " + info.getOwner() + "\n" +
					"Renewers: " + info.getRenewers() + "\n" + 
					"Start Time: " + info.getStartTimeAsDate().toString() + "\n" +
					"End Time: " + info.getEndTimeAsDate().toString() + "\n");
		} catch (Exception e) {
			msgbox(e.getMessage().toString());
		}
	}

	private void selectCertificate() {
		if (selectedKeystore.equals(p12option)) {
			KeyStore ks		= null;
			PrivateKey key	= null;
			X509Certificate usercert = null;
			String alias	= null;
			String	itemalias	= null;
			try {
				int	itemIndex	= 0;
				char[] file_password = passwordPrompt("Please enter your PKCS12 export passphrase:");
				// KeyStore.getInstance asks for the SunJSSE provider by name, so registering
				// Bouncy Castle here only matters to the later Globus credential code.
				Security.addProvider(new BouncyCastleProvider());
				ks = KeyStore.getInstance("PKCS12", "SunJSSE");
				ks.load(new FileInputStream(p12file), file_password);
				
				// skip CA entries; the first remaining alias provides the certificate, the last one the key
				for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
					String s = e.nextElement();
					if (s.indexOf("CA") == 0)
						continue;
					++itemIndex;
					alias = s;
					if (itemIndex == 1)
						itemalias = alias;
				}
				usercert = (X509Certificate) ks.getCertificate(itemalias);
				selectedCertificate = usercert.getSubjectDN().toString();
				
				PrivateKey pkey = (PrivateKey) ks.getKey(alias, file_password);
				key = new BouncyCastleOpenSSLKey(pkey)
				.getPrivateKey();
				final X509Certificate userCert = usercert;
				// The certificate is written through a pipe and read back with CertUtil so it is
				// reloaded in Globus's own form; the writer runs on its own thread because a pipe
				// filled and drained on one thread can block.
				final PipedInputStream in = new PipedInputStream();
				final PipedOutputStream os = new PipedOutputStream(in);
				
				new Thread(new Runnable() {
					public void run() {
						try {
							CertUtil.writeCertificate(os, userCert);
							os.close();
						} catch (Exception exc) {

						}
					}
				}).start();
				
				usercert = CertUtil.loadCertificate(in);
				
				// Signs a new GSI-2 proxy with a 2048-bit key from the user certificate and key,
				// then wraps it as a GSS credential for MyProxy.
				GlobusCredential cred = BouncyCastleCertProcessingFactory
				.getDefault().createCredential(new X509Certificate[] { usercert }, key, 2048,
						604800, GSIConstants.GSI_2_PROXY);
				
				user_proxy = new GlobusGSSCredentialImpl(new X509Credential(cred.getPrivateKey(), cred.getCertificateChain()),
						GSSCredential.INITIATE_AND_ACCEPT);
				
			} catch (KeyStoreException kse) {
				// A KeyStoreException is reported to the user as a wrong passphrase.
				msgbox("The passphrase you have provided seems to be wrong.");
			} catch (Exception e) {
				msgbox(e.getMessage());
			}
		} else {

			try {
				// After a restart the Browser helper has no current browser, so the saved keystore
				// name is applied; getBrowserList is called first to fill the helper's list.
				if (Browser.getCurrentBrowser() == null && !selectedKeystore.equals("")) {
					Browser.getBrowserList();
					Browser.setBrowser(selectedKeystore);
				}
				if (Browser.getCurrentBrowser() != null) {
					String[] certlist = Browser.getDNlist(new PasswordPrompt());
					if (selectedCertificate.equals("")) {
						JComboBox comboBox = new JComboBox(certlist);
						comboBox.setEditable(false);
						int result = JOptionPane
								.showConfirmDialog(null, comboBox,
										"Select a certificate:",
										JOptionPane.DEFAULT_OPTION);
						if (result == JOptionPane.OK_OPTION) {
							selectedCertificate = comboBox.getSelectedItem()
									.toString();
						}
					} else {
						// A saved DN that no longer appears in the keystore is cleared and the
						// method recurses; the cleared DN sends the recursive call to the
						// selection dialog, so it recurses at most once.
						Boolean itemexists = false;
						for (int i = 0; i < certlist.length; i++) {
							if (certlist[i].equals(selectedCertificate)) {
								itemexists = true;
							}
						}
						if (!itemexists) {
							selectedCertificate = "";
							selectCertificate();
						}
					}
				} else {
					msgbox("You haven't select a keystore.");
				}
			} catch (FailedLoginException ex) {
				msgbox("The passphrase you have provided seems to be wrong.");
			} catch (Exception e) {
				msgbox(e.getMessage());
			}
			// This step is reached even after an error above, so a DN still selected is tried.
			if (!selectedCertificate.equals("")) {
				try {
					// Asks the helper for a full-delegation proxy from the selected DN, passing
					// 168 and a 2048-bit key size; an IllegalStateException is dropped without a
					// message.
					user_proxy = Browser.getGridProxy(selectedCertificate, GSIConstants.DELEGATION_FULL, 168, 2048);
				} catch (IllegalStateException ISE) {
				} catch (Exception e) {
					msgbox("Failed to created proxy!");
				}
			}
		}
		
		// Persists the DN, possibly empty, so the next session skips the dialog when it still
		// matches.
		properties.setProperty("certificate", selectedCertificate);
		saveProperties();
	}
	
	private void selectKeyStore() {
		String[] browserlist = null;
		String currentBrowser = Browser.getCurrentBrowser();
		if (currentBrowser == null) {
			try {
				// If the browser list cannot be read, the PKCS12 file is the only choice.
				browserlist = Browser.getBrowserList();
			} catch (Exception e) {
				msgbox(e.getMessage().toString());
			}
			if (browserlist != null) {
				String[] browserlistM = new String[browserlist.length + 1];
				for (int i = 0; i < browserlist.length; i++) {
					browserlistM[i] = browserlist[i];
				}
				// The file option goes last so browser entries keep their positions.
				browserlistM[browserlist.length] = p12option;
				JComboBox keystoreList = new JComboBox(browserlistM);
				int result = JOptionPane
						.showConfirmDialog(null, keystoreList,
								"Select a keystore to use:",
								JOptionPane.DEFAULT_OPTION);
				if (result == JOptionPane.OK_OPTION) {
					selectedKeystore = keystoreList.getSelectedItem().toString();
				}
			} else {
				selectedKeystore = p12option;
			}
		} else {
			// With a browser already active the helper is not queried again, so only that browser
			// or the file can be picked.
			String[] currentKeystore = new String[2];
			currentKeystore[0] = currentBrowser;
			currentKeystore[1] = p12option;
			JComboBox comboBox = new JComboBox(currentKeystore);
			JOptionPane.showMessageDialog(null, comboBox,
					"Select a keystore to use:",
					JOptionPane.QUESTION_MESSAGE);
			// The dialog has no cancel path, so the shown item is always taken.
			selectedKeystore = comboBox.getSelectedItem().toString();
		}
		if (selectedKeystore.equals(p12option)) {
			browseCertificate();
			properties.setProperty("p12file", p12file);
		}
		// The stored certificate belongs to the old keystore and is cleared.
		properties.setProperty("certificate", "");
		properties.setProperty("keystore", selectedKeystore);
		saveProperties();
	}

	/**
	 * A missing file or key leaves the current field values unchanged, and load errors are
	 * ignored.
	 */
	private void reloadProperties() {
		try {
			properties.load(new FileInputStream(getGlobusFolder() + File.separator
					+ "HGMyProxy.config"));
			if (properties.getProperty("keystore") != null)
				selectedKeystore = properties.getProperty("keystore");
			if (properties.getProperty("certificate") != null)
				selectedCertificate = properties.getProperty("certificate");
			if (properties.getProperty("p12file") != null)
				p12file = properties.getProperty("p12file");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Writes all properties, overwriting the file; failures are ignored.
	 */
	private void saveProperties() {
		try {
			FileOutputStream fos = new FileOutputStream(getGlobusFolder()
					+ File.separator + "HGMyProxy.config");
			properties.store(fos, null);
			fos.close();
		} catch (Exception e) {
		}
	}
	
	private void browseCertificate() {

		   JFileChooser fc=new JFileChooser();
		   FileFilter filter = new FileFilter() {
		        public String getDescription() {
		          return "P12 formatted keypair (*.p12)";
		        }
		        public boolean accept(File file) {
		          // The suffix test is case sensitive, so "cert.P12" is hidden by this filter.
		          return file.getName().endsWith(".p12");
		        }
		      };
		      fc.setDialogTitle("Select your P12 key pair file");
		      fc.setFileFilter(filter);
		      fc.setCurrentDirectory(new File(getGlobusFolder()));
		      fc.showOpenDialog(this);
		      fc.show();
		      // On cancel p12file keeps its earlier value.
		      if (fc.getSelectedFile() != null)
		      	p12file = fc.getSelectedFile().getAbsolutePath();
	}
	
	
    /**
     * Copies the host's MyProxy properties to ~/.globus/myproxy.properties, overwriting it, and
     * returns whether the copy succeeded.
     */
    private boolean setDefaultMyProxy(
        String host
    ) {
        File myproxy = new File(
                getGlobusFolder() + File.separator + 
                "myproxy.properties");
            ClassLoader clsLoader = getClass().getClassLoader();
            // The JAR resource is preferred; files under ~/.globus/myproxy are searched only if it
            // is absent.
            InputStream in = clsLoader.getResourceAsStream(
                    "myproxy/" + host + "-myproxy.properties");
            if (in == null) {
                File[] deployed = new File(getGlobusFolder(), "myproxy").listFiles();
                if (deployed == null) {
                    return false;
                }
                for (File f : deployed) {
                    // The first file whose name ends with the host plus the suffix is used, so
                    // "x-host-myproxy.properties" also matches "host".
                    if (f.isFile() && f.getName().endsWith(host + "-myproxy.properties")) {
                        try {
                            in = new FileInputStream(f);
                            
                        } catch (FileNotFoundException e) {
                            return false;
                        }
                        break;
                    }
                }
                if (in == null) {
                    return false;
                }
            } 
            try {
                BufferedInputStream bufin = new BufferedInputStream(in);
                BufferedOutputStream bufout =
                    new BufferedOutputStream(new FileOutputStream(myproxy));
                int read;
                byte[] data = new byte[1024];
                // read returns -1 at end of stream, which ends the loop; with a non-empty buffer
                // it blocks instead of returning 0.
                do {
                    read = bufin.read(data);
                    if (read > 0) {
                        bufout.write(data, 0, read);
                    }
                } while (read > 0);

                bufin.close();
                bufout.close();
                return true;
            } catch (Exception e) {
                message = "Error encountered while deploying " + host +
                          ": " + e.getMessage();
            }
        return false;
    }
	
	
	private boolean deployFileToGlobus(String filename) {
	    // Class loader resource names use "/", so on Windows "certificates\\a.0" becomes
	    // "certificates/a.0".
	    String filepath = filename.replace(File.separator, "/");
		ClassLoader clsLoader = getClass().getClassLoader();
		InputStream file = clsLoader.getResourceAsStream(filepath);
		if (file == null) {
			message = filename + " wasn't found in JAR.";
			return false;
		}
		File outputfile = new File(new File(getGlobusFolder()), filename);
		File dest = outputfile.getParentFile();
		// mkdir creates only one level; that is enough because getGlobusFolder has already created
		// ~/.globus.
		if (!dest.exists())
			dest.mkdir();
		// An existing file is never replaced, so a changed file in the JAR does not reach users
		// who already have it.
		if (outputfile.exists()) {
			message = "Not deploying, already exists";
		} else {
			try {
				message = "Deploying file...";
				BufferedInputStream in = new BufferedInputStream(file);
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(outputfile));
				int read;
				byte[] data = new byte[1024];
				do {
					read = in.read(data);
					if (read > 0) {
						out.write(data, 0, read);
					}
				} while (read > 0);
				in.close();
				out.close();
			} catch (Exception e) {
				message = e.getMessage().toString();
			}
		}
		// The outcome is read from message: only the two literal assignments above count as
		// success, since identical string literals are the same object, while an exception message
		// gives false.
		if (message == "Deploying file..." || message == "Not deploying, already exists") {
			return true;
		} else {
			return false;
		}
	}

	private boolean deployMyProxyServerConfig(String hostname) {
		return deployFileToGlobus("myproxy" + File.separator + hostname
		+ "-myproxy.properties");
	}

	private boolean deployCA(String filename) {
		// The && skips the signing policy when the certificate file cannot be deployed.
		return deployFileToGlobus("certificates" + File.separator + filename
				+ ".0")
				&& deployFileToGlobus("certificates" + File.separator + filename
						+ ".signing_policy");
	}

	/**
	 * Returns true only when the saved PKCS12 path points to an existing file; it also records the
	 * local proxy path.
	 */
	private boolean loadConfiguration() {
		Boolean configLoaded = false;
		try {
			reloadProperties();
			if (new File(p12file).exists()) {
				configLoaded = true;
			}
			GridProxyProperties globproxy = new GridProxyProperties();
			local_proxy_file = globproxy.getProxyFile();
		} catch (Exception e) {
			msgbox(e.getMessage().toString());
		}
		return configLoaded;
	}

	/**
	 * Without a config file nothing is loaded and false is returned.
	 */
	private boolean findConfiguration() {
		if (new File(getGlobusFolder() + File.separator + "HGMyProxy.config").exists()) {
			return loadConfiguration();
		} else {
			return false;
		}
	}

	private String getGlobusFolder() {
		String globusDir = System.getProperty("user.home") + File.separator
				+ ".globus";
		File file = new File(globusDir);
		// Called before every config access, so a deleted folder is recreated.
		if (!file.exists())
			file.mkdir();
		return globusDir;
	}
	
	private void msgbox(String message) {
		JOptionPane.showMessageDialog(null, message);
	}
	
	/**
	 * Supplied to the Browser helper when a keystore needs a password; the caption becomes the
	 * dialog title under a fixed label.
	 */
	private static class PasswordPrompt implements Browser.PasswordCallback {
		public char[] prompt(String caption) {
			TextField pass = new TextField("", 15);
			Label label = new Label("Please enter your passphrase:");
			Panel panel = new Panel();
			panel.add(label);
			panel.add(pass);
			pass.setEchoChar('*');
			JOptionPane.showMessageDialog(null, panel, caption,
					JOptionPane.QUESTION_MESSAGE);
			// The dialog has no cancel path, so closing it returns whatever was typed, possibly an
			// empty array.
			return pass.getText().toCharArray();
		}
	}
	
	/**
	 * Same dialog as PasswordPrompt, used for the PKCS12 file password.
	 */
	private char[] passwordPrompt(String caption) {
		TextField pass = new TextField("", 15);
		Label label = new Label("Please enter your passphrase:");
		Panel panel = new Panel();
		panel.add(label);
		panel.add(pass);
		pass.setEchoChar('*');
		JOptionPane.showMessageDialog(null, panel, caption,
				JOptionPane.QUESTION_MESSAGE);
		return pass.getText().toCharArray();
	}
}
