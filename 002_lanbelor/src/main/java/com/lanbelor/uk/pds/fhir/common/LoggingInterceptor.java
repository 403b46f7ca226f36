package com.lanbelor.uk.pds.fhir.common;

import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.server.RestfulServerUtils;
import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;
import ca.uhn.fhir.rest.server.exceptions.BaseServerResponseException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.interceptor.InterceptorAdapter;

import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hl7.fhir.instance.model.api.IBase;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.OperationOutcome;

/**
 * This interceptor logs FHIR service invocations. It can be used to troubleshoot
 * transactions, or for general usage monitoring.
 * 
 */
public class LoggingInterceptor extends InterceptorAdapter {

	/**
	 * Request attribute under which this request's STL is stored so later interceptor hooks can
	 * retrieve it.
	 */
	public final static String LOGGER_KEY = "LOGGER";

	/**
	 * Log the incoming request and reject unsupported _format values
	 * 
	 * @return	Return TRUE to allow the request to proceed normally, or
	 * 			return FALSE to indicate that you have already handled the
	 * 			request and that processing should stop
	 */
	@Override
	public boolean incomingRequestPostProcessed(RequestDetails theRequestDetails, HttpServletRequest theServletRequest, HttpServletResponse theResponse) throws AuthenticationException {
		// One instance serves all requests, so each request's STL is kept in the request, not here.
		STL log_message = null;
		try{
			log_message = SusiUtil.getSTL("FHIR_PDS", theServletRequest);
			String request = this.logRequest(theServletRequest, theRequestDetails);
			
			log_message.addRequestContent(new STLContentString(request, "FHIR Request"));
			theServletRequest.setAttribute(LOGGER_KEY, log_message);
	
			// Every _format value must map to a known encoding; the first that does not raises
			// InvalidRequestException.
			String[] format = theRequestDetails.getParameters().get("_format");
			if(format != null && format.length>0){
				for(String f:format){
					EncodingEnum formatEnum = EncodingEnum.forContentType(f);	
					if (formatEnum == null) {
						
						OperationOutcome oo = new OperationOutcome();
						OperationOutcome.OperationOutcomeIssueComponent issue = new OperationOutcome.OperationOutcomeIssueComponent();						
						issue.setSeverity(OperationOutcome.IssueSeverity.ERROR);
						// The diagnostics list all supplied _format values, not only the rejected
						// one.
						issue.setDiagnostics(Arrays.asList(format).toString() + " format not supported");
						issue.setCode(OperationOutcome.IssueType.NOTSUPPORTED);
						oo.addIssue(issue);
						
						throw new InvalidRequestException("Format NOT supported", oo);
					}
				}
			}
			
			return true;
		}catch(Exception e){
			log_message.addException(STLLevel.ERROR, new STLException(e));
			if (e instanceof InvalidRequestException) throw (InvalidRequestException) e;
			return false;
		}finally{
			// The act part is stopped on every path, including rejection.
			log_message.stopActPart();
		}
	}
	
	/**
	 * Log the message to be sent back to client. This may be a response (success) or
	 * an exception (failure)
	 */
	@Override
	public boolean outgoingResponse(RequestDetails theRequestDetails, IBaseResource theResponseObject, HttpServletRequest theServletRequest, HttpServletResponse theServletResponse) {
		// Null when the incoming hook did not store one, and then nothing is logged.
		STL log_message = (STL)(theServletRequest.getAttribute(LOGGER_KEY));
		try{
			if(log_message != null){
				String httpResponse = this.logResponse(theServletResponse);
				String encoded = toString(theRequestDetails, theResponseObject);
				
				// A missing body is logged as empty rather than as the text "null".
				if(encoded == null)
					encoded = "";
				
				log_message.addResponseContent(new STLContentString(httpResponse + "\n" + encoded, "FHIR Response"));
			}
		}catch(Exception e){
			log_message.addException(STLLevel.ERROR, new STLException(e));
			return false;
		}
		return true;
	}
	
	/**
	 * Log the exception, if any, to be sent back to client. 
	 */
	@Override
	public boolean handleException(RequestDetails theRequestDetails, BaseServerResponseException theException, HttpServletRequest theServletRequest, HttpServletResponse theServletResponse) throws ServletException, IOException {
		// The STL that incomingRequestPostProcessed stored in this request; null when it did not run.
		STL log_message = (STL)(theServletRequest.getAttribute(LOGGER_KEY));
		try {
			if( (log_message != null) && (theException != null) ){
				// The status is set before logResponse so the logged status matches the
				// exception's status code.
				theServletResponse.setStatus(theException.getStatusCode());
				String httpResponse = this.logResponse(theServletResponse);
				String encoded = null;
				
				if(theException.getOperationOutcome() != null)
					encoded = toString(theRequestDetails, theException.getOperationOutcome());
				
				// Falls back to the exception message when there is no OperationOutcome or it
				// could not be encoded.
				if( encoded == null )
					encoded = theException.getMessage();
				
				log_message.error(CommandUtils.currentTime() + ": LoggingInterceptor: Error message: " + theException.getMessage());
				
				log_message.addException(STLLevel.ERROR, new STLException(theException));
				log_message.addResponseContent(new STLContentString("HTTP Header: \n" + httpResponse + "\n" + encoded, "FHIR_Exception_Response"));
			}
		}
		finally {
			// The act part is stopped only if one is still active.
			if( (log_message != null) && (log_message.getActPart()!=null) )
				log_message.stopActPart();
		}
		
		// Returning true lets the server continue with its default exception handling.
		return true;
	}
	
	/**
	 * Log the HTTP request header
	 * 
	 * @param request
	 * @return
	 */
	private String logRequest(HttpServletRequest request, RequestDetails theRequestDetails){
		StringBuilder sb = new StringBuilder();
		sb.append("----------------------------REQUEST---------------------------\n");
        sb.append("URI= " + request.getRequestURI() + "\n");
        sb.append("characterEncoding= " + request.getHeader("Content-Encoding") + "\n");
        sb.append("contentLength= " + request.getContentLength() + "\n"); 
        sb.append("contentType= " + request.getHeader("Content-Type") + "\n");
        sb.append("locale= " + request.getHeader("Accept-Language") + "\n");
        sb.append("method= " + request.getMethod() + "\n");
        sb.append("operation= " + (theRequestDetails.getRestOperationType().name() != null ? theRequestDetails.getRestOperationType().name(): "Unknown") + "\n");
        sb.append("protocol= " + request.getProtocol() + "\n");
        sb.append("queryString= " + request.getQueryString() + "\n");
        sb.append("remoteAddr= " + request.getRemoteAddr() + "\n");
        sb.append("remoteHost= " + request.getRemoteHost() + "\n");
        sb.append("scheme= " + request.getScheme() + "\n");
        sb.append("host= " + request.getHeader("Host") + "\n");
        sb.append("serverPort= " + request.getLocalPort() + "\n");
                
        // Only cookie names are logged; values are masked.
        Cookie[] cookies = request.getCookies();   
        if ( cookies != null ) { 
        	sb.append("COOKIES:"); 
        	sb.append("\n");
        	
        	// cookie values are session secrets and are not written to the log
        	for (Cookie cookie : cookies) { 
        		sb.append("\t");
        		sb.append(cookie.getName() + "= ****\n");
            } 
        } 

        Enumeration<String> names = request.getHeaderNames();
        if(names != null){
        	sb.append("HEADERS:");
        	sb.append("\n");
        	
        	while(names.hasMoreElements()){
        		String key = names.nextElement();
        		// credentials and cookies are masked
        		String value = "authorization".equalsIgnoreCase(key) || "cookie".equalsIgnoreCase(key) ? "****" : request.getHeader(key);

        		sb.append("\t");
        		sb.append(key + "= " + value + "\n");
        	}
        }

        Enumeration<?> requestParamNames = request.getParameterNames();
        if (requestParamNames != null) { 
        	sb.append("PARAMETERS:"); 
        	sb.append("\n");
        	     
        	while (requestParamNames.hasMoreElements()) { 
        	    String requestParamName = (String)requestParamNames.nextElement();
        	    sb.append("\t");
        	    sb.append(requestParamName);
        	    sb.append("= ");
        	    // Parameter values are logged unmasked, and getParameter gives only the first
        	    // value of a repeated parameter.
        	    sb.append(request.getParameter(requestParamName));
        	    sb.append("\n");
        	} 
        } 
        
        return sb.toString();
	}
	
	/**
	 * Log the HTTP Response header
	 * 
	 * @param response
	 * @return
	 */
	private String logResponse(HttpServletResponse response){

		StringBuilder sb = new StringBuilder();
		sb.append("--------------------------RESPONSE--------------------------\n");
        sb.append("status= " + response.getStatus() + "\n");
        // Absent headers appear as "null" through string concatenation.
        sb.append("contentLength= " + response.getHeader("Content-Length")+ "\n");
        sb.append("contentType= " + response.getHeader("Content-Type")+ "\n");
        
		// Append all response headers, masking cookies
		if(response.getHeaderNames() != null){
			sb.append("HEADERS:"); 
        	sb.append("\n");
        	
			for (String name : response.getHeaderNames()) {
				// Set-Cookie values are masked, matched regardless of case.
				String value = "set-cookie".equalsIgnoreCase(name) ? "****" : response.getHeader(name);
				sb.append("\t");
	        	sb.append(name + "= " + value + "\n");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Serialises a resource into a String depending on the RequestDetails and IBase
	 * 
	 * @param theRequestDetails
	 * @param object
	 * @return
	 */
	private static String toString(RequestDetails theRequestDetails, IBase object) {
		// Returns null when either argument is null or no parser is available; callers substitute
		// their own text.
		String ret = null;
				
		if(theRequestDetails != null && object != null){
			IParser p = getParser(theRequestDetails);

			if(p != null)
				ret = p.encodeResourceToString((IBaseResource) object);
		}
		return ret;
	}
	
	/**
	 * Gets a parser (and sets it to pretty)
	 * 
	 * @param theRequestDetails
	 * @return
	 */
	private static IParser getParser(RequestDetails theRequestDetails) {
		IParser ret = null;
		
		if(theRequestDetails != null){
			
			// An explicit _format selects the parser from the request; otherwise the server
			// default encoding is used and configured from the request.
			if(theRequestDetails.getParameters().containsKey("_format")){
				ret = RestfulServerUtils.getNewParser(theRequestDetails.getServer().getFhirContext(), theRequestDetails.getServer().getFhirContext().getVersion().getVersion(), theRequestDetails);
			}else{
				EncodingEnum defaultResponseEncoding = theRequestDetails.getServer().getDefaultResponseEncoding();
				ret = defaultResponseEncoding.newParser(theRequestDetails.getServer().getFhirContext());
				RestfulServerUtils.configureResponseParser(theRequestDetails, ret);
			}
		
		    // Pretty printing keeps the logged body readable; this does not change the parser used
		    // for the client response.
		    ret.setPrettyPrint(true);
		}
				
		return ret;
	}
}
