/*
 * Builds one FHIR OperationOutcome issue from a severity, an issue type, an optional detail code
 * with its system, and diagnostic text.
 */
package com.lanbelor.uk.pds.fhir.r4.resources;

import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.OperationOutcome;

public class FhirOperationOutcomeResource
{

  public static OperationOutcome.OperationOutcomeIssueComponent getIssue(OperationOutcome.IssueSeverity severity, OperationOutcome.IssueType issueType, String code, String system, String diagnostic)
  {
    OperationOutcome.OperationOutcomeIssueComponent ret = null;
    // When both code and diagnostic are null, no issue is made and null is returned, so callers
    // must handle a null result.
    if(code != null || diagnostic != null)
    {
      ret = new OperationOutcome.OperationOutcomeIssueComponent();
      ret.setSeverity(severity);
      ret.setDiagnostics(diagnostic);
      ret.setCode(issueType);
      // Details are added only when a code is given; system may still be null, which leaves the
      // coding with a code but no system.
      if(code != null)
      {
        CodeableConcept codeableConcept = new CodeableConcept();
        codeableConcept
            .addCoding()
            .setCode(code)
            .setSystem(system);
        ret.setDetails(codeableConcept);
      }
    }
    return ret;
  }

}
