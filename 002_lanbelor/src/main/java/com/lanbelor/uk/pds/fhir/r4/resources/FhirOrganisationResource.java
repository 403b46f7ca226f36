/*
 * Maps the GP practice of a PDS getPatientDetails person into a FHIR Organization. The public
 * method walks the nested JAXB elements and checks each level for null or nil. Private builders
 * each add one part (address, name, id with identifier, profile meta) to the OrganizationCreator
 * held in a field. That creator is replaced at the start of every call. When there is no person or
 * no practice, the empty resource of the fresh creator is returned.
 */
package com.lanbelor.uk.pds.fhir.r4.resources;

import com.lanbelor.fhir.creator.r4.OrganizationCreator;
import com.lanbelor.fhir.creator.r4.datatype.AddressCreator;
import com.lanbelor.fhir.creator.r4.datatype.IdentifierCreator;
import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.uk.pds.constants.Constants;
import com.lanbelor.uk.pds.holders.PdsAddressHolder;

import javax.xml.bind.JAXBElement;

import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Organization;

import pds.interactions.getPatientDetailsResponse.ADNHSAddressType2;
import pds.interactions.getPatientDetailsResponse.COMTMT000016GB01GPPractice;
import pds.interactions.getPatientDetailsResponse.COMTMT000016GB01Organization;
import pds.interactions.getPatientDetailsResponse.COMTMT000016GB01Person;
import pds.interactions.getPatientDetailsResponse.IINHSIdentifierType3;

public class FhirOrganisationResource
{
  /**
   * The builders share this field, so one instance should not build two organisations at the same
   * time.
   */
  private OrganizationCreator organization;

  public Organization createOrganisationResourceFromGetPatientDetails(JAXBElement<COMTMT000016GB01Person> person, STL stl)
  {
    organization = new OrganizationCreator();

    if(person != null && !person.isNil())
    {

      if(person.getValue().getGPPractice() != null && !person.getValue().getGPPractice().isNil())
      {
        COMTMT000016GB01GPPractice practice = person.getValue().getGPPractice().getValue();

        // The address is taken from the practice itself, so it is kept even when the location
        // organisation below is missing.
        if(practice.getAddr() != null)
        {
          buildAddress(practice.getAddr());
        }
        //The gp practice object can be present while its children are not
        if(practice.getLocationOrganization() != null && !practice.getLocationOrganization().isNil() && practice.getLocationOrganization().getValue().getId() != null && practice.getLocationOrganization().getValue().getId().getExtension() != null)
        {
          COMTMT000016GB01Organization location = practice.getLocationOrganization().getValue();
          if(location != null)
          {
            // Only the first content item of the name is used, turned into text with toString.
            if(location.getName() != null && location.getName().getContent() != null && location.getName().getContent().get(0) != null && location.getName().getContent().get(0).toString() != null)
            {
              buildName(location.getName().getContent().get(0).toString());
            }
            if(location.getId() != null && location.getId().getExtension() != null)
            {
              // The resource id is the Base64-encoded id extension, and the same extension is also
              // added as an ODS identifier, so both carry the same code.
              organization.setResourceId(FhirUtils.base64EncodeId(location.getId().getExtension()));
              buildIdentifier(location.getId());
            }
          }
        }
        // Profile meta is added whenever a practice is present, even if it gave no address, name
        // or id.
        buildMeta();
      }

    }
    return (Organization) organization.getResource();
  }

  private void buildMeta()
  {
    organization.addMeta(Constants.CARE_CONNECT.SD_ORG.getValue());
  }

  private void buildName(String locationName)
  {
    organization.setName(locationName);
  }

  private void buildAddress(ADNHSAddressType2 adnhsAddressType2)
  {
    PdsAddressHolder pdsAddressHolder = new PdsAddressHolder(adnhsAddressType2);
    // Only the street lines and the postcode are mapped; the other address parts and the address
    // use are passed as null.
    organization.addAddress(AddressCreator.createAddress(pdsAddressHolder.getStreetAddressLine().stream().toArray(String[]::new), null, null, pdsAddressHolder.getPostalCode(), null, null));
  }

  private void buildIdentifier(IINHSIdentifierType3 iinhsIdentifierType3)
  {
    // The identifier uses the ODS system from Constants and is marked as usual.
    organization.addIdentifier(IdentifierCreator.createIdentifier(Constants.FHIR_NHS.ODS.getValue(), iinhsIdentifierType3.getExtension(), Identifier.IdentifierUse.USUAL));
  }

}
