/*
 * Wraps an XML reply into one JSON string: an outcome object with success flag, detail text,
 * context ID and patient, plus the reply converted to JSON under response.
 */
package com.lanbelor.uk.pds.utilities;

import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.json.XML;
import com.lanbelor.translog.log.msg.STL;

import org.hl7.fhir.dstu3.model.Patient;

public class JsonUtilities {
	public static String createJsonResponse(String outcome, String rspMsg, Patient patient, boolean isSuccessful, STL stl) {
		JSONObject jObjResponse = null;

		try {
			JSONObject jObjOutcome = new JSONObject();
			jObjOutcome.put("success", isSuccessful);
			jObjOutcome.put("detail", outcome);
			// The context ID is sent as-is here, while the request builders upper-case it for the
			// message ID.
			jObjOutcome.put("contextId", stl.contextID());
			// patient details are always sent as an empty object
			JSONObject jObjPatient = new JSONObject();
			jObjOutcome.put("patient", jObjPatient);

			jObjResponse = new JSONObject();
			jObjResponse.put("outcome", jObjOutcome);
			jObjResponse.put("response", XML.toJSONObject(rspMsg, false));
		} catch (JSONException e) {
			// Any JSONException makes the method return null instead of a string, so callers must
			// check for it.
			e.printStackTrace();
			return null;
		}	

		return jObjResponse.toString();
	}
}
