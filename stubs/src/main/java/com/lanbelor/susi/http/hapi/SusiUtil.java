/*
 * Stand-in for the maker's service framework ("susi"): what a HAPI provider or interceptor hosted by a
 * SusiHttpService gets from its request: the service configuration and the request's transaction log.
 */
package com.lanbelor.susi.http.hapi;

import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.SLogSoap;
import com.lanbelor.translog.soap.STLSoap;

import javax.servlet.http.HttpServletRequest;

public class SusiUtil {

	public static final String SERVICE_CFG = "com.lanbelor.susi.http.service";
	public static final String STL_ATTR = "com.lanbelor.susi.http.stl";

	private SusiUtil() {
	}

	/** The request's transaction log, made on the first call (named after the caller's name). */
	public static STLSoap getSTL(String name, HttpServletRequest request) {
		Object stl = request.getAttribute(STL_ATTR);
		if (!(stl instanceof STLSoap)) {
			stl = new SLogSoap(STLType.Backend, STLDevice.SGW, STLActor.MPI, new STLActorInstance(name), STLAction.Action_Transaction);
			request.setAttribute(STL_ATTR, stl);
		}
		return (STLSoap) stl;
	}

	/** The configuration of the service that got the request. */
	public static SusiHttpService getServiceCfg(HttpServletRequest request) {
		return (SusiHttpService) request.getAttribute(SERVICE_CFG);
	}
}
