/*
 * Inbound eCH-0214 answer, read only through getters. Unmarshalling fills Content, then
 * SearchPersonResponse, where found or maybeFound holds a Candidates list of PersonFromUPI; an
 * outcome absent from the message stays null, so callers test which getter returns non-null.
 */
package ch.ech.xmlns.ech_0214._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** eCH-0214 v1 response to a SPID search: found (one person), maybeFound (candidates) or notFound. */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class Response {

	protected Content content;

	public Content getContent() {
		return content;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Content {
		protected SearchPersonResponse searchPersonResponse;

		public SearchPersonResponse getSearchPersonResponse() {
			return searchPersonResponse;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SearchPersonResponse {
		/**
		 * Unannotated fields map to elements named after them; an outcome not present in the
		 * message leaves its field null.
		 */
		protected Candidates found;
		protected Candidates maybeFound;
		protected String notFound;

		public Candidates getFound() {
			return found;
		}

		public Candidates getMaybeFound() {
			return maybeFound;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Candidates {
		@XmlElement(name = "personFromUPI")
		protected List<PersonFromUPI> personFromUPI;

		/**
		 * Created empty on first read, so a Candidates element without persons yields an empty
		 * list, never null.
		 */
		public List<PersonFromUPI> getPersonFromUPI() {
			if (personFromUPI == null)
				personFromUPI = new ArrayList<>();
			return personFromUPI;
		}
	}

	/** A person as the UPI holds it; sex is eCH-0044 (1 male, 2 female), dateOfBirth yyyy-MM-dd. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PersonFromUPI {
		protected String vn;
		/**
		 * Read from the element SPID, in capitals.
		 */
		@XmlElement(name = "SPID")
		protected String spid;
		protected String firstName;
		protected String officialName;
		protected String sex;
		protected String dateOfBirth;

		public String getVn() {
			return vn;
		}

		public String getSPID() {
			return spid;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getOfficialName() {
			return officialName;
		}

		public String getSex() {
			return sex;
		}

		public String getDateOfBirth() {
			return dateOfBirth;
		}
	}
}
