/*
 * Stand-in data for the PDS servers (not part of this project): the patients the PDS SOAP and PDS FHIR
 * stand-ins hold, read from an R4 Bundle (JSON) of Patients. Patient id = NHS number.
 */
package standin.pds;

import ca.uhn.fhir.context.FhirContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Patient;

public class PdsPatients {

	static final FhirContext R4 = FhirContext.forR4();
	static final String NHS_SYSTEM = "https://fhir.nhs.uk/Id/nhs-number";

	private final List<Patient> patients = new ArrayList<>();

	public PdsPatients(List<Patient> patients) {
		this.patients.addAll(patients);
	}

	public static PdsPatients read(Path bundleJson) throws IOException {
		Bundle bundle = R4.newJsonParser().parseResource(Bundle.class, Files.readString(bundleJson, StandardCharsets.UTF_8));
		List<Patient> list = new ArrayList<>();
		bundle.getEntry().forEach(e -> list.add((Patient) e.getResource()));
		return new PdsPatients(list);
	}

	public List<Patient> all() {
		return patients;
	}

	public Optional<Patient> byNhs(String nhs) {
		return patients.stream().filter(p -> nhs != null && nhs.equals(nhs(p))).findFirst();
	}

	static String nhs(Patient p) {
		return p.getIdentifier().stream().filter(i -> NHS_SYSTEM.equals(i.getSystem())).map(i -> i.getValue()).findFirst().orElse(p.getIdElement().getIdPart());
	}

	/** Birth date as yyyyMMdd, or null. */
	static String dob(Patient p) {
		return p.getBirthDate() == null ? null : hl7Date(p.getBirthDate());
	}

	static String hl7Date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(TimeZone.getDefault());
		return f.format(d);
	}

	static HumanName name(Patient p) {
		return p.getName().isEmpty() ? new HumanName() : p.getNameFirstRep();
	}

	/** True when value is null or equals one of the candidates, ignoring case. */
	static boolean matches(String value, List<String> candidates) {
		return value == null || candidates.stream().anyMatch(c -> c != null && c.equalsIgnoreCase(value.trim()));
	}
}
