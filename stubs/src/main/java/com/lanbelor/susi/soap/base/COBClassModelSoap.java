/*
 * Stand-in for the maker's service framework ("susi"): registers the class model of SOAP services
 * (elements SusiSoapService and Handler).
 */
package com.lanbelor.susi.soap.base;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.COBClassModelSusi;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.soap.SusiSoapService;

public final class COBClassModelSoap {
	static {
		COBClassModelSusi.init();
		COBClassModel.instance().addClassDef("SusiSoapService", SusiSoapService.class, "SOAP service");
		COBClassModel.instance().addClassDef("Handler", SusiHandler.class, "handler of a service chain (attribute class)");
	}

	private COBClassModelSoap() {
	}

	public static void init() {
	}
}
