package ch.admin.suis.security.tools.timestamp;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * This class encapsulates the usage of a remote TIMESTAMP AUTHORITY (TSA).
 */
public class TSAClientSecurityTools {

    private static final Logger LOGGER = Logger.getLogger(TSAClientSecurityTools.class);

    private final List<TimestampConfiguration> tsConfigs;

    /**
     * Constructor
     *
     * @param tsaConfigs list with timestamp configurations
     */
    public TSAClientSecurityTools(TimestampConfiguration... tsaConfigs) {
        // Arrays.asList is fixed-size and backed by the caller's array. The order given is the
        // order in which servers are tried.
        this.tsConfigs = Arrays.asList(tsaConfigs);
    }        
    
    /**
     * Constructor
     *
     * @param tsaServerUrls list of Timestamp Authority Server URLs. Different Servers will be tried consecutively until one is successful.
     */
    public TSAClientSecurityTools(String... tsaServerUrls) {
        this(Arrays.asList(tsaServerUrls));
    }
    
    /**
     * Constructor
     *
     * @param tsaServerUrls list of Timestamp Authority Server URLs. Different Servers will be tried consecutively until one is successful.
     */
    public TSAClientSecurityTools(List<String> tsaServerUrls) {        
        // One configuration per URL with default settings, kept in the given order.
        tsConfigs = new ArrayList<TimestampConfiguration>(tsaServerUrls.size());
        for (String url : tsaServerUrls) {
            tsConfigs.add(new TimestampConfiguration(url));
        }               
    }
    
    /**
     * Requests an timestamp from the configured timestamp server.
     * 
     * @param signedData cms signed data
     * @return {@link CMSSignedData} object with timestamp/time of signing (unauthenticated attribute)
     * @throws TSAClientSecurityToolsException
     * @throws SecurityToolsException
     */
    public CMSSignedData requestTimeStamp(CMSSignedData signedData) throws TSAClientSecurityToolsException, SecurityToolsException {
        byte hash[] = TSAUtil.generateHashForTsaRequest(signedData);
        TimeStampToken tok = requestTimeStampToken(hash);

        return TSAUtil.addTimeStampToken(signedData, tok);
    }

    /**
     * Requests an timestamp token from the configured timestamp server.
     * 
     * @param hash pre-calculated hash
     * @return TimeStampToken timestamp/time of signing
     */
    public TimeStampToken requestTimeStampToken(byte[] hash) throws TSAClientSecurityToolsException {
        
        TSAClientSecurityToolsException lastException = null;
        // Servers are tried in list order. The first token returned wins, and later servers are
        // not contacted.
        for (TimestampConfiguration config : tsConfigs) {
            try {
                TSAClientSecurityToolsImpl client = new TSAClientSecurityToolsImpl(config);
                return client.requestTimeStampToken(hash);
            } catch (Exception ex) {
                LOGGER.warn("TSA Server error. " + ex.getMessage());
                // Only the most recent failure is kept for the final throw; earlier ones appear
                // only in the log.
                lastException = new TSAClientSecurityToolsException(ex);
            }
        }
        
        // Still null only when the list was empty, so no server was tried.
        if (lastException == null) {
            lastException = new TSAClientSecurityToolsException("No TSA Server configured!");
        }
        
        throw lastException;        
    }

}
