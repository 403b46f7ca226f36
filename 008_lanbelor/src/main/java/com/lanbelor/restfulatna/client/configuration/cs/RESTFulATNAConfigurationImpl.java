/*
 * Stored configuration resource whose fields are filled from its attributes in afterInitCS. It
 * then serves them through RESTFulATNAConfiguration to RESTFulATNAClientConfiguration.
 */
package com.lanbelor.restfulatna.client.configuration.cs;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

public class RESTFulATNAConfigurationImpl extends SusiResourceImpl implements RESTFulATNAConfiguration {

    private static final long serialVersionUID = 1172997788537133986L;

    private int connectionTimeout;
    private int socketTimeout;
    private int dstuVersion;
    private String dateFromFormat;
    private String dateToFormat;
    private String bundleType;
    private WSE arr;

    public RESTFulATNAConfigurationImpl() {
        super();
    }

    /**
     * Reads each setting from the resource's attributes. The attribute names do not always match
     * the field names: "connectTimeout" fills connectionTimeout, and "encode" fills bundleType.
     * The getters return these cached copies, so they reflect the attributes as they stood when
     * this method last ran.
     */
    public void afterInitCS() throws CodeSystemException {
        this.connectionTimeout = getAttrValInt("connectTimeout");
        this.socketTimeout = getAttrValInt("socketTimeout");
        this.dstuVersion = getAttrValInt("dstuVersion");
        this.dateFromFormat = getAttrVal("dateFromFormat");
        this.dateToFormat = getAttrVal("dateToFormat");
        this.bundleType = getAttrVal("encode");
        // Picks the web service endpoint selected by "TCP". If none is found, this may stay null,
        // which RESTFulATNAClientConfiguration treats as a startup error.
        this.arr = filter().wsEndoint("TCP");
    }


    @Override
    public int getDstuVersion() {
        return dstuVersion;
    }

    @Override
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    @Override
    public int getSocketTimeout() {
        return socketTimeout;
    }

    @Override
    public String getDateFromFormat() {
        return dateFromFormat;
    }

    @Override
    public String getDateToFormat() {
        return dateToFormat;
    }

    @Override
    public String getBundleEncodeType() {
        return bundleType;
    }

    @Override
    public WSE getARREndpoint() {
        return arr;
    }

}
