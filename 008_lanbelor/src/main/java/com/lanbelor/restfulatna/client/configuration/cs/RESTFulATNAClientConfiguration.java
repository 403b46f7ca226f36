/*
 * Holds the client settings as a lazily built singleton. The constructor registers the class model
 * and calls reload(), which opens the configuration once, attaches a reload listener, then fetches
 * the resource and copies its values into typed fields through doStartup. Later reloads arrive
 * through reload(SusiCfg). That call swaps the shared static configuration handle and repeats the
 * same fetch-and-copy. The getters return whatever the last successful doStartup stored.
 */
package com.lanbelor.restfulatna.client.configuration.cs;

import com.lanbelor.codesystem.model.CS;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RESTFulATNAClientConfiguration {

    public enum DATE_FORMAT {
        DAY,
        SECOND
    }

    public enum BUNDLE_TYPE {
        JSON,
        XML
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile RESTFulATNAClientConfiguration instance = null;

    private final Logger logger = LogManager.getLogger(RESTFulATNAClientConfiguration.class);

    private int connectionTimeout;
    private int socketTimeout;
    private int dstuVersion;
    private DATE_FORMAT dateFromFormat;
    private DATE_FORMAT dateToFormat;
    private BUNDLE_TYPE bundleType;
    private WSE arr;
    private URL url;

    /**
     * Static and shared by every reload. The first reload() fills it, and reload(SusiCfg) replaces
     * it.
     */
    private static SusiCfg susiCfg = null;
    private static final String CONFIG_NAME = "RESTFulATNAClientConfig";

    private static RESTFulATNAConfiguration configuration;

    public synchronized void reload() throws Exception {
        // Only the first call opens the configuration and attaches a listener. Later calls reuse
        // the stored handle.
        if (susiCfg == null) {
            susiCfg = new SUSICfgAccess(CONFIG_NAME).cfg();
            addListener(susiCfg, new ConfigurationReloader());
        }

        configuration = (RESTFulATNAConfiguration) susiCfg.filter().resource(CONFIG_NAME);
        doStartup();
    }

    public synchronized void reload(SusiCfg cs) throws Exception {
        susiCfg = cs;
        addListener(susiCfg, new ConfigurationReloader());
        // susiCfg is now non-null, so reload() skips its opening branch and goes straight to
        // fetching the resource.
        reload();
    }

    /**
     * Adds a listener only if no ConfigurationReloader is already registered, so repeated reloads
     * do not stack duplicates. If listing the listeners throws, found stays false and the listener
     * is added anyway.
     */
    private void addListener(SusiCfg susiCfg, ConfigurationReloader listener) {
        boolean found = false;
        try {
        	found = ((CS) susiCfg).listeners().stream().filter(x -> x instanceof ConfigurationReloader).findAny().isPresent();
        } catch (Exception e) {}
        if (!found) {
            susiCfg.addListener(listener);
        }
    }


    public static RESTFulATNAClientConfiguration getInstance() {
        if (instance == null) {
            synchronized (RESTFulATNAClientConfiguration.class) {
                if (instance == null) {
                    try {
                        instance = new RESTFulATNAClientConfiguration();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IllegalStateException("Unable to instantiate the AuditRepositoryClientConfiguration: " + e.getMessage(), e);
                    }
                }
            }
        }

        return instance;
    }


    /**
     * Registers the class definition before reload() so the resource can be looked up as
     * RESTFulATNAConfigurationImpl. Any failure, including Errors, becomes an
     * IllegalStateException.
     */
    private RESTFulATNAClientConfiguration() {
        try {
            long start = System.currentTimeMillis();

            COBClassModelRESTFulATNAClient.init();
            this.reload();

            long stop = System.currentTimeMillis();
            long time = (stop - start);
            logger.info("Loaded configuration for the RESTFulATNA. It took " + time + " millis");
        } catch (Throwable e) {
            logger.error("Error while processing the configuration: " + e.getMessage(), e);
            throw new IllegalStateException("Unable to get the configuration: " + e.getMessage(), e);
        }
    }


    /**
     * Copies values from the static configuration, so reload must assign that configuration first.
     */
    private void doStartup() throws Exception {
        logger.info("Loading a new configuration");

        dstuVersion = configuration.getDstuVersion();
        connectionTimeout = configuration.getConnectionTimeout();
        socketTimeout = configuration.getSocketTimeout();

        // The match ignores case. For example, "Second" or "SECOND" gives SECOND, while "day" or
        // any other text gives DAY. A null value throws a NullPointerException.
        if (configuration.getDateToFormat().equalsIgnoreCase("second")) {
            dateToFormat = DATE_FORMAT.SECOND;
        } else {
            dateToFormat = DATE_FORMAT.DAY;
        }

        if (configuration.getDateFromFormat().equalsIgnoreCase("second")) {
            dateFromFormat = DATE_FORMAT.SECOND;
        } else {
            dateFromFormat = DATE_FORMAT.DAY;
        }

        // Only "xml", in any case, selects XML. Everything else falls back to JSON.
        if (configuration.getBundleEncodeType().equalsIgnoreCase("xml")) {
            bundleType = BUNDLE_TYPE.XML;
        } else {
            bundleType = BUNDLE_TYPE.JSON;
        }

        WSE wse = configuration.getARREndpoint();
        // Throwing here leaves arr and url as they were, but the timeouts, version and formats
        // have already been overwritten.
        if (wse == null) {
            throw new Exception("No ARR endpoint found in the configuration");
        }

        arr = wse;
        url = wse.URL();
    }



    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getDstuVersion() {
        return dstuVersion;
    }

    public DATE_FORMAT getDateFromFormat() {
        return dateFromFormat;
    }

    public DATE_FORMAT getDateToFormat() {
        return dateToFormat;
    }

    public BUNDLE_TYPE getBundleType() {
        return bundleType;
    }

    public WSE getArr() {
        return arr;
    }

    public URL getUrl() {
        return url;
    }

    public static SusiCfg getSusiCfg() {
        return susiCfg;
    }

    public static RESTFulATNAConfiguration getConfiguration() {
        return configuration;
    }
}
