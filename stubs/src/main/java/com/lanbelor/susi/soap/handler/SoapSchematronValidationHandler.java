/*
 * Stand-in for the maker's service framework ("susi"): runs the Schematron of attribute
 * schematronFile (with the ph-schematron pure engine) over the request body and hands the failed
 * asserts to process().
 */
package com.lanbelor.susi.soap.handler;

import com.helger.commons.state.EContinue;
import com.helger.schematron.pure.SchematronResourcePure;
import com.helger.schematron.pure.bound.IPSBoundSchema;
import com.helger.schematron.pure.model.PSAssertReport;
import com.helger.schematron.pure.validation.IPSValidationHandler;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.xml.validation.schematron.svrl.FailedAssert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class SoapSchematronValidationHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance> {
	private IPSBoundSchema schema;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		String file = handler().getAttrVal("schematronFile");
		if (file == null || !new File(file).isFile()) {
			throw new CodeSystemException("schematronFile '" + file + "' not found in " + handler().buildCfgHierarchyInfo());
		}
		SchematronResourcePure sch = SchematronResourcePure.fromFile(file);
		if (!sch.isValidSchematron()) {
			throw new CodeSystemException("invalid Schematron " + file + " in " + handler().buildCfgHierarchyInfo());
		}
		schema = sch.getOrCreateBoundSchema();
	}

	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		List<FailedAssert> failed = new ArrayList<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			doc.appendChild(doc.importNode(trans.data().soapRqBodyRootElem(), true));
			schema.validate(doc, null, new IPSValidationHandler() {
				@Override
				public EContinue onFailedAssert(PSAssertReport ar, String test, Node node, int index, Object ctx) {
					failed.add(new FailedAssert(ar.getLinkable() == null ? null : ar.getLinkable().getRole(), ar.getFlag(), path(node),
							String.join(" ", ar.getAllTexts()).trim()));
					return EContinue.CONTINUE;
				}
			});
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.UnableToProcessSoapRq, "Schematron validation failed: " + e, handler().buildCfgHierarchyInfo(), e);
		}
		trans.stl().debug("Schematron: " + failed.size() + " failed asserts");
		return process(trans, failed);
	}

	private static String path(Node n) {
		StringBuilder sb = new StringBuilder();
		for (; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
			int i = 1;
			for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
				if (s.getNodeType() == Node.ELEMENT_NODE && s.getNodeName().equals(n.getNodeName())) {
					i++;
				}
			}
			sb.insert(0, "/" + n.getNodeName() + "[" + i + "]");
		}
		return sb.toString();
	}

	protected abstract HandlerTerminationCondition process(SusiSoapTransactionInstance trans, List<FailedAssert> result) throws SException;
}
