/*
 * Stand-in for the maker's service framework ("susi"): registers the class model of the framework's
 * own configuration objects.
 */
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.lanbelor.susi.core.resource.cfg.CommunitiesImpl;
import com.lanbelor.susi.core.resource.cfg.CommunityImpl;
import com.lanbelor.susi.core.resource.cfg.DomainImpl;
import com.lanbelor.susi.core.resource.cfg.DomainsImpl;
import com.lanbelor.susi.core.resource.cfg.WSEImpl;

public final class COBClassModelSusi {
	static {
		COBClassModel m = COBClassModel.instance();
		m.defaultClass(SusiResourceImpl.class);
		m.addClassDef("SusiCfg", SusiCfgImpl.class, "root of a configuration");
		m.addClassDef("Resource", SusiResourceImpl.class, "generic resource");
		m.addClassDef("WSE", WSEImpl.class, "web service endpoint (attribute url)");
		m.addClassDef("Domain", DomainImpl.class, "identity domain (attributes domain, nameSpace)");
		m.addClassDef("Domains", DomainsImpl.class, "list of Domain");
		m.addClassDef("Communities", CommunitiesImpl.class, "list of Community");
		m.addClassDef("MD5HashFunction", com.lanbelor.susi.core.resource.hash.MD5HashFunction.class, "MD5 hash function (Guava)");
		m.addClassDef("SHA1HashFunction", com.lanbelor.susi.core.resource.hash.SHA1HashFunction.class, "SHA-1 hash function (Guava)");
		m.addClassDef("Community", CommunityImpl.class, "community (attributes communityID, local; WSE children pixManager, pdqSupplier)");
		m.addClassDef("SusiValuesResolver", com.lanbelor.susi.core.resolver.SusiValuesResolver.class, "value of a transaction (attribute property or xpath)");
		m.addClassDef("IIResource", com.lanbelor.susi.hl7.client.IIResource.class, "HL7 v3 instance identifier (attributes root, extension)");
	}

	private COBClassModelSusi() {
	}

	public static void init() {
	}
}
