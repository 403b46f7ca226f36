/*
 * Stand-in for the maker's configuration interfaces: a list of identity domains.
 */
package com.lanbelor.config.interfaces.domain;

import java.util.List;

public interface Domains {
	List<Domain> list();
}
