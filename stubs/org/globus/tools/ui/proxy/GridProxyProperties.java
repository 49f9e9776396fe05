// Stand-in for the Java CoG Kit's org.globus.tools.ui.proxy.GridProxyProperties, which no
// registry serves: only the members HGProxy calls, handing on to jglobus' CoGProperties.
package org.globus.tools.ui.proxy;

import org.globus.common.CoGProperties;

public class GridProxyProperties {

	public GridProxyProperties() {
	}

	// X509_USER_PROXY, else /tmp/x509up_u<uid>
	public String getProxyFile() {
		return CoGProperties.getDefault().getProxyFile();
	}
}
