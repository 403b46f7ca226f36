/*
 * Converts PDS response messages (getPatientDetails, getNHSNumber and verifyNHSNumber) into FHIR
 * Patient resources. Each public method starts a new PatientCreator and then calls private
 * builders that each add one part of the patient. Only the patient-details path adds name, gender,
 * birth and death dates, telecoms, addresses and a GP reference. The other two paths give only the
 * identifier, the resource id and the profile meta. Date parse errors are logged to the STL log
 * passed in, not thrown to the caller.
 */
package com.lanbelor.uk.pds.fhir.r4.resources;

import com.lanbelor.fhir.creator.r4.PatientCreator;
import com.lanbelor.fhir.creator.r4.datatype.ReferenceCreator;
import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.generalpurpose.utils.hl7.datetime.CommonTS;
import com.lanbelor.generalpurpose.utils.hl7.datetime.DataTypeException;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.uk.pds.constants.Constants;
import com.lanbelor.uk.pds.holders.PdsAddressHolder;
import com.lanbelor.uk.pds.holders.PdsEntityNameHolder;
import com.lanbelor.uk.pds.holders.PdsTelecomHolder;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.Enumerations;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.Patient;

import pds.interactions.getNHSNumberResponse.COMTMT000014GB01GetNHSNumberResponseV10;
import pds.interactions.getNHSNumberResponse.COMTMT000014GB01Patient;
import pds.interactions.getNHSNumberResponse.COMTMT000014GB01Subject;
import pds.interactions.getPatientDetailsResponse.ADNHSAddressType2;
import pds.interactions.getPatientDetailsResponse.COMTMT000016GB01GetPatientDetailsResponseV10;
import pds.interactions.getPatientDetailsResponse.COMTMT000016GB01Patient;
import pds.interactions.getPatientDetailsResponse.COMTMT000016GB01Person;
import pds.interactions.getPatientDetailsResponse.COMTMT000016GB01Subject;
import pds.interactions.getPatientDetailsResponse.PNNHSPersonNameType2;
import pds.interactions.getPatientDetailsResponse.TEL;
import pds.interactions.getPatientDetailsResponse.TSNHSTimestampType1;
import pds.interactions.verifyNhsNumberRespose.COMTMT000013GB01VerifyNHSNumberResponseV10;

/**
 * Per-call state lives in fields. nhsNumber, set by buildVerifiedNhsId, is later read by
 * buildResourceId and buildAddress, so one instance should not build two patients at once.
 */
public class FhirPatientResource
{
  /**
   * The creator for the resource being built; it is replaced at the start of each public method,
   * which discards any earlier result.
   */
  private PatientCreator patient;
  private String nhsNumber;

  /**
   * The build order matters: buildVerifiedNhsId must run before buildResourceId and buildAddress,
   * which both read nhsNumber. A null organisation simply leaves out the general practitioner
   * reference.
   */
  public Patient createPatientResourceFromGetPatientDetails(JAXBElement<COMTMT000016GB01GetPatientDetailsResponseV10> getPatientDetailsResponse, Organization organisation, STL stl)
  {
    patient = new PatientCreator();

    JAXBElement<COMTMT000016GB01Subject> subject = getPatientDetailsResponse.getValue().getSubject();
    COMTMT000016GB01Patient pat = subject.getValue().getPatient();

    buildVerifiedNhsId(pat);
    buildResourceId();
    buildMeta();
    buildHumanName(pat.getName());
    buildGender(pat.getPatientPerson());
    // The birth and death date builders catch their own parse errors, log them and record an STL
    // exception. A bad date therefore leaves that field unset, but the build goes on.
    buildBirthdate(pat.getPatientPerson(), stl);
    buildDeathDate(pat.getPatientPerson(), stl);
    // Telecom parse errors leave buildTelecom and are only logged here. Contact points added
    // before the failing entry stay on the resource, and later entries are dropped.
    try
    {
      buildTelecom(pat, stl);
    }
    catch(DataTypeException e)
    {
      stl.error("DataTypeException for 'buildTelecom'. Date values must be invalid - " + e.getMessage());
    }

    buildAddress(pat);
    // The reference points at the organisation resource given, for example one built from the same
    // response by FhirOrganisationResource.
    if(organisation != null)
    {
      ((Patient)patient.getResource()).addGeneralPractitioner(ReferenceCreator.createReference(organisation));
    }
    return (Patient) patient.getResource();
  }

  /**
   * Reads the first patient id from the subject. The stl log is not used on this path.
   */
  public Patient createPatientResourceFromGetNhsNumber(JAXBElement<COMTMT000014GB01GetNHSNumberResponseV10> getNhsNumberResponse, STL stl)
  {
    patient = new PatientCreator();

    JAXBElement<COMTMT000014GB01Subject> subject = getNhsNumberResponse.getValue().getSubject();
    COMTMT000014GB01Patient pat = subject.getValue().getPatient();

    buildVerifiedNhsId(pat);
    buildResourceId();
    buildMeta();

    return (Patient) patient.getResource();
  }

  /**
   * The NHS number is read from the patient id in the valid identifier of the response component.
   * The stl log is not used here.
   */
  public Patient createPatientResourceFromVerifyNhs(JAXBElement<COMTMT000013GB01VerifyNHSNumberResponseV10> verifyNhsNumberResponse, STL stl)
  {
    patient = new PatientCreator();
    // Passes the bare extension string, so buildVerifiedNhsId takes its String branch.
    buildVerifiedNhsId(verifyNhsNumberResponse.getValue().getComponent().getValue().getValidIdentifier().getSubject().getPatient().getId().getExtension());
    buildResourceId();
    buildMeta();

    return (Patient) patient.getResource();
  }

  private void buildMeta()
  {
    patient.addMeta(Constants.CARE_CONNECT.SD_PATIENT.getValue());
  }

  private void buildResourceId()
  {

    // The id is encoded from an instance identifier that pairs nhsNumber with a fixed root. It
    // therefore depends on buildVerifiedNhsId having run first.
    II ii = new II();
    ii.setExtension(nhsNumber);
    ii.setRoot("2.16.840.1.113883.2.1.4.1");

    patient.setResourceId(FhirUtils.encodeResourceId(ii));
  }

  private void buildHumanName(PNNHSPersonNameType2 name)
  {
    PdsEntityNameHolder pdsEntityNameHolder = new PdsEntityNameHolder(name);
    // Only the family name, given names, the first prefix and usual use are mapped. An empty
    // prefix list gives a null prefix.
    patient.addPatientName(pdsEntityNameHolder.getFamily(), pdsEntityNameHolder.getGiven().stream().toArray(String[]::new), null, null, pdsEntityNameHolder.getPrefix().stream().findFirst().orElse(null), null, null, null, HumanName.NameUse.USUAL);
  }

  private void buildGender(JAXBElement<COMTMT000016GB01Person> person)
  {
    // Code "1" maps to male, "2" to female and "9" to other; any other code keeps the unknown
    // default.
    Enumerations.AdministrativeGender gender = Enumerations.AdministrativeGender.UNKNOWN;
    if(person.getValue().getAdministrativeGenderCode().getCode().equals("1"))
    {
      gender = Enumerations.AdministrativeGender.MALE;
    }
    else if(person.getValue().getAdministrativeGenderCode().getCode().equals("2"))
    {
      gender = Enumerations.AdministrativeGender.FEMALE;
    }
    else if(person.getValue().getAdministrativeGenderCode().getCode().equals("9"))
    {
      gender = Enumerations.AdministrativeGender.OTHER;
    }
    patient.setPatientGender(gender);
  }

  private void buildBirthdate(JAXBElement<COMTMT000016GB01Person> person, STL stl)
  {
    // An absent birth time leaves the birth date unset. CommonTS turns the HL7 timestamp text into
    // a date.
    if(person.getValue().getBirthTime() != null)
    {
      try
      {
        patient.setPatientBirthDate(CommonTS.fromHl7TSFormat(person.getValue().getBirthTime().getValue()));
      }
      catch(DataTypeException e)
      {
        stl.error(e.getMessage());
        stl.addException(STLLevel.ERROR, new STLException(e));
      }
    }
  }

  private void buildDeathDate(JAXBElement<COMTMT000016GB01Person> person, STL stl)
  {
    // An absent deceased time leaves the patient with no death date.
    if(person.getValue().getDeceasedTime() != null)
    {
      TSNHSTimestampType1 deceasedTime = person.getValue().getDeceasedTime();
      try
      {
        patient.setPatientDeathDate(CommonTS.fromHl7TSFormat(deceasedTime.getValue()));
      }
      catch(DataTypeException e)
      {
        stl.error(e.getMessage());
        stl.addException(STLLevel.ERROR, new STLException(e));
      }
    }
  }

  private void buildTelecom(COMTMT000016GB01Patient pat, STL stl) throws DataTypeException
  {
    // Each TEL entry adds at most one contact point. The holder is checked in order for home
    // phone, mobile phone, home email, business phone and business email, and the first non-null
    // value is used. An entry that matches none of these is skipped.
    List<TEL> telecomList = pat.getTelecom();

    for(int i = 0; i < telecomList.size(); i++)
    {
      PdsTelecomHolder pdsTelecomHolder = new PdsTelecomHolder(telecomList.get(i));

      if(pdsTelecomHolder.getHomePhone() != null)
      {
        // The holder's useable low and high times become the start and end of the contact point,
        // or null when absent. A parse error here throws DataTypeException to the caller.
        patient.addPatientTelecom(pdsTelecomHolder.getHomePhone(),
            ContactPoint.ContactPointSystem.PHONE,
            ContactPoint.ContactPointUse.HOME,
            pdsTelecomHolder.hasLow() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableLow()) : null,
            pdsTelecomHolder.hasHigh() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableHigh()) : null
        );
      }
      else if(pdsTelecomHolder.getMobilePhone() != null)
      {
        patient.addPatientTelecom(pdsTelecomHolder.getMobilePhone(),
            ContactPoint.ContactPointSystem.PHONE,
            ContactPoint.ContactPointUse.MOBILE,
            pdsTelecomHolder.hasLow() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableLow()) : null,
            pdsTelecomHolder.hasHigh() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableHigh()) : null
        );
      }
      else if(pdsTelecomHolder.getHomeEmail() != null)
      {
        patient.addPatientTelecom(pdsTelecomHolder.getHomeEmail(),
            ContactPoint.ContactPointSystem.EMAIL,
            ContactPoint.ContactPointUse.HOME,
            pdsTelecomHolder.hasLow() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableLow()) : null,
            pdsTelecomHolder.hasHigh() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableHigh()) : null
        );
      }
      else if(pdsTelecomHolder.getBusinessPhone() != null)
      {
        patient.addPatientTelecom(pdsTelecomHolder.getBusinessPhone(),
            ContactPoint.ContactPointSystem.PHONE,
            ContactPoint.ContactPointUse.WORK,
            pdsTelecomHolder.hasLow() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableLow()) : null,
            pdsTelecomHolder.hasHigh() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableHigh()) : null
        );
      }
      else if(pdsTelecomHolder.getBusinessEmail() != null)
      {
        patient.addPatientTelecom(pdsTelecomHolder.getBusinessEmail(),
            ContactPoint.ContactPointSystem.EMAIL,
            ContactPoint.ContactPointUse.WORK,
            pdsTelecomHolder.hasLow() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableLow()) : null,
            pdsTelecomHolder.hasHigh() ? CommonTS.fromHl7TSFormat(pdsTelecomHolder.getUseableHigh()) : null
        );
      }
    }

  }

  private void buildAddress(COMTMT000016GB01Patient pat)
  {
    List<ADNHSAddressType2> addrList = pat.getAddr();

    for(int i = 0; i < addrList.size(); i++)
    {
      PdsAddressHolder pdsAddressHolder = new PdsAddressHolder(addrList.get(i));
      // Addresses whose use code matches no case below keep the NULL use.
      Address.AddressUse use = Address.AddressUse.NULL;

      // The code is upper-cased before matching, so "hp" and "HP" both give home, as does "H";
      // "TMP" gives temp, "WP" work and "OLD" old.
      switch(pdsAddressHolder.getAddressUse().toUpperCase())
      {
        case "H":
        case "HP":
          use = Address.AddressUse.HOME;
          break;
        case "TMP":
          use = Address.AddressUse.TEMP;
          break;
        case "WP":
          use = Address.AddressUse.WORK;
          break;
        case "OLD":
          use = Address.AddressUse.OLD;
          break;
        default:
          use = Address.AddressUse.NULL;
      }

      // As for the organisation, only the street lines and the postcode are mapped; the other
      // address parts are null.
      patient.addPatientAddress(pdsAddressHolder.getStreetAddressLine().stream().toArray(String[]::new),
          null,
          null,
          pdsAddressHolder.getPostalCode(),
          null,
          use
      );
    }

    //TEST FOR 2nd HOME ADDRESS
    if(nhsNumber.equals("9449306621"))
    {
      addSecondHomeAddress_Test();
    }

  }

  private void buildVerifiedNhsId(Object nhs)
  {
    // Accepts a bare string or either patient message type. Any other object leaves nhsNumber
    // unchanged: the value from an earlier call, or null on a fresh instance.
    if(nhs instanceof String)
    {
      nhsNumber = (String) nhs;
    }
    else if(nhs instanceof COMTMT000014GB01Patient)
    {
      COMTMT000014GB01Patient pat = (COMTMT000014GB01Patient) nhs;
      // Only the first id in the list is used. An empty list throws IndexOutOfBoundsException.
      nhsNumber = pat.getId().get(0).getExtension();
    }
    else if(nhs instanceof COMTMT000016GB01Patient)
    {
      COMTMT000016GB01Patient pat = (COMTMT000016GB01Patient) nhs;
      nhsNumber = pat.getId().get(0).getExtension();
    }

    // The identifier always carries the verification-status extension with the fixed code "01" and
    // its display text, whichever message it came from.
    patient.addPatientIdentifierWithExtension(Constants.FHIR_NHS.NHS.getValue(),
        nhsNumber,
        Identifier.IdentifierUse.USUAL,
        Constants.CARE_CONNECT.SD_NHSVERIFICATIONSTATUS.getValue(),
        "01",
        Constants.CARE_CONNECT.CS_NHSVERIFICATIONSTATUS.getValue(),
        "Number present and verified");
  }

  private void addSecondHomeAddress_Test()
  {
    patient.addPatientAddress(new String[]
        {
            "Some Street", "Some City", "Some County"}, null, null, "POS 7AL", null, Address.AddressUse.HOME
    );
  }

}
