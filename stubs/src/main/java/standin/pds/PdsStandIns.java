/*
 * Starts the PDS stand-ins (not part of this project) on 127.0.0.1: the NHS token endpoint, the PDS FHIR
 * R4 API and the PDS SOAP service, all over the patients of one R4 Bundle file.
 * Arguments: patients.json [tokenPort fhirPort soapPort] (0 or none = free ports).
 */
package standin.pds;

import java.nio.file.Path;

public class PdsStandIns {

	public static void main(String[] args) throws Exception {
		PdsPatients patients = PdsPatients.read(Path.of(args[0]));
		int tokenPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		int fhirPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		int soapPort = args.length > 3 ? Integer.parseInt(args[3]) : 0;
		NhsTokenStandIn token = new NhsTokenStandIn(tokenPort);
		PdsFhirStandIn fhir = new PdsFhirStandIn(fhirPort, patients, token::isIssued);
		PdsSoapStandIn soap = new PdsSoapStandIn(soapPort, patients);
		token.start();
		fhir.start();
		soap.start();
		System.out.println("NHS token stand-in: " + token.url());
		System.out.println("PDS FHIR stand-in:  " + fhir.baseUrl());
		System.out.println("PDS SOAP stand-in:  " + soap.url());
	}
}
