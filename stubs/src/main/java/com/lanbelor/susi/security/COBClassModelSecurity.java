/*
 * Stand-in for the maker's service framework ("susi"): registers the class model of the security
 * part (element Exception/Fault: a configured exception info).
 */
package com.lanbelor.susi.security;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.exception.SusiExceptionCOB;
import com.lanbelor.susi.soap.base.COBClassModelSoap;

public final class COBClassModelSecurity {
	static {
		COBClassModelSoap.init();
		COBClassModel.instance().addClassDef("Exception", SusiExceptionCOB.class, "exception info by code");
		COBClassModel.instance().addClassDef("Fault", SusiExceptionCOB.class, "exception info by code");
	}

	private COBClassModelSecurity() {
	}

	public static void init() {
	}
}
