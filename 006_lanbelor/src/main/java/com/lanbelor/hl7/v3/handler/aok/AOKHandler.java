/*
 * Checks an incoming HL7 v3 SOAP request against the configured communities and records which
 * community it belongs to. classLoaded must run first: it indexes the communities by ID and loads
 * the MPI device ID and the XPath for the home community ID. preExecute then reads the home
 * community ID from the SAML assertion and the sender and receiver device roots from the body. It
 * picks the community, checks both roots and caches the community for later handlers and
 * subclasses.
 */
package com.lanbelor.hl7.v3.handler.aok;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7.v3.handler.aok.community.AOKCommonHandler;
import com.lanbelor.susi.hl7.client.IIResource;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Extracts the HomeCommunityID from the Soap Assertion
 * Extracts the SenderApplicationID from the body
 * Find the Community
 * Validates the Message against the Community configuration
 * 
 */
public class AOKHandler extends AOKCommonHandler {

    /**
     * Key in the transaction's cached objects; the subclass reads it through the literal
     * "selectedCommunity", so both must stay equal.
     */
    public static final String CACHED_KEY_SELECTED_COMMUNITY = "selectedCommunity";
    private String hciXPath;
    /**
     * Maps community ID to community; filled once in classLoaded, and a later entry with the same
     * ID replaces an earlier one.
     */
    private Hashtable<String, Community> communities = new Hashtable<>();
    protected IIResource mpiDeviceId;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();

        Communities communityList = (Communities) handler().filter().resolveHierarchical("Communities");
        // Fails at load time when none are configured, so preExecute always has a map to look up
        // in.
        if ((communityList == null) || (communityList.list().size() == 0)) {
            throw new CodeSystemException("No Communities provided!");
        }
        for (Community c : communityList.list()) {
            communities.put(c.communityID(), c);
        }

        mpiDeviceId = (IIResource) handler().filter().resource("mpiDeviceId");
        // preExecute compares the receiver root with this value, so a missing root is rejected
        // here rather than per request.
        if (mpiDeviceId.getRoot() == null) {
            throw new CodeSystemException("No MPI Device ID provided!");
        }

        // The default takes the homeCommunityId attribute value only from an AttributeStatement
        // whose purpose-of-use attribute has one of the four listed values; the assertionHciXPath
        // setting replaces it.
        hciXPath = handler().getCPText("assertionHciXPath",
                            "string(/env:Envelope/env:Header/wsse:Security/saml2:Assertion/" +
                                    "saml2:AttributeStatement[count(saml2:Attribute[@Name='urn:oasis:names:tc:xspa:1.0:subject:purposeofuse' " +
                                    "and (saml2:AttributeValue/text()='ONBOARDING' " +
                                        "or saml2:AttributeValue/text()='PUBLICHEALTH' " +
                                        "or saml2:AttributeValue/text()='SERVICE' " +
                                        "or saml2:AttributeValue/text()='ADMIN')" +
                                    "])>0]" +
                                    "/saml2:Attribute[@Name='urn:ihe:iti:xca:2010:homeCommunityId']" +
                                    "/saml2:AttributeValue/text()"
                            + ")");
    }

    @Override
    public void preExecute(SusiSoapTransactionInstance trans) throws SException {
        super.preExecute(trans);

        String HCI = null, SA = null, RA = null;
        try {
            // All three expressions are absolute from the envelope, so they run on the request's
            // document element; any failure here becomes V3ProcessingFailed.
            Node document = trans.data().soapRqMessage().getSOAPBody().getOwnerDocument().getDocumentElement();
            HCI = xpathResolver.resolveSingleValue(document, hciXPath);
            SA = xpathResolver.resolveSingleValue(document,
                    "string(/env:Envelope/env:Body/hl7v3:*/hl7v3:sender/hl7v3:device/hl7v3:id/@root)");
            RA = xpathResolver.resolveSingleValue(document,
                    "string(/env:Envelope/env:Body/hl7v3:*/hl7v3:receiver/hl7v3:device/hl7v3:id/@root)");
        } catch (Exception e) {
            throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(),
                    handler().buildCfgHierarchyInfo(), e);
        }

        // If this transaction already selected a patient, the community cached with that patient
        // is the lookup key; otherwise the home community ID from the assertion is.
        Community selectedCommunity = communities.get(trans.data().cachedObjects().get("selectedPatient") != null
                ? trans.data().cachedObjects().get("selectedPatientCommunity")
                : HCI);

        if (selectedCommunity == null) {
            throw new SException(SExceptionInfoHl7V3Server.CommunityNotRecognized,
                    "Wrong Home Community ID",
                    handler().buildCfgHierarchyInfo(),
                    null);
        }

        try {
            // The sender root must belong to the chosen community and the receiver root must equal
            // the MPI device root; either failure is reported as ApplicationNotRecognized with its
            // message.
            if (!selectedCommunity.hasApplication(SA)) {
                throw new Exception("Wrong Sender Application OID");
            }
            if (!mpiDeviceId.getRoot().equals(RA)) {
                throw new Exception("Wrong Receiver Application OID");
            }
        } catch (Exception e) {
            throw new SException(SExceptionInfoHl7V3Server.ApplicationNotRecognized, e.getMessage(),
                    handler().buildCfgHierarchyInfo(), e);
        }

        // Cached only after every check has passed.
        trans.data().cachedObjects().put(CACHED_KEY_SELECTED_COMMUNITY, selectedCommunity);
    }
}
