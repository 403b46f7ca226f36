/*
 * Rewrites selected fields of HL7 v3 SOAP messages into privacy-preserving codes as they pass
 * through the handler chain. When the class is loaded, each child of the "encoder" resource
 * becomes a date or string attribute, and an XPath resolver is prepared with the hl7v3 namespace.
 * On each transaction, patient insert, update, delete and merge requests, and PDQ, PIX and XCPD
 * query responses, have their body passed through every attribute's encode at its XPath. The
 * rewritten body is then stored back. classLoaded must run before execute, because the attribute
 * list is null until then.
 */
package com.lanbelor.hl7.v3.handler.pprl;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xml.xpath.XMLNamespaceResolver;
import com.lanbelor.xml.xpath.XPathResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This Handler is responsible for updating the Content of the Request and
 * Response according to the rules of a PPRL Coding Service.
 */
public class PPRLEncoderHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance> {
	/**
	 * Actions whose request body is encoded. Any other request, and these actions' responses, pass
	 * through unchanged.
	 */
	private static final List<HL7V3Action> SUPPORTED_RQ_ACTIONS = Arrays.asList(HL7V3Action.PATIENT_INSERT,
			HL7V3Action.PATIENT_UPDATE, HL7V3Action.PATIENT_DELETE, HL7V3Action.PATIENT_MERGE);
	/**
	 * Actions whose response body is encoded, so patient data returned by queries leaves coded as
	 * well.
	 */
	private static final List<HL7V3Action> SUPPORTED_RSP_ACTIONS = Arrays.asList(HL7V3Action.PDQ_QUERY,
			HL7V3Action.PIX_QUERY, HL7V3Action.XCPD_QUERY);
	private XPathResolver xPathResolver;
	private List<EncodableAttribute> encodableAttributes = null;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		encodableAttributes = new ArrayList<>();
		SusiResource encoder = handler().filter().resource("encoder");

		// Only SusiResource children are read. A child with isDate true becomes a DateAttribute,
		// and any other child becomes an n-gram PlainStringAttribute.
		encoder.getChilds().stream().filter(SusiResource.class::isInstance).map(SusiResource.class::cast).forEach(x -> {
			EncodableAttribute attribute = null;

			try {
				if (x.getAttrValBool("isDate", false)) {
					attribute = new DateAttribute(x);
				} else {
					attribute = new PlainStringAttribute(x);

				}
			} catch (CodeSystemException e) {
				// A failure to read one child's settings aborts loading the whole handler, so
				// encoding never runs with only some attributes configured.
				throw new RuntimeException("An Error happened when loading the Encodable Attributes", e);
			}
			encodableAttributes.add(attribute);

		});

		// Initialize XPath namesspace resolver
		XMLNamespaceResolver namespaceResolver = new XMLNamespaceResolver();
		// Binds the prefix hl7v3 to the HL7 v3 namespace, so the configured XPaths must use that
		// prefix to match elements.
		namespaceResolver.put("hl7v3", "urn:hl7-org:v3");
		xPathResolver = new XPathResolver(namespaceResolver);
	}

	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		// Extract Root Element According to Phase and Support
		Element rootElement = null;
		if (trans.isRequestPhase()) {
			if (SUPPORTED_RQ_ACTIONS.contains(HL7V3Action.forSoapMessage(trans.data().soapRqMessage()))) {
				rootElement = trans.data().soapRqBodyRootElem();
			}
		} else {
			if (SUPPORTED_RSP_ACTIONS.contains(HL7V3Action.forSoapMessage(trans.data().soapRspMessage()))) {
				rootElement = trans.data().soapRspBodyRootElem();
			}
		}

		if (rootElement != null) {

			// Attributes apply in configuration order on the same element tree. An XPath that
			// overlaps an earlier one sees the content that was already encoded.
			for (EncodableAttribute attribute : encodableAttributes) {
				try {
					xPathResolver.updateContent(rootElement, attribute.getXpath(), attribute::encode);
				} catch (Exception e) {
					// Any failure, including the IllegalArgumentException thrown by an encoder, is
					// turned into an SException, which ends processing of this message.
					throw new SException(
							new SExceptionInfo(STLLevel.ERROR, "PPRL Coding Service Error", "PPRL-CS"),
							"Unable to encode the patient attibutes", this.handler().buildCfgHierarchyInfo(), e);

				}

			}
			// --Update body
			if (trans.isRequestPhase()) {
				trans.data().soapRqBodyRootElem(rootElement);
			} else {
				trans.data().createSetSoapRsp(rootElement, trans.stl());
			}
		}

		// Always continues the chain, including for unsupported actions that were left untouched.
		return HandlerTerminationCondition.CONTINUE;
	}

}
