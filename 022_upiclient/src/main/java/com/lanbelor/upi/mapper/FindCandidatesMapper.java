/*
 * Builds an eCH-0214 Request from an HL7 PDQ query in three stages. It gathers search traits from
 * the query's parameter list into a SearchedPerson, wraps them in SearchPerson and Content with
 * settings from the configuration, then adds a Header with a fresh message id and the current
 * time. It throws IllegalArgumentException when the parameter list is missing or yields no trait.
 */
package com.lanbelor.upi.mapper;

import ch.ech.xmlns.ech_0214._1.Request;

import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectBirthTime;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.UUID;

import javax.xml.bind.JAXBElement;

/**
 * Maps a PDQ query (PRPA_IN201305UV02) to an eCH-0214 SPID search: the id in the VN (AHV number)
 * domain, family and given name, administrative gender (M/F as eCH-0044 sex 1/2) and birth date.
 */
public class FindCandidatesMapper {

	public static Request convert(PRPAIN201305UV02 query, UPIMapperConfiguration configuration) {
		// controlActProcess and queryByParameter are null-checked before the element is unwrapped
		// with getValue.
		PRPAMT201306UV02ParameterList params = query.getControlActProcess() == null || query.getControlActProcess().getQueryByParameter() == null
				? null
				: query.getControlActProcess().getQueryByParameter().getValue().getParameterList();
		if (params == null)
			throw new IllegalArgumentException("the PDQ query has no parameterList");

		Request.SearchedPerson person = new Request.SearchedPerson();
		// Set when any trait is found; a query yielding none is refused below rather than sent as
		// an empty search.
		boolean any = false;
		for (PRPAMT201306UV02LivingSubjectId id : params.getLivingSubjectId()) {
			for (II ii : id.getValue()) {
				// Only identifiers whose root equals the configured VN domain count; if several
				// match, the last one read wins.
				if (configuration.getVnDomain().equals(ii.getRoot()) && ii.getExtension() != null) {
					person.setVn(ii.getExtension());
					any = true;
				}
			}
		}
		for (PRPAMT201306UV02LivingSubjectName name : params.getLivingSubjectName()) {
			for (EN en : name.getValue()) {
				for (Serializable part : en.getContent()) {
					// Name content is mixed: text nodes are plain strings, not JAXBElement, and
					// map to null so they are skipped.
					Object v = part instanceof JAXBElement ? ((JAXBElement<?>) part).getValue() : null;
					if (v instanceof EnFamily) {
						// Each family or given part overwrites the previous one, so with two given
						// names only the last is searched.
						person.setOfficialName(((EnFamily) v).getValue());
						any = true;
					} else if (v instanceof EnGiven) {
						person.setFirstName(((EnGiven) v).getValue());
						any = true;
					}
				}
			}
		}
		for (PRPAMT201306UV02LivingSubjectAdministrativeGender gender : params.getLivingSubjectAdministrativeGender()) {
			for (CE ce : gender.getValue()) {
				// Only M and F map, to eCH-0044 sex 1 and 2; any other code adds nothing.
				String sex = "M".equals(ce.getCode()) ? "1" : "F".equals(ce.getCode()) ? "2" : null;
				if (sex != null) {
					person.setSex(sex);
					any = true;
				}
			}
		}
		for (PRPAMT201306UV02LivingSubjectBirthTime birthTime : params.getLivingSubjectBirthTime()) {
			for (IVLTS ts : birthTime.getValue()) {
				String v = ts.getValue();
				// Only the first eight characters are used: a value shaped yyyyMMddhhmm becomes
				// yyyy-MM-dd, and a shorter value, such as a bare four-digit year, is skipped.
				if (v != null && v.length() >= 8) {
					person.setDateOfBirth(v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6, 8));
					any = true;
				}
			}
		}
		if (!any)
			throw new IllegalArgumentException("the PDQ query has no VN, name, gender or birth date to search the UPI by");

		Request.SearchPerson search = new Request.SearchPerson();
		search.setAlgorithm(configuration.getQueryAlgorithm());
		search.setDetailLevelOfResponse(configuration.getQueryDetailLevelOfResponse());
		search.setSearchedPerson(person);
		Request.Content content = new Request.Content();
		content.setSPIDCategory(configuration.getSpidCategory());
		content.setResponseLanguage(configuration.getResponseLanguage());
		content.setSearchPerson(search);

		Request.Header header = new Request.Header();
		header.setSenderId(configuration.getSenderId());
		header.setRecipientId(configuration.getRecipientId());
		// A new random message id for each request.
		header.setMessageId(UUID.randomUUID().toString());
		header.setMessageType("0214");
		header.setSendingApplication(new Request.SendingApplication(configuration.getManufacturer(), configuration.getProductName(), configuration.getProductVersion()));
		// OffsetDateTime.toString gives an ISO-8601 local date-time followed by its offset.
		header.setMessageDate(OffsetDateTime.now().toString());
		header.setAction("1");
		header.setTestDeliveryFlag(configuration.isTestDeliveryFlag());

		Request request = new Request();
		request.setMinorVersion(configuration.getMinorVersion());
		request.setHeader(header);
		request.setContent(content);
		return request;
	}
}
