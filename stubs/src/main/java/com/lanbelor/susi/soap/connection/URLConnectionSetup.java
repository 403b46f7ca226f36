/*
 * Stand-in for the maker's service framework ("susi"): the connection setup of a SOAP client, which
 * gives the URL to call for a web service endpoint.
 */
package com.lanbelor.susi.soap.connection;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.net.URL;

public class URLConnectionSetup {

	public URL setup(WSE wse, STL stl, SusiTransactionData data) {
		URL url = wse.URL();
		stl.debug("connecting to " + url);
		return url;
	}
}
