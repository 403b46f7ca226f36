/*
 * Lists the values the client reads from its stored configuration resource.
 */
package com.lanbelor.restfulatna.client.configuration.cs;

import com.lanbelor.config.interfaces.WSE;

public interface RESTFulATNAConfiguration {


    int getDstuVersion();

    int getConnectionTimeout();

    int getSocketTimeout();

    /**
     * Returned as raw text. RESTFulATNAClientConfiguration maps it to DAY or SECOND.
     */
    String getDateFromFormat();

    String getDateToFormat();

    String getBundleEncodeType();

    WSE getARREndpoint();

}
