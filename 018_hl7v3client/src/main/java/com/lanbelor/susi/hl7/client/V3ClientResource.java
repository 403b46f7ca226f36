/*
 * Stand-in for the maker's service framework ("susi"): an HL7 v3 client resource from the
 * configuration. It lives in the client library's module because the framework stand-in (stubs)
 * cannot see the clients. Attributes: display (name in the logs, default the key), attachAssertion
 * (true: the caller's SAML assertions go with the requests); children: the endpoint WSE and the
 * IIResources sendingDevice, senderOrganization, receiverDevice and receiverOrganization.
 */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPHeader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class V3ClientResource<T extends V3Client<?, ?>> extends SusiResourceImpl {
	private static final long serialVersionUID = 1L;

	static {
		COBClassModel.instance().addClassDef("PdqV3ClientResource", PdqV3ClientResource.class, "PDQ supplier client (WSE child, sender/receiver IIResources)");
		COBClassModel.instance().addClassDef("PixV3ClientResource", PixV3ClientResource.class, "PIX manager client (WSE child, sender/receiver IIResources)");
	}

	/** Registers the elements PdqV3ClientResource and PixV3ClientResource in the class model. */
	public static void init() {
	}

	protected abstract T newConsumer();

	public String getDisplay() {
		return getAttrVal("display", getKey());
	}

	public boolean attachAssertion() {
		return getAttrValBool("attachAssertion", false);
	}

	public WSE wse() {
		for (CodeObject c : getChilds()) {
			if (c instanceof WSE) {
				return (WSE) c;
			}
		}
		return null;
	}

	public IIResource sendingDevice() {
		return filter().resource("sendingDevice");
	}

	public IIResource senderOrganization() {
		return filter().resource("senderOrganization");
	}

	public IIResource receiverDevice() {
		return filter().resource("receiverDevice");
	}

	public IIResource receiverOrganization() {
		return filter().resource("receiverOrganization");
	}

	/** A consumer logging to stl and sending the assertions (may be null). */
	public T createConsumer(STL stl, Element[] assertions) throws SException {
		T consumer = newConsumer();
		if (wse() == null) {
			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, "no WSE configured", buildCfgHierarchyInfo());
		}
		consumer.setEndpoint(wse());
		consumer.setAssertion(assertions);
		Hl7IIUtil ii = new Hl7IIUtil();
		consumer.setSender(ii.toII(sendingDevice()), ii.toII(senderOrganization()));
		consumer.setReceiver(ii.toII(receiverDevice()), ii.toII(receiverOrganization()));
		consumer.getSoapLoggingHandler().setLogger(stl);
		consumer.getSoapLoggingHandler().setLoggingContext(getDisplay());
		return consumer;
	}

	/** A consumer for the transaction: with attachAssertion, the SAML assertions of its SOAP request go along. */
	public T createConsumer(SusiTransactionInstance trans) throws SException {
		return createConsumer(trans.stl(), attachAssertion() ? assertions(trans) : null);
	}

	public T createConsumer(STL stl, Element[] assertions, Class<T> clazz) throws SException {
		return clazz.cast(createConsumer(stl, assertions));
	}

	public T createConsumer(SusiTransactionInstance trans, Class<T> clazz) throws SException {
		return clazz.cast(createConsumer(trans));
	}

	private static Element[] assertions(SusiTransactionInstance trans) throws SException {
		if (!(trans.data() instanceof SusiSoapTransactionData)) {
			return null;
		}
		List<Element> ret = new ArrayList<>();
		try {
			SOAPHeader header = ((SusiSoapTransactionData) trans.data()).soapRqMessage().getSOAPHeader();
			NodeList l = header == null ? null : header.getElementsByTagNameNS(V3Client.WSSE_NS, "Security");
			if (l != null && l.getLength() > 0) {
				NodeList a = ((Element) l.item(0)).getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
				for (int i = 0; i < a.getLength(); i++) {
					ret.add((Element) a.item(i));
				}
			}
		} catch (Exception e) {
			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, "unable to read the SAML assertions: " + e, trans.service().buildCfgHierarchyInfo(), e);
		}
		return ret.toArray(new Element[0]);
	}
}
