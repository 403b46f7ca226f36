/*
 * Stand-in for the maker's service framework ("susi"): a SOAP transaction; setForwardTo points the
 * next forwarding handler at another endpoint.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.translog.log.msg.STL;

public class SusiSoapTransactionInstance extends com.lanbelor.susi.core.service.transaction.SusiTransactionInstance {
	private WSE forwardTo;
	private String forwardAction;
	private Integer connectTimeout;
	private Integer readTimeout;

	public SusiSoapTransactionInstance(SusiBaseServiceImpl service, STL stl, SusiSoapTransactionData data) {
		super(service, stl, data);
	}

	@Override
	public SusiSoapTransactionData data() {
		return (SusiSoapTransactionData) super.data();
	}

	/** Endpoint, and when not null the SOAP action and the connect and read timeouts (ms), of the next forward. */
	public void setForwardTo(WSE wse, String soapAction, Integer connectTimeout, Integer readTimeout) {
		this.forwardTo = wse;
		this.forwardAction = soapAction;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public WSE forwardTo() {
		return forwardTo;
	}

	public String forwardAction() {
		return forwardAction;
	}

	public Integer forwardConnectTimeout() {
		return connectTimeout;
	}

	public Integer forwardReadTimeout() {
		return readTimeout;
	}
}
