/*
 * Read-only binding of an eCH-0215 broadcast: the root's content holds three repeated element
 * kinds, each unmarshalled into its own list. The nested entry classes have no fields, so an entry
 * records only that its element occurred.
 */
package ch.ech.xmlns.ech_0215._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** eCH-0215 v1 broadcast: the SPID cancellations, inactivations and multiple active SPIDs it announces. */
@XmlRootElement(name = "broadcast")
@XmlAccessorType(XmlAccessType.FIELD)
public class Broadcast {

	protected Content content;

	public Content getContent() {
		return content;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Content {

		/**
		 * Unannotated fields map to elements named after them.
		 */
		protected List<CancellationOfSPID> cancellationOfSPID;
		protected List<InactivationOfSPID> inactivationOfSPID;
		protected List<MultipleActiveSPIDs> multipleActiveSPIDs;

		/**
		 * Each getter creates its list on first read, so an absent element kind gives an empty
		 * list rather than null.
		 */
		public List<CancellationOfSPID> getCancellationOfSPID() {
			if (cancellationOfSPID == null)
				cancellationOfSPID = new ArrayList<>();
			return cancellationOfSPID;
		}

		public List<InactivationOfSPID> getInactivationOfSPID() {
			if (inactivationOfSPID == null)
				inactivationOfSPID = new ArrayList<>();
			return inactivationOfSPID;
		}

		public List<MultipleActiveSPIDs> getMultipleActiveSPIDs() {
			if (multipleActiveSPIDs == null)
				multipleActiveSPIDs = new ArrayList<>();
			return multipleActiveSPIDs;
		}

		public static class CancellationOfSPID {
		}

		public static class InactivationOfSPID {
		}

		public static class MultipleActiveSPIDs {
		}
	}
}
