/*
 * Builds a PIX query whose queryByParameter comes from queryCreator and is attached to the control
 * act process in the constructor. The same creator is handed out by getQueryByParameterCreator for
 * filling in the query.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.GetIdentifiersQueryByParameterCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;

/**
 * Builds a PIX query (PRPA_IN201309UV02).
 */
public class GetIdentifiersCreator extends AbstractMessageCreator<PRPAIN201309UV02> {

	/**
	 * Field initializers run before the constructor body, so queryCreator is already set when the
	 * constructor attaches its query.
	 */
	private final GetIdentifiersQueryByParameterCreator queryCreator = new GetIdentifiersQueryByParameterCreator();

	public GetIdentifiersCreator() {
		super(PRPAIN201309UV02.class, "PRPA_IN201309UV02", "AL");
		JaxbTree.set(createControlActProcess("PRPA_TE201309UV02"), "queryByParameter", queryCreator.getQueryByParameter());
	}

	/**
	 * @return the creator of the (attached) query
	 */
	public GetIdentifiersQueryByParameterCreator getQueryByParameterCreator() {
		return queryCreator;
	}
}
