/*
 * Translates an ER7 error location (segment, field, repetition, component, subcomponent) into an
 * XPath that points at the matching node of the HL7 v3 message, so a v2-style error position can
 * be reported against the v3 payload. The root element is chosen from the message-type constant.
 * One branch per supported segment then appends child steps as deeper position parts are present.
 * A position it does not recognise stops the path at the deepest level already built rather than
 * failing.
 */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import com.lanbelor.hl7v3.mapping.v3v2.segments.ER7ErrorLocation;

public class ER7XPathConverter {
	
	//Message types
	public static final int UNKNOWN_TYPE = 0;
	/**
	 * Message-type codes accepted by convert; any other value, including UNKNOWN_TYPE, gives a
	 * wildcard root.
	 */
	public static final int RECORD_ADDED = 1;
	public static final int PDQ_QUERY = 2;
	public static final int PIX_QUERY = 3;
	
	
	public static String convert(ER7ErrorLocation errorLocation, int messageType){
		if(errorLocation == null || errorLocation.getSegmentID() == null)
			return null;
		
		String xpath = "";
		
		if(messageType == PDQ_QUERY)
			xpath = xpath + "/PRPA_IN201306UV02";
		else if(messageType == PIX_QUERY)
			xpath = xpath + "/PRPA_IN201310UV02";
		else if (messageType == RECORD_ADDED)
			xpath = xpath + "/MCCI_IN000002UV01";
		else
			xpath = xpath + "/*";		
		
		// MSH fields 3 and 4 map to the sender device id and its represented organization id, and
		// fields 5 and 6 map to the receiver's. Component 1 selects assigningAuthorityName and
		// component 2 selects root. Any other component or field leaves the path where it stopped.
		if(errorLocation.getSegmentID().equals("MSH")){
			if(errorLocation.getFieldPosition() != null){
				if(errorLocation.getFieldPosition() == 3){
					xpath = xpath + "/sender/device/id";
					if(errorLocation.getComponentNumber() != null){
						if(errorLocation.getComponentNumber() == 1)
							xpath = xpath + "/@assigningAuthorityName";
						else if(errorLocation.getComponentNumber() == 2)
							xpath = xpath + "/@root";
					}
				}

				else if(errorLocation.getFieldPosition() == 4){
					xpath = xpath + "/sender/device/asAgent/representedOrganization/id";
					if(errorLocation.getComponentNumber() != null){
						if(errorLocation.getComponentNumber() == 1)
							xpath = xpath + "/@assigningAuthorityName";
						else if(errorLocation.getComponentNumber() == 2)
							xpath = xpath + "/@root";
					}
				}

				else if(errorLocation.getFieldPosition() == 5){
					xpath = xpath + "/receiver/device/id";
					if(errorLocation.getComponentNumber() != null){
						if(errorLocation.getComponentNumber() == 1)
							xpath = xpath + "/@assigningAuthorityName";
						else if(errorLocation.getComponentNumber() == 2)
							xpath = xpath + "/@root";
					}
				}

				else if(errorLocation.getFieldPosition() == 6){
					xpath = xpath + "/receiver/device/asAgent/representedOrganization/id";
					if(errorLocation.getComponentNumber() != null){
						if(errorLocation.getComponentNumber() == 1)
							xpath = xpath + "/@assigningAuthorityName";
						else if(errorLocation.getComponentNumber() == 2)
							xpath = xpath + "/@root";
					}
				}

			}
		}
		else if(errorLocation.getSegmentID().equals("QPD")){
			xpath = xpath + "/controlActProcess/queryByParameter";
			if(errorLocation.getFieldPosition() != null){				
				// Field 2 is the query id. Every other field goes under parameterList, and whether
				// a parameter step follows depends on the message type and field.
				if(errorLocation.getFieldPosition() == 2)
					xpath = xpath + "/queryId";
				else{
					xpath = xpath + "/parameterList";
					if(messageType == PIX_QUERY){
						if(errorLocation.getFieldPosition() == 3){
							xpath = xpath + "/patientIdentifier";
							// The repetition number is inserted unchanged as the predicate, so a
							// repetition of 2 gives patientIdentifier[2].
							if(errorLocation.getFieldRepetition() != null)
								xpath = xpath + "[" + errorLocation.getFieldRepetition() + "]";
							if(errorLocation.getComponentNumber() != null){
								if(errorLocation.getComponentNumber() == 1)
									xpath = xpath + "/@extension";
								else if(errorLocation.getComponentNumber() == 4){
									if(errorLocation.getSubComponentNumber() != null){
										if(errorLocation.getSubComponentNumber() == 1)
											xpath = xpath + "/@assigningAuthorityName";
										else if(errorLocation.getSubComponentNumber() == 2)
											xpath = xpath + "/@root";
									}
								}
							}
						}

						else if(errorLocation.getFieldPosition() == 4){
							xpath = xpath + "/dataSource";
							if(errorLocation.getFieldRepetition() != null)
								xpath = xpath + "[" + errorLocation.getFieldRepetition() + "]";
							if(errorLocation.getComponentNumber() != null){
								if(errorLocation.getComponentNumber() == 1)
									xpath = xpath + "/@assigningAuthorityName";
								else if(errorLocation.getComponentNumber() == 2)
									xpath = xpath + "/@root";
							}
						}
					}
					else if(messageType == PDQ_QUERY){
						if(errorLocation.getFieldPosition() == 3){
							//TODO: MAP PDQ fields
						}
						else if(errorLocation.getFieldPosition() == 8){
							xpath = xpath + "/otherIDsScopingOrganization";
							if(errorLocation.getFieldRepetition() != null)
								xpath = xpath + "[" + errorLocation.getFieldRepetition() + "]";
							if(errorLocation.getComponentNumber() != null){
								if(errorLocation.getComponentNumber() == 1)
									xpath = xpath + "/@assigningAuthorityName";
								else if(errorLocation.getComponentNumber() == 2)
									xpath = xpath + "/@root";
							}
						}
					}
				}
			}
		}
		else if(errorLocation.getSegmentID().equals("RCP")){
			xpath = xpath + "/controlActProcess/queryByParameter";
			if(errorLocation.getFieldPosition() != null){
				// RCP field 2 splits by component into initialQuantity and initialQuantityCode.
				// Only field 3, component 1 maps to responseModalityCode, and a missing component
				// leaves the path at queryByParameter.
				if(errorLocation.getFieldPosition() == 2){
					if(errorLocation.getComponentNumber() != null){
						if(errorLocation.getComponentNumber() == 1)
							xpath = xpath + "/initialQuantity";
						else if(errorLocation.getComponentNumber() == 2)
							xpath = xpath + "/initialQuantityCode";
					}
				}
				else if(errorLocation.getComponentNumber() != null){
					if(errorLocation.getFieldPosition() == 3 &&  errorLocation.getComponentNumber() == 1)
						xpath = xpath + "/responseModalityCode";
				}
			}
		}
		else if(errorLocation.getSegmentID().equals("PID")){
			xpath = xpath + "/controlActProcess/subject";
			// A segment sequence selects which subject element the PID refers to; without one, the
			// path has no predicate.
			if(errorLocation.getSegmentSequence() != null)
				xpath = xpath + "[" + errorLocation.getSegmentSequence() + "]/registrationEvent/subject1/patient";
			else
				xpath = xpath + "/registrationEvent/subject1/patient";
			
			if(errorLocation.getFieldPosition() != null){
				if(errorLocation.getFieldPosition() == 3){
					xpath = xpath + "/id";
					if(errorLocation.getFieldRepetition() != null)
						xpath = xpath + "[" + errorLocation.getFieldRepetition() + "]";
					if(errorLocation.getComponentNumber() != null){
						if(errorLocation.getComponentNumber() == 1)
							xpath = xpath + "/@extension";
						else if(errorLocation.getComponentNumber() == 4){
							if(errorLocation.getSubComponentNumber() != null){
								if(errorLocation.getSubComponentNumber() == 1)
									xpath = xpath + "/@assigningAuthorityName";
								else if(errorLocation.getSubComponentNumber() == 2)
									xpath = xpath + "/@root";
							}
						}
					}
				}
				
				else if(errorLocation.getFieldPosition() == 5){
					xpath = xpath + "/patientPerson/name";
					if(errorLocation.getFieldRepetition() != null)
						xpath = xpath + "[" + errorLocation.getFieldRepetition() + "]";
					if(errorLocation.getComponentNumber() != null){
						if(errorLocation.getComponentNumber() == 1)
							xpath = xpath + "/family";
						else if(errorLocation.getComponentNumber() == 2)
							xpath = xpath + "/given";
					}
				}
				
				else if(errorLocation.getFieldPosition() == 11){
					// Address component 2 and any component above 6 have no mapping and leave the
					// path at addr.
					xpath = xpath + "/patientPerson/addr";
					if(errorLocation.getFieldRepetition() != null)
						xpath = xpath + "[" + errorLocation.getFieldRepetition() + "]";
					if(errorLocation.getComponentNumber() != null){
						if(errorLocation.getComponentNumber() == 1)
							xpath = xpath + "/streetAddressLine";
						else if(errorLocation.getComponentNumber() == 3)
							xpath = xpath + "/city";
						else if(errorLocation.getComponentNumber() == 4)
							xpath = xpath + "/state";
						else if(errorLocation.getComponentNumber() == 5)
							xpath = xpath + "/postalCode";
						else if(errorLocation.getComponentNumber() == 6)
							xpath = xpath + "/country";
					}
				}
			}
		}
		
		return xpath;		
	}
	
	public static void main(String args[]){
		ER7ErrorLocation errorLocation = new ER7ErrorLocation();
		errorLocation.setSegmentID("PID");
		errorLocation.setSegmentSequence(4);
		errorLocation.setFieldPosition(3);
		errorLocation.setFieldRepetition(2);
		System.out.println(ER7XPathConverter.convert(errorLocation, ER7XPathConverter.UNKNOWN_TYPE));
	}
}
