/*
 * Holds the connection settings for one timestamp authority server as a mutable bean: a URL given
 * at construction, an optional account and password, and a timeout. TSAClientSecurityTools builds
 * one per server URL and tries each in list order until a request succeeds.
 */
package ch.admin.suis.security.tools.timestamp;

import java.io.Serializable;

/**
 * Connection settings for a timestamp authority (TSA) server.
 */
public class TimestampConfiguration implements Serializable {

    private String timeStampingAuthorityURL;
    /**
     * Account and password stay null unless their setters are called, because the URL-only
     * constructor never sets them.
     */
    private String timeStampingAuthorityAccount;
    private String timeStampingAuthorityPassword;
    /**
     * The default of 10000 applies until setTimeout is called; setTimeout stores any int without a
     * range check, including zero or negative values.
     */
    private int timeout = 10000;

    /**
     * Constructor 
     */
    public TimestampConfiguration(String tsaUrl) {
        timeStampingAuthorityURL = tsaUrl;
    }
    
    /** 
     * Returns timeout for the connection with the TSA-Server.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Set timeout for the connection with the TSA-Server.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    public String getTimeStampingAuthorityAccount() {
        return timeStampingAuthorityAccount;
    }

    public void setTimeStampingAuthorityAccount(String timeStampingAuthorityAccount) {
        this.timeStampingAuthorityAccount = timeStampingAuthorityAccount;
    }

    public String getTimeStampingAuthorityPassword() {
        return timeStampingAuthorityPassword;
    }

    public void setTimeStampingAuthorityPassword(String timeStampingAuthorityPassword) {
        this.timeStampingAuthorityPassword = timeStampingAuthorityPassword;
    }

    public String getTimeStampingAuthorityURL() {
        return timeStampingAuthorityURL;
    }

    public void setTimeStampingAuthorityURL(String timeStampingAuthorityURL) {
        this.timeStampingAuthorityURL = timeStampingAuthorityURL;
    }

}
