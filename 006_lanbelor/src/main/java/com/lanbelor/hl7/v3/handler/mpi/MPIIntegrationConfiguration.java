/*
 * Holds the configuration key names used by the MPI handlers and has no state or behaviour. Its
 * protected constants are visible to subclasses and to classes in this package, such as
 * MPIExtractionHandler, which reads the community domain key.
 */
package com.lanbelor.hl7.v3.handler.mpi;

public abstract class MPIIntegrationConfiguration
{
	// client references
	protected static final String CFG_KEY_MPI_PDQ_SUPPLIER_CLIENT = "mpiPdqClient";
	/**
	 * Each value is the name of a configuration entry. Changing a value changes which entry is
	 * read, while renaming a constant does not.
	 */
	protected static final String CFG_KEY_MPI_PIX_MANAGER_CLIENT = "mpiPixClient";
	protected static final String CFG_KEY_LOCAL_PDQ_SUPPLIER_CLIENT = "localPdqClient";
	protected static final String CFG_KEY_LOCAL_PIX_MANAGER_CLIENT = "localPixClient";
	protected static final String CFG_KEY_XDS_SERVICE_CLIENT = "xdsServiceClient";
	protected static final String CFG_KEY_KBS_SERVICE_CLIENT = "kbsServiceClient";
	protected static final String CFG_KEY_FQ_THREAD_GROUP = "fqThreadGroup";
	protected static final String CFG_KEY_FEED_MPI_MATCH_ALGORITHM = "feedMPIMatchAlgorithm";
	protected static final String CFG_KEY_LOCAL_PDQ_SUPPLIER_MATCH_ALGORITHM = "localPdqMatchAlgorithm";
	protected static final String CFG_KEY_DEFAULT_MPI_MATCH_ALGORITHM = "defaultMPIMatchAlgorithm";
	//configuration params
	protected static final String CFG_KEY_NO_LOCAL_QUERY_FORWARD = "noLocalQueryForward";
	/**
	 * Switches, client references, domains and merge settings all share one flat key namespace, so
	 * each value here has to stay distinct from the others.
	 */
	protected static final String CFG_KEY_SSN_VALIDATION_ENABLED = "ssnValidationEnabled";
	protected static final String CFG_KEY_OUTGOING_MPI_XML_VALIDATION_ENABLED = "outgoingMPIXMLValidationEnabled";
	protected static final String CFG_KEY_ATTACH_SAML_ASSERTION_ENABLED = "attachSamlAssertionEnabled";
	protected static final String CFG_KEY_QUERY_ADAPTATION_ENABLED = "queryAdaptationEnabled";

	// org, domain class references
	protected static final String CFG_KEY_ORGANIZATION_NAME = "organizationName";
	protected static final String CFG_KEY_REGIONAL_DOMAIN = "regionalDomain";
	/**
	 * Looked up through handler().filter().domain(...) in MPIExtractionHandler, whose preExecute
	 * strips ids rooted in this domain.
	 */
	protected static final String CFG_KEY_COMMUNITY_DOMAIN = "communityDomain";
	protected static final String CFG_KEY_SSN_DOMAIN = "SSNDomain";
	protected static final String CFG_KEY_DOMAIN_OF_INTEREST = "domainOfInterest";
	protected static final String CFG_KEY_NOTIFICATION_DOMAINS = "notificationDomains";
	protected static final String CFG_KEY_SOURCE_DOMAINS = "sourceDomains";
	protected static final String CFG_KEY_GLOBAL_PATIENT_DOMAIN = "globalPatientDomain";
	protected static final String CFG_KEY_MPI_DOMAIN = "mpiDomain";
	protected static final String CFG_KEY_BPKGH_DOMAIN = "bPKGHDomain";
	
	//merge configs
	protected static final String CFG_KEY_MERGE_KNOWN_PATIENT_ID = "mergeKnownPatientId";
	/**
	 * The merge, CPID and review settings are keyed the same way; only the string values matter at
	 * lookup.
	 */
	protected static final String CFG_KEY_MERGE_MESSAGE_FOR_DELETE = "mergeMessageForDelete";
	protected static final String CFG_KEY_HASH_CPID = "hashCPID";
	protected static final String CFG_KEY_ENCRYPT_CPID = "encryptCPID";
	protected static final String CFG_KEY_CPID_ENCRYPTION_KEY = "CPIDEncryptionKey";
	
	protected static final String CFG_KEY_REVIEW_SERVICE_ENDPOINT = "reviewServiceEndpoint";
	protected static final String CFG_KEY_USE_CASE_STATE_MAPPING = "useCaseStateMapping";
}
