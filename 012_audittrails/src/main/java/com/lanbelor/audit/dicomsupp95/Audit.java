package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.transition.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditSourceTypeCodeList;
import com.lanbelor.audit.transition.AuditSourceTypeCodeType;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventIDType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.EventTypeCodeList;
import com.lanbelor.audit.transition.EventTypeCodeType;
import com.lanbelor.audit.transition.ParticipantObjectDescriptionList;
import com.lanbelor.audit.transition.ParticipantObjectDetailList;
import com.lanbelor.audit.transition.ParticipantObjectDetailType;
import com.lanbelor.audit.transition.ParticipantObjectIDTypeCodeType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.ParticipantObjectNameType;
import com.lanbelor.audit.transition.ParticipantObjectQueryType;
import com.lanbelor.audit.transition.PurposeOfUseList;
import com.lanbelor.audit.transition.PurposeOfUseType;
import com.lanbelor.audit.transition.RoleIdCodeList;
import com.lanbelor.audit.transition.RoleIdCodeType;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.w3c.dom.Element;

/**
 * Builds a DICOM Supplement 95 audit message: createAudit starts the message, the other create*
 * helpers make its parts, and getXML renders the message last started.
 */
public class Audit {

	/** Network access point type code for a machine name. */
	private static final int NAP_MACHINE_NAME = 1;

	/** Network access point type code for an IP address. */
	private static final int NAP_IP_ADDRESS = 2;

	private AuditMessageType auditMessage;

	/**
	 * Starts a new, empty audit message; getXML renders this one from now on.
	 */
	protected AuditMessageType createAudit() {
		auditMessage = new AuditMessageType();
		return auditMessage;
	}

	/**
	 * The audit message as the document element of its own Document.
	 */
	public Element getXML() {
		return auditMessage.getDOM();
	}

	/**
	 * Event identification with one event type code and, when pouCode is given, one purpose of
	 * use.
	 */
	protected EventIdentificationType createEvent(int outcome, String eventIdCode,
			String eventIdCodeSystemName, String actionCode, String eventIdOriginalText,
			String typeCode, String typeOriginalText, String typeCodeSystemName, DateTime when,
			String pouCode, String pouCodeSystem, String pouOriginalText) {
		EventTypeCodeList types = new EventTypeCodeList();
		if (typeCode != null) {
			types.add(new EventTypeCodeType(coded(typeCode, typeCodeSystemName, typeOriginalText)));
		}
		PurposeOfUseList purposes = new PurposeOfUseList();
		if (pouCode != null) {
			purposes.add(new PurposeOfUseType(coded(pouCode, pouCodeSystem, pouOriginalText)));
		}
		return new EventIdentificationType(
				new EventIDType(coded(eventIdCode, eventIdCodeSystemName, eventIdOriginalText)), types,
				actionCode, when, outcome, null, purposes);
	}

	/**
	 * An active participant; the network access point is typed as an IP address when
	 * accessPointIsIp is set, else as a machine name, and untyped when absent.
	 */
	protected ActiveParticipantType createActiveParticipant(List<CodedValueType> roleIdCodes,
			boolean accessPointIsIp, String networkAccessPointId, String alternativeUserId,
			Boolean userIsRequestor, String userId, String userName) {
		RoleIdCodeList roles = new RoleIdCodeList();
		if (roleIdCodes != null) {
			for (CodedValueType role : roleIdCodes) {
				roles.add(new RoleIdCodeType(role));
			}
		}
		int napType = 0;
		if (networkAccessPointId != null) {
			napType = accessPointIsIp ? NAP_IP_ADDRESS : NAP_MACHINE_NAME;
		}
		return new ActiveParticipantType(roles, userId, alternativeUserId, userName,
				Boolean.TRUE.equals(userIsRequestor), null, networkAccessPointId, napType);
	}

	protected AuditSourceIdentificationType createAuditSourceIdentification(String auditSourceId,
			String enterpriseSiteId, String sourceTypeCode) {
		AuditSourceTypeCodeList types = new AuditSourceTypeCodeList();
		if (sourceTypeCode != null) {
			types.add(new AuditSourceTypeCodeType(sourceTypeCode));
		}
		return new AuditSourceIdentificationType(enterpriseSiteId, auditSourceId, types);
	}

	/**
	 * A participant object; null codes become -1 (absent), details map type to Base64 value.
	 */
	protected ParticipantObjectIdentificationType createParticipantObjectIdentification(String id,
			Integer typeCode, Integer typeCodeRole, Integer dataLifeCycle, String sensitivity,
			CodedValueType idTypeCode, String queryBase64, Map<String, String> details, String name) {
		ParticipantObjectDetailList detailList = new ParticipantObjectDetailList();
		if (details != null) {
			for (Map.Entry<String, String> detail : details.entrySet()) {
				detailList.add(new ParticipantObjectDetailType(detail.getKey(), detail.getValue()));
			}
		}
		return new ParticipantObjectIdentificationType(
				idTypeCode == null ? null : new ParticipantObjectIDTypeCodeType(idTypeCode), id,
				typeCode == null ? -1 : typeCode, typeCodeRole == null ? -1 : typeCodeRole,
				dataLifeCycle == null ? -1 : dataLifeCycle, sensitivity,
				name == null ? null : new ParticipantObjectNameType(name),
				new ParticipantObjectDescriptionList(),
				queryBase64 == null ? null : new ParticipantObjectQueryType(queryBase64), detailList);
	}

	private static CodedValueType coded(String code, String codeSystemName, String originalText) {
		CodedValueType cv = new CodedValueType();
		cv.setCsd_code(code);
		cv.setCodeSystemName(codeSystemName);
		cv.setOriginalText(originalText);
		return cv;
	}
}
