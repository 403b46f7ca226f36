package com.lanbelor.hl7v3.mapping.v3v2.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.ws.common.II;

import java.util.List;

/**
 * Writes HL7v3 II values into v2 identifier fields: CX (extension^^^assigningAuthorityName&amp;root&amp;ISO) and HD
 * (assigningAuthorityName^root^ISO). A null II writes nothing.
 */
public class IdentifierSetter {

	/**
	 * Writes the identifiers into the repetitions of a CX field, starting at the given repetition.
	 * @return the repetition following the last one written
	 */
	public static int setIds(Segment seg, int field, int firstRepetition, List<? extends II> ids) throws HL7Exception {
		int rep = firstRepetition;
		if(ids != null) {
			for(II id: ids) {
				if(id != null && (id.getExtension() != null || id.getRoot() != null)) {
					setId(seg, field, rep, id);
					rep++;
				}
			}
		}
		return rep;
	}

	public static void setId(Segment seg, int field, int repetition, II id) throws HL7Exception {
		if(id != null) {
			Terser.set(seg, field, repetition, /* CX-1 */ 1, 1, id.getExtension());
			setAuthority(seg, field, repetition, /* CX-4 */ 4, id);
		}
	}

	/**
	 * Writes the extension of the II, or its root when it has none, into the first component of a field.
	 */
	public static void setIdText(Segment seg, int field, II id) throws HL7Exception {
		if(id != null)
			Terser.set(seg, field, 0, 1, 1, id.getExtension() != null ? id.getExtension() : id.getRoot());
	}

	/**
	 * Writes assigningAuthorityName, root and "ISO" into the sub-components of an HD component.
	 */
	public static void setAuthority(Segment seg, int field, int repetition, int component, II id) throws HL7Exception {
		if(id != null) {
			Terser.set(seg, field, repetition, component, 1, id.getAssigningAuthorityName());
			Terser.set(seg, field, repetition, component, 2, id.getRoot());
			if(id.getRoot() != null)
				Terser.set(seg, field, repetition, component, 3, "ISO");
		}
	}

	/**
	 * Writes assigningAuthorityName, root and "ISO" into the components of an HD field.
	 */
	public static void setHD(Segment seg, int field, II id) throws HL7Exception {
		if(id != null) {
			Terser.set(seg, field, 0, 1, 1, id.getAssigningAuthorityName());
			Terser.set(seg, field, 0, 2, 1, id.getRoot());
			if(id.getRoot() != null)
				Terser.set(seg, field, 0, 3, 1, "ISO");
		}
	}

	/**
	 * @return the first identifier of the list whose root equals the given root, or null
	 */
	public static II findId(List<? extends II> ids, String root) {
		if(ids != null && root != null) {
			for(II id: ids) {
				if(id != null && root.equals(id.getRoot()))
					return id;
			}
		}
		return null;
	}
}
