/*
 * Stand-in for the maker's service framework ("susi"): lookup of the resources of a configuration
 * object: among its children by key, or hierarchically (the object, then its parents up to the root,
 * e.g. handler, service, global).
 */
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;

public class COBFilter {
	private final CodeObject cob;

	public COBFilter(CodeObject cob) {
		this.cob = cob;
	}

	@SuppressWarnings("unchecked")
	public <T extends SusiResource> T resource(String name) {
		CodeObject c = cob.getCP(name);
		return c instanceof SusiResource ? (T) c : null;
	}

	public <T extends SusiResource> T resource(String name, boolean required) throws CodeSystemException {
		T r = resource(name);
		if (r == null && required) {
			throw new CodeSystemItemNotFoundException("resource '" + name + "' missing in " + cob.buildCfgHierarchyInfo());
		}
		return r;
	}

	public Domain domain(String name) {
		CodeObject c = cob.getCP(name);
		return c instanceof Domain ? (Domain) c : null;
	}

	public Domains domains(String name, boolean required) throws CodeSystemException {
		CodeObject c = cob.getCP(name);
		if (!(c instanceof Domains) && required) {
			throw new CodeSystemItemNotFoundException("domains '" + name + "' missing in " + cob.buildCfgHierarchyInfo());
		}
		return c instanceof Domains ? (Domains) c : null;
	}

	public Domains domainsNN(String name) throws CodeSystemException {
		return domains(name, true);
	}

	public WSE wsEndoint(String name) {
		CodeObject c = cob.getCP(name);
		return c instanceof WSE ? (WSE) c : null;
	}

	/** The object with the key, looked up from this object up to the root; null if none. */
	@SuppressWarnings("unchecked")
	public <T> T resolveHierarchical(String name) {
		for (CodeObject o = cob; o != null; o = o.parent()) {
			CodeObject c = o.getCP(name);
			if (c != null) {
				return (T) c;
			}
		}
		return null;
	}

	public Object resolveHierarchical(COBIteratorFilterClass filter) {
		for (CodeObject o = cob; o != null; o = o.parent()) {
			for (CodeObject c : o.getChilds()) {
				if (filter.accept(c)) {
					return c;
				}
			}
		}
		return null;
	}
}
