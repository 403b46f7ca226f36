/*
 * Stand-in for the maker's service framework ("susi"): the Domain children of a configuration element.
 */
package com.lanbelor.susi.core.resource.cfg;

import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

import java.util.List;

public class DomainsImpl extends SusiResourceImpl implements Domains {
	private static final long serialVersionUID = 1L;

	@Override
	public List<Domain> list() {
		return new IteratorCOBImpl<Domain>(Domain.class, getChilds()).getList();
	}
}
