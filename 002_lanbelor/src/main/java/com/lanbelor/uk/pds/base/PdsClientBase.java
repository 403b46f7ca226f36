package com.lanbelor.uk.pds.base;

import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.uk.pds.client.SoapClient;
import com.lanbelor.uk.pds.constants.Constants;
import com.lanbelor.uk.pds.factory.MessageFactory;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

/**
 * Entry points that build a PDS SOAP request and send it through SoapClient.
 */
public class PdsClientBase {

    public SOAPMessage getPatientDetailsByNhs(String nhs,      String   given,
                                              String fam,      String   dob,
                                              SusiResource susiResource, STL stl) throws Exception {

        // The resource passed down is already the SpinePDS child; gender and postcode stay null
        // for this request.
        return run(Constants.PDS_REQUESTS.GETPATIENT.getValue(), nhs, given, fam,
                null, dob, null,
                susiResource.filter().resource(Constants.SUSI_CONFIG.SPINECLIENTCFG.getValue()), stl);
    }

    public SOAPMessage verifyNhs(final String nhs,        String given,
                                 String fam,           String dob,
                                 SusiResource susiResource, STL stl) throws Exception {
        // Same arguments as getPatientDetailsByNhs, but selects the verify request type.
        return run(Constants.PDS_REQUESTS.VERIFY.getValue(), nhs, given, fam,
                null, dob, null,
                susiResource.filter().resource(Constants.SUSI_CONFIG.SPINECLIENTCFG.getValue()), stl);

    }

    /**
     *
     * @param given : First name of the patient
     * @param fam : Last name of the patient
     * @param gender : Gender of the patient
     * @param dob : Date of birth of the patient
     * @param postcode : Postal code of the patient
     * @return the SOAP response from PDS
     */
    public SOAPMessage  getNhs(String given, String fam, String gender, String dob,
                               String postcode, SusiResource susiResource, STL stl) throws Exception{

        // The NHS number is null because this lookup works only from demographics.
        return run(Constants.PDS_REQUESTS.GETNHS.getValue(),
                null, given, fam, gender,
                dob, postcode,
                susiResource.filter().resource(Constants.SUSI_CONFIG.SPINECLIENTCFG.getValue()), stl);


    }

    /**
     *
     * @param requestType : One of the supported PDS service ('getpatient', 'verify' or 'getnhs')
     * @return Final SOAP response from PDS for the given request type, null for an unknown request type
     */
    private SOAPMessage run(
            String  requestType,
            String  nhs,
            String  given,
            String  fam,
            String  gender,
            String  dob,
            String  postcode,
            SusiResource susiResource,
            STL stl) throws Exception {

        // A new factory and client are made for every call; neither is shared.
        MessageFactory  messageFactory  = new MessageFactory();
        SoapClient      soapClient      = new SoapClient();
        SOAPMessage     rq = null;

        //==> GET PATIENT DETAILS
        if(requestType.equals(Constants.PDS_REQUESTS.GETPATIENT.getValue())){
            rq = messageFactory.getPatientDetailsByNhsNumber(nhs, given, fam, null, dob,
                                                             null, susiResource, stl);

            // trans is null, so processSoap treats susiResource as its client list and looks up
            // SpinePDS beneath it.
            return soapClient.processSoap(rq, null, susiResource, stl);

        //==> VERIFY NHS NUMBER
        }else if(requestType.equals(Constants.PDS_REQUESTS.VERIFY.getValue())){
            rq = messageFactory.verifyNhsNumber(nhs, given, fam, null, dob, null, susiResource, stl);

            return soapClient.processSoap(rq, null, susiResource, stl);
        //==> GET NHS USING DEMO
        }else if(requestType.equals(Constants.PDS_REQUESTS.GETNHS.getValue())){
            rq = messageFactory.getNhsNumberUsingDemographics(given, fam, gender,
                                                                dob, postcode, susiResource, stl);

            return soapClient.processSoap(rq, null, susiResource, stl);
        }

        // Unhandled types, including "pds", return null.
        return null;
    }

    /**
     * Keeps an existing context ID; otherwise takes the ContextID header, or a random UUID if the
     * header is absent.
     */
    public void setContextID(HttpServletRequest theRequest, STL stl)  {
        if (stl.contextID() == null) {
            String ctxID =  theRequest.getHeader("ContextID");
            if (ctxID != null) {
                stl.contextID(ctxID);
            } else {
                stl.trace("setting randomUUID");
                stl.contextID(UUID.randomUUID().toString());
            }
            stl.info( "ContextID set: " + stl.contextID());
        }
    }

    public void setPatientID(String nhs, STL stl){
        // Null numbers are skipped; "9434765919" becomes
        // "9434765919^^^&2.16.840.1.113883.2.1.4.1&ISO".
        if(nhs != null) stl.addPatID(nhs + "^^^&2.16.840.1.113883.2.1.4.1&ISO");
    }
}
