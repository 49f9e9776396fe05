// Stand-in for the web page and the browser that hosted the HGProxy applet: each argument
// name=value is one <param> of the page; each line read from standard input is one button
// press, handed to jsComm(line). The program ends when its input ends, as closing the page did.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

public class HGProxyPage implements AppletStub {

	private Properties parameters = new Properties();

	public static HGProxy open(String[] args) {
		HGProxyPage page = new HGProxyPage();
		for (String arg : args) {
			int i = arg.indexOf('=');
			page.parameters.setProperty(arg.substring(0, i), arg.substring(i + 1));
		}
		HGProxy applet = new HGProxy();
		applet.setStub(page);
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws IOException {
		HGProxy applet = open(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
			applet.jsComm(line.trim());
		System.exit(0);
	}

	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
