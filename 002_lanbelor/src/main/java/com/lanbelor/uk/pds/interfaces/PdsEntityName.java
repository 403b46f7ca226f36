/*
 * Contract for a person's name: family name, plus given names and prefixes read back as lists.
 */
package com.lanbelor.uk.pds.interfaces;

import java.util.List;

public interface PdsEntityName {
	public String getFamily();
	public void setFamily(String family);
	public List<String> getGiven();
	public void setGiven(String given);
	public List<String> getPrefix();
	public void setPrefix(String prefix);
}
