/*
 * Stand-in for the maker's service framework ("susi"): an HTTP service hosting HAPI's RestfulServer in
 * Jetty on 127.0.0.1 (attribute port, 0 or none = a free port; attribute path, default /<key>; attribute
 * fhirVersion, default R4). Its ResourceProvider and Interceptor children (attribute class) are
 * registered with the server. Each request carries this service configuration for SusiUtil, and the
 * transaction log SusiUtil made for it is committed when the request is done.
 */
package com.lanbelor.susi.http;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.RestfulServer;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class SusiHttpService extends SusiBaseServiceImpl {
	private static final long serialVersionUID = 1L;

	private transient Server server;
	private transient ServerConnector connector;

	@Override
	protected void serviceStart(STL stl) throws Throwable {
		FhirContext ctx = FhirContext.forCached(FhirVersionEnum.valueOf(getAttrVal("fhirVersion", "R4")));
		RestfulServer rs = new RestfulServer(ctx) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
				req.setAttribute(SusiUtil.SERVICE_CFG, SusiHttpService.this);
				try {
					super.service(req, rsp);
				} finally {
					Object log = req.getAttribute(SusiUtil.STL_ATTR);
					if (log instanceof STL) {
						((STL) log).commitCatched();
					}
				}
			}
		};
		for (CodeObject c : getChilds()) {
			if ("ResourceProvider".equals(c.tag())) {
				rs.registerProvider(Class.forName(c.getAttrVal("class")).getDeclaredConstructor().newInstance());
			} else if ("Interceptor".equals(c.tag())) {
				rs.registerInterceptor(Class.forName(c.getAttrVal("class")).getDeclaredConstructor().newInstance());
			}
		}
		server = new Server();
		connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(getAttrValInt("port", 0));
		server.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(rs), getAttrVal("path", "/" + getKey()) + "/*");
		server.setHandler(handler);
		server.start();
		stl.info(getKey() + " is started, serving FHIR at " + baseUrl());
	}

	@Override
	protected void serviceStop(STL stl) throws Throwable {
		if (server != null) {
			server.stop();
			stl.info(getKey() + " is stopped");
		}
	}

	/** The FHIR base URL the service answers on. */
	public String baseUrl() {
		return "http://127.0.0.1:" + connector.getLocalPort() + getAttrVal("path", "/" + getKey());
	}
}
