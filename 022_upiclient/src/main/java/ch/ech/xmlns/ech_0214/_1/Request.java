/*
 * Outbound eCH-0214 query that is only written, so its classes have setters and no getters. A
 * Request nests a Header of sender, recipient, message id and sending application with a Content
 * that wraps SearchPerson, whose SearchedPerson holds the traits searched; the marshaller writes
 * elements in the propOrder given on each type. Header and SendingApplication children are in the
 * eCH-0058 namespace, and all other elements take the package's eCH-0214 namespace.
 */
package ch.ech.xmlns.ech_0214._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** eCH-0214 v1 request: an eCH-0058 header and a search for a person's SPID. */
@XmlRootElement(name = "request")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "header", "content" })
public class Request {

	// Namespace URI for every header child; the header element itself stays in the package
	// namespace.
	static final String ECH_0058 = "http://www.ech.ch/xmlns/eCH-0058/4";

	// A primitive int, so the attribute is always written, as 0 if never set.
	@XmlAttribute(required = true)
	protected int minorVersion;
	@XmlElement(required = true)
	protected Header header;
	@XmlElement(required = true)
	protected Content content;

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	/** eCH-0058 v4 message header. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "headerType", propOrder = { "senderId", "recipientId", "messageId", "messageType", "sendingApplication", "messageDate", "action", "testDeliveryFlag" })
	public static class Header {
		// Header children name the eCH-0058 namespace explicitly; without it they would take the
		// package's eCH-0214 namespace.
		@XmlElement(namespace = ECH_0058, required = true)
		protected String senderId;
		// Not marked required; a null value writes no element.
		@XmlElement(namespace = ECH_0058)
		protected String recipientId;
		@XmlElement(namespace = ECH_0058, required = true)
		protected String messageId;
		@XmlElement(namespace = ECH_0058, required = true)
		protected String messageType;
		@XmlElement(namespace = ECH_0058, required = true)
		protected SendingApplication sendingApplication;
		@XmlElement(namespace = ECH_0058, required = true)
		protected String messageDate;
		@XmlElement(namespace = ECH_0058, required = true)
		protected String action;
		// A primitive boolean, so the element is always written, as false unless set.
		@XmlElement(namespace = ECH_0058)
		protected boolean testDeliveryFlag;

		public void setSenderId(String senderId) {
			this.senderId = senderId;
		}

		public void setRecipientId(String recipientId) {
			this.recipientId = recipientId;
		}

		public void setMessageId(String messageId) {
			this.messageId = messageId;
		}

		public void setMessageType(String messageType) {
			this.messageType = messageType;
		}

		public void setSendingApplication(SendingApplication sendingApplication) {
			this.sendingApplication = sendingApplication;
		}

		public void setMessageDate(String messageDate) {
			this.messageDate = messageDate;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public void setTestDeliveryFlag(boolean testDeliveryFlag) {
			this.testDeliveryFlag = testDeliveryFlag;
		}
	}

	// Identifies the sending software; its three children also use the eCH-0058 namespace.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(propOrder = { "manufacturer", "product", "productVersion" })
	public static class SendingApplication {
		@XmlElement(namespace = ECH_0058, required = true)
		protected String manufacturer;
		@XmlElement(namespace = ECH_0058, required = true)
		protected String product;
		@XmlElement(namespace = ECH_0058, required = true)
		protected String productVersion;

		// JAXB needs a no-argument constructor, and declaring the three-argument one removes the
		// implicit default.
		public SendingApplication() {
		}

		public SendingApplication(String manufacturer, String product, String productVersion) {
			this.manufacturer = manufacturer;
			this.product = product;
			this.productVersion = productVersion;
		}
	}

	// name = "" makes this an anonymous type, inlined in the content element instead of a named
	// schema type.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "spidCategory", "responseLanguage", "searchPerson" })
	public static class Content {
		// The element is named SPIDCategory in capitals, not after the field.
		@XmlElement(name = "SPIDCategory", required = true)
		protected String spidCategory;
		@XmlElement(required = true)
		protected String responseLanguage;
		@XmlElement(required = true)
		protected SearchPerson searchPerson;

		public void setSPIDCategory(String spidCategory) {
			this.spidCategory = spidCategory;
		}

		public void setResponseLanguage(String responseLanguage) {
			this.responseLanguage = responseLanguage;
		}

		public void setSearchPerson(SearchPerson searchPerson) {
			this.searchPerson = searchPerson;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(propOrder = { "detailLevelOfResponse", "searchedPerson" })
	public static class SearchPerson {
		// algorithm is written as an attribute of searchPerson; attributes take no place in
		// propOrder.
		@XmlAttribute
		protected String algorithm;
		// Unannotated, so it maps to an element named after the field; null writes nothing.
		protected String detailLevelOfResponse;
		@XmlElement(required = true)
		protected SearchedPerson searchedPerson;

		public void setAlgorithm(String algorithm) {
			this.algorithm = algorithm;
		}

		public void setDetailLevelOfResponse(String detailLevelOfResponse) {
			this.detailLevelOfResponse = detailLevelOfResponse;
		}

		public void setSearchedPerson(SearchedPerson searchedPerson) {
			this.searchedPerson = searchedPerson;
		}
	}

	/** The known traits of the person searched; sex is eCH-0044 (1 male, 2 female, 3 unknown), dateOfBirth yyyy-MM-dd. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(propOrder = { "vn", "firstName", "officialName", "sex", "dateOfBirth" })
	public static class SearchedPerson {
		// A null trait writes no element, so the search carries only the traits that were set.
		protected String vn;
		protected String firstName;
		protected String officialName;
		protected String sex;
		protected String dateOfBirth;

		public void setVn(String vn) {
			this.vn = vn;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public void setOfficialName(String officialName) {
			this.officialName = officialName;
		}

		public void setSex(String sex) {
			this.sex = sex;
		}

		public void setDateOfBirth(String dateOfBirth) {
			this.dateOfBirth = dateOfBirth;
		}
	}
}
