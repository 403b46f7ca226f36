/*
 * Stand-in for a RESTful ATNA audit repository (a FHIR DSTU2 server, not part of this project):
 * HAPI's RestfulServer in Jetty on 127.0.0.1, answering /metadata and AuditEvent searches by date
 * range and patient from the events it holds.
 */
package com.lanbelor.stubs.audit;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.dstu2.composite.ResourceReferenceDt;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.RequiredParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.param.DateRangeParam;
import ca.uhn.fhir.rest.param.ReferenceParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.RestfulServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class FhirAuditServer implements Closeable {

	private final List<AuditEvent> events = new CopyOnWriteArrayList<AuditEvent>();

	private final Server jetty;

	/** Starts the server on a free port of 127.0.0.1, base path /fhir. */
	public FhirAuditServer() throws Exception {
		RestfulServer fhir = new RestfulServer(FhirContext.forDstu2());
		fhir.setResourceProviders(new AuditEventProvider(events));
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(fhir), "/fhir/*");
		jetty.setHandler(context);
		jetty.start();
	}

	/** Holds one more event for searches, giving it the next id when it has none. */
	public synchronized void add(AuditEvent event) {
		if (event.getId().isEmpty()) {
			event.setId("AuditEvent/" + (events.size() + 1));
		}
		events.add(event);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/fhir";
	}

	@Override
	public void close() throws IOException {
		try {
			jetty.stop();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** AuditEvent search: event date within the range, and the patient among the participant or object references. */
	public static class AuditEventProvider implements IResourceProvider {

		private final List<AuditEvent> events;

		AuditEventProvider(List<AuditEvent> heldEvents) {
			this.events = heldEvents;
		}

		@Override
		public Class<AuditEvent> getResourceType() {
			return AuditEvent.class;
		}

		@Search
		public List<AuditEvent> search(@RequiredParam(name = AuditEvent.SP_DATE) DateRangeParam date,
				@OptionalParam(name = AuditEvent.SP_PATIENT) ReferenceParam patient) {
			List<AuditEvent> found = new ArrayList<AuditEvent>();
			for (AuditEvent event : events) {
				Date when = event.getEvent().getDateTime();
				if ((date.getLowerBoundAsInstant() != null && when.before(date.getLowerBoundAsInstant()))
						|| (date.getUpperBoundAsInstant() != null && when.after(date.getUpperBoundAsInstant()))) {
					continue;
				}
				if (patient == null || names(event, patient.getIdPart())) {
					found.add(event);
				}
			}
			return found;
		}

		private static boolean names(AuditEvent event, String patientId) {
			List<ResourceReferenceDt> refs = new ArrayList<ResourceReferenceDt>();
			event.getParticipant().forEach(p -> refs.add(p.getReference()));
			event.getObject().forEach(o -> refs.add(o.getReference()));
			for (ResourceReferenceDt ref : refs) {
				if (!ref.isEmpty() && patientId.equals(ref.getReference().getIdPart())
						&& (ref.getReference().getResourceType() == null
								|| "Patient".equals(ref.getReference().getResourceType()))) {
					return true;
				}
			}
			return false;
		}
	}
}
