/*
 * Stand-in for a RESTful ATNA audit repository and a clinical data repository (FHIR DSTU2 servers,
 * not part of this project): HAPI's RestfulServer in Jetty on 127.0.0.1, answering /metadata and
 * AuditEvent searches by date range and patient from the events it holds, and keeping Patients in
 * memory (create, read, update, delete).
 */
package com.lanbelor.stubs.audit;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.dstu2.composite.IdentifierDt;
import ca.uhn.fhir.model.dstu2.composite.ResourceReferenceDt;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent;
import ca.uhn.fhir.model.dstu2.resource.OperationOutcome;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.IdentifierUseEnum;
import ca.uhn.fhir.model.dstu2.valueset.IssueSeverityEnum;
import ca.uhn.fhir.model.dstu2.valueset.IssueTypeEnum;
import ca.uhn.fhir.model.primitive.IdDt;
import ca.uhn.fhir.rest.annotation.Create;
import ca.uhn.fhir.rest.annotation.Delete;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.RequiredParam;
import ca.uhn.fhir.rest.annotation.ResourceParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.annotation.Update;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.PreferReturnEnum;
import ca.uhn.fhir.rest.param.DateRangeParam;
import ca.uhn.fhir.rest.param.ReferenceParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class FhirAuditServer implements Closeable {

	private final List<AuditEvent> events = new CopyOnWriteArrayList<AuditEvent>();

	private final Server jetty;

	/** Starts the server on 127.0.0.1:port (0 for any free port), base path /fhir. */
	public FhirAuditServer(int port) throws Exception {
		RestfulServer fhir = new RestfulServer(FhirContext.forDstu2());
		fhir.setResourceProviders(new AuditEventProvider(events), new PatientProvider());
		// create, update and delete answer with an OperationOutcome
		fhir.setDefaultPreferReturn(PreferReturnEnum.OPERATION_OUTCOME);
		jetty = new Server(new InetSocketAddress("127.0.0.1", port));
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

	/** Runs the server on the port of the argument until the process is stopped. */
	public static void main(String[] args) throws Exception {
		System.out.println("FHIR audit repository and CDR at " + new FhirAuditServer(Integer.parseInt(args[0])).getBaseUrl());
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

	/**
	 * Patients in memory, keyed like a CDR that its feeders update by patient identifier: a created
	 * Patient's id is base64url of "value&root" of its usual identifier (system urn:oid:root), else the
	 * next number; an update of an unknown id creates it.
	 */
	public static class PatientProvider implements IResourceProvider {

		private final Map<String, Patient> patients = new ConcurrentHashMap<String, Patient>();
		private final AtomicInteger ids = new AtomicInteger();

		@Override
		public Class<Patient> getResourceType() {
			return Patient.class;
		}

		@Create
		public MethodOutcome create(@ResourceParam Patient patient) {
			for (IdentifierDt id : patient.getIdentifier()) {
				if (IdentifierUseEnum.USUAL.getCode().equals(id.getUse()) && id.getSystem() != null && id.getSystem().startsWith("urn:oid:")) {
					String key = id.getValue() + "&" + id.getSystem().substring("urn:oid:".length());
					return store(Base64.getUrlEncoder().withoutPadding().encodeToString(key.getBytes(StandardCharsets.UTF_8)), patient);
				}
			}
			return store(String.valueOf(ids.incrementAndGet()), patient);
		}

		@Update
		public MethodOutcome update(@IdParam IdDt id, @ResourceParam Patient patient) {
			return store(id.getIdPart(), patient);
		}

		@Read
		public Patient read(@IdParam IdDt id) {
			Patient patient = patients.get(id.getIdPart());
			if (patient == null) {
				throw new ResourceNotFoundException(id);
			}
			return patient;
		}

		@Delete
		public MethodOutcome delete(@IdParam IdDt id) {
			if (patients.remove(id.getIdPart()) == null) {
				throw new ResourceNotFoundException(id);
			}
			return new MethodOutcome(id, outcome("Patient/" + id.getIdPart() + " deleted"));
		}

		private MethodOutcome store(String id, Patient patient) {
			patient.setId(new IdDt("Patient", id));
			boolean created = patients.put(id, patient) == null;
			return new MethodOutcome(patient.getId(), outcome("Patient/" + id + (created ? " created" : " updated")), created);
		}

		private static OperationOutcome outcome(String text) {
			OperationOutcome outcome = new OperationOutcome();
			outcome.addIssue().setSeverity(IssueSeverityEnum.INFORMATION).setCode(IssueTypeEnum.INFORMATIONAL_NOTE).setDiagnostics(text);
			return outcome;
		}
	}
}
