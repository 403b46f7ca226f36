/*
 * Stand-in for the NHS PDS FHIR R4 API (a server, not part of this project): HAPI's RestfulServer in
 * Jetty on 127.0.0.1 with Patient read and search over the patients it holds. Requests need a bearer
 * token that the token stand-in issued.
 */
package standin.pds;

import ca.uhn.fhir.interceptor.api.Hook;
import ca.uhn.fhir.interceptor.api.Pointcut;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.RequiredParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.param.DateParam;
import ca.uhn.fhir.rest.param.ParamPrefixEnum;
import ca.uhn.fhir.rest.param.StringParam;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.StringType;

public class PdsFhirStandIn {

	private final Server server;
	private final ServerConnector connector;

	public PdsFhirStandIn(int port, PdsPatients patients, Predicate<String> tokenCheck) {
		server = new Server();
		connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);

		RestfulServer rs = new RestfulServer(PdsPatients.R4);
		rs.setResourceProviders(new PatientProvider(patients));
		rs.registerInterceptor(new Object() {
			@Hook(Pointcut.SERVER_INCOMING_REQUEST_PRE_HANDLED)
			public void checkToken(RequestDetails rd) {
				String auth = rd.getHeader("Authorization");
				if (auth == null || !auth.startsWith("Bearer ") || !tokenCheck.test(auth.substring(7))) {
					throw new AuthenticationException("Missing or unknown bearer token");
				}
			}
		});
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(new ServletHolder(rs), "/FHIR/R4/*");
		server.setHandler(ctx);
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + connector.getLocalPort() + "/FHIR/R4";
	}

	public static class PatientProvider implements IResourceProvider {

		private final PdsPatients patients;

		PatientProvider(PdsPatients patients) {
			this.patients = patients;
		}

		@Override
		public Class<? extends IBaseResource> getResourceType() {
			return Patient.class;
		}

		@Read
		public Patient read(@IdParam IdType id) {
			// Any id not held gives 404 here, even one that is not a valid NHS number, which the
			// PDS FHIR API answers with 400.
			return patients.byNhs(id.getIdPart()).orElseThrow(() -> new ResourceNotFoundException(id));
		}

		/** PDS asks for family and birthdate at least; strings match from the start, ignoring case. */
		@Search
		public List<Patient> search(@RequiredParam(name = Patient.SP_FAMILY) StringParam family,
				@RequiredParam(name = Patient.SP_BIRTHDATE) DateParam birthDate,
				@OptionalParam(name = Patient.SP_GIVEN) StringParam given,
				@OptionalParam(name = Patient.SP_GENDER) TokenParam gender,
				@OptionalParam(name = Patient.SP_ADDRESS_POSTALCODE) StringParam postcode) {
			// Names and postcodes match by case-insensitive prefix here ("Smi" finds "Smith"); PDS
			// matches them whole unless the search is fuzzy or uses a * wildcard.
			return patients.all().stream()
					.filter(p -> p.getName().stream().anyMatch(n -> startsWith(n.getFamily(), family)))
					.filter(p -> p.getBirthDate() != null && birthDate.getValue() != null && born(p, birthDate))
					.filter(p -> given == null || p.getName().stream().map(HumanName::getGiven).flatMap(List::stream)
							.map(StringType::getValue).anyMatch(g -> startsWith(g, given)))
					.filter(p -> gender == null || (p.getGender() != null && p.getGender().toCode().equalsIgnoreCase(gender.getValue())))
					.filter(p -> postcode == null || p.getAddress().stream().anyMatch(a -> startsWith(a.getPostalCode(), postcode)))
					.collect(Collectors.toList());
		}

		/** The birth date at the precision of the parameter (1955: that year) compared by its prefix (eq, ge, le). */
		private static boolean born(Patient p, DateParam date) {
			String value = date.getValueAsString();
			String born = p.getBirthDateElement().getValueAsString();
			int c = born.substring(0, Math.min(value.length(), born.length())).compareTo(value);
			// Only ge and le are honoured; gt, lt and any other prefix are taken as eq here,
			// unlike FHIR date search.
			switch (date.getPrefix() == null ? ParamPrefixEnum.EQUAL : date.getPrefix()) {
			case GREATERTHAN_OR_EQUALS: return c >= 0;
			case LESSTHAN_OR_EQUALS: return c <= 0;
			default: return c == 0;
			}
		}

		private static boolean startsWith(String value, StringParam param) {
			return value != null && (param.isExact() ? value.equals(param.getValue())
					: value.toLowerCase().startsWith(param.getValue().toLowerCase()));
		}
	}
}
