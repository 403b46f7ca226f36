/*
 * Stand-in for the maker's FHIR client library (outside code, not part of this project): turns the
 * search parameters a HAPI server method received into criteria for HAPI's generic client.
 */
package com.lanbelor.fhir.client.parameters;

import ca.uhn.fhir.rest.gclient.ICriterion;
import ca.uhn.fhir.rest.gclient.StringClientParam;
import ca.uhn.fhir.rest.gclient.TokenClientParam;
import ca.uhn.fhir.rest.param.DateParam;
import ca.uhn.fhir.rest.param.StringParam;
import ca.uhn.fhir.rest.param.TokenParam;
import com.lanbelor.translog.log.msg.STL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FhirParameterBuilder {

	private final STL stl;

	public FhirParameterBuilder(STL stl) {
		this.stl = stl;
	}

	/**
	 * Null values are skipped; strings, tokens and dates (with their prefix and precision) become criteria of the same
	 * name. Other parameter types are left out and logged.
	 */
	public List<ICriterion<?>> buildClientParamtersFromList(HashMap<String, Serializable> params) {
		List<ICriterion<?>> criteria = new ArrayList<>();
		for (Map.Entry<String, Serializable> e : params.entrySet()) {
			String name = e.getKey();
			Serializable v = e.getValue();
			if (v instanceof StringParam) {
				StringParam p = (StringParam) v;
				criteria.add(p.isExact() ? new StringClientParam(name).matchesExactly().value(p.getValue())
						: new StringClientParam(name).matches().value(p.getValue()));
			} else if (v instanceof TokenParam) {
				TokenParam p = (TokenParam) v;
				criteria.add(p.getSystem() != null ? new TokenClientParam(name).exactly().systemAndCode(p.getSystem(), p.getValue())
						: new TokenClientParam(name).exactly().code(p.getValue()));
			} else if (v instanceof DateParam) {
				// as given, with its prefix and precision (1955, ge1950-01-01); a string criterion sends the text unchanged
				criteria.add(new StringClientParam(name).matches().value(((DateParam) v).getValueAsQueryToken(null)));
			} else if (v != null) {
				stl.warn("search parameter " + name + " of type " + v.getClass().getSimpleName() + " is not passed on");
				continue;
			}
			if (v != null) {
				stl.debug("search parameter " + name + "=" + v);
			}
		}
		return criteria;
	}
}
