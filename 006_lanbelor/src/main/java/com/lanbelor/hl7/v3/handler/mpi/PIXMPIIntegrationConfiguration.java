/*
 * Reads every setting once, in the constructor, into final fields that the getters return
 * unchanged. The domain and the two service clients come from the configuration's filter, under
 * keys of the parent class. The forward-queue DataSource comes from a JNDI lookup, and the two
 * resolver lists come from the children of named resources. A failed JNDI lookup aborts
 * construction with a CodeSystemException that names the configuration's place in the hierarchy.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.hl7.client.V3ClientResource;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The configuration a PIX MPI integration handler reads from its configuration object: the
 * community domain, the XDS and KBS service clients and the forward-queue (FQ) settings.
 */
public class PIXMPIIntegrationConfiguration extends MPIIntegrationConfiguration
{
	// forward queue: JNDI name of its DataSource, insert within the SUSI transaction, resolvers
	// (children of these resources) of the DTO fields and of the DTO properties
	protected static final String CFG_KEY_FQ_DATASOURCE = "fqDatasource";
	protected static final String CFG_KEY_FQ_USE_TRANSACTION = "fqUseTransaction";
	protected static final String CFG_KEY_FQ_DTO_VALUE_RESOLVER = "fqDtoValueResolver";
	protected static final String CFG_KEY_FQ_DTO_PROPS_VALUE_RESOLVER = "fqDtoPropsValueResolver";

	private final Domain communityDomain;
	private final V3ClientResource<?> xdsServiceClient;
	private final V3ClientResource<?> kbsServiceClient;
	private final DataSource fqDataSource;
	private final boolean fqUseTransaction;
	private final List<ValueResolverBase> fqDtoValueResolver;
	private final List<ValueResolverBase> fqDtoPropsValueResolver;

	public PIXMPIIntegrationConfiguration(SusiResource cfg) throws CodeSystemException
	{
		communityDomain = cfg.filter().domain(CFG_KEY_COMMUNITY_DOMAIN);
		xdsServiceClient = cfg.filter().resource(CFG_KEY_XDS_SERVICE_CLIENT);
		kbsServiceClient = cfg.filter().resource(CFG_KEY_KBS_SERVICE_CLIENT);
		try
		{
			// The JNDI name defaults to java:/fq when the attribute is absent. A new
			// InitialContext is created for each configuration, and the cast fails with
			// ClassCastException if the name is bound to something other than a DataSource.
			fqDataSource = (DataSource) new InitialContext().lookup(cfg.getAttrVal(CFG_KEY_FQ_DATASOURCE, "java:/fq"));
		}
		catch(NamingException e)
		{
			throw new CodeSystemException("no FQ DataSource for " + cfg.buildCfgHierarchyInfo(), e);
		}
		// Off unless the attribute says otherwise.
		fqUseTransaction = cfg.getAttrValBool(CFG_KEY_FQ_USE_TRANSACTION, false);
		fqDtoValueResolver = resolvers(cfg, CFG_KEY_FQ_DTO_VALUE_RESOLVER);
		fqDtoPropsValueResolver = resolvers(cfg, CFG_KEY_FQ_DTO_PROPS_VALUE_RESOLVER);
	}

	/**
	 * Returns an empty list when no resource is configured under the key, so callers never get
	 * null; otherwise it returns the list IteratorCOBImpl builds from the resource's children.
	 */
	private static List<ValueResolverBase> resolvers(SusiResource cfg, String key)
	{
		SusiResource r = cfg.filter().resource(key);
		return r == null ? new ArrayList<ValueResolverBase>() : new IteratorCOBImpl<ValueResolverBase>(ValueResolverBase.class, r.getChilds()).getList();
	}

	public Domain getCommunityDomain()
	{
		return communityDomain;
	}

	public V3ClientResource<?> getXdsServiceClient()
	{
		return xdsServiceClient;
	}

	public V3ClientResource<?> getKbsServiceClient()
	{
		return kbsServiceClient;
	}

	public DataSource getFQDataSource()
	{
		return fqDataSource;
	}

	public boolean isFQUseTransaction()
	{
		return fqUseTransaction;
	}

	/**
	 * Both resolver getters return the list built in the constructor, not a copy.
	 */
	public List<ValueResolverBase> getFQDtoValueResolver()
	{
		return fqDtoValueResolver;
	}

	public List<ValueResolverBase> getFQDtoPropsValueResolver()
	{
		return fqDtoPropsValueResolver;
	}
}
