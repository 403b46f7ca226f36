/*
 * Copies the family name, given names and prefixes of a response name into a holder. A null name
 * leaves family null and both lists empty.
 */
package com.lanbelor.uk.pds.holders;

import com.lanbelor.uk.pds.interfaces.PdsEntityName;

import java.util.ArrayList;
import java.util.List;

import pds.interactions.getPatientDetailsResponse.PNNHSPersonNameType2;

/**
 * PDS person name read from the response; given names and prefixes are never null.
 */
public class PdsEntityNameHolder implements PdsEntityName {

	private String family;
	private final List<String> given = new ArrayList<>();
	private final List<String> prefix = new ArrayList<>();

	public PdsEntityNameHolder(PNNHSPersonNameType2 name) {
		if (name != null) {
			family = name.getFamily();
			given.addAll(name.getGiven());
			prefix.addAll(name.getPrefix());
		}
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public List<String> getGiven() {
		// Returns the internal list, so edits by the caller change the holder.
		return given;
	}

	/**
	 * Adds one more given name; earlier ones are kept.
	 */
	public void setGiven(String given) {
		this.given.add(given);
	}

	public List<String> getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix.add(prefix);
	}
}
