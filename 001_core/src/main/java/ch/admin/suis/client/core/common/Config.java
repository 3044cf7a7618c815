package ch.admin.suis.client.core.common;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Helper class to manage possible configuration values.
 */
public class Config {
    private static final Logger LOGGER = Logger.getLogger(Config.class);
    /** The underlying configuration. */
    private PropertiesConfiguration configuration;

    /**
     * Created eagerly at class load, so getInstance never returns null, but every getter throws
     * NullPointerException until init has been called.
     */
    private static final Config instance = new Config();

    private Config() {
        // Static singleton
    }

    /**
     * Must run before any getter or setter; calling it again replaces the configuration for every
     * caller sharing this instance.
     */
    public void init(final PropertiesConfiguration config) {
        // Rejecting null here keeps the NullPointerException out of the later getters.
        Validate.notNull(config, "config must not be null");
        this.configuration = config;
    }

    /**
     * get the validator URL.
     *
     * @return String with the webservice URL
     */
    public String getWebserviceUrl() {
        return this.configuration.getString(ConstConfig.VALIDATOR_URL);
    }

    public String getDefaultMandator() {
        return this.configuration.getString(ConstConfig.MANDATOR);
    }

    /**
     * Get the only instance of the Config object. This is built on the singleton principle.
     *
     * @return instance of Config
     */
    public static Config getInstance() {
        return instance;
    }

    /**
     * Gets the selected proxy host.
     *
     * @return String proxy host
     */
    public String getProxyHost() {
        return this.configuration.getString(ConstConfig.PROXY_HOST);
    }

    /**
     * Gets the selected proxy port.
     *
     * @return String proxy port
     */
    public String getProxyPort() {
        return this.configuration.getString(ConstConfig.PROXY_PORT);
    }

    /**
     * Is proxy enabled on this configuration.
     *
     * @return returns whether the proxy functionality is enabled
     */
    public boolean isProxyEnabled() {
        // getBoolean on PropertiesConfiguration throws when the key is absent, unlike getString,
        // which returns null.
        return this.configuration.getBoolean(ConstConfig.PROXY_ENABLED);
    }

    /**
     * Each setter writes the whole configuration back to its file at once, so a save failure
     * surfaces as ConfigurationException after the in-memory value has already changed.
     */
    public void setProxyHost(final String proxy) throws ConfigurationException {
        LOGGER.info("Changing proxy host to: " + proxy);
        this.configuration.setProperty(ConstConfig.PROXY_HOST, proxy);
        this.configuration.save();
    }

    public void setProxyPort(final String port) throws ConfigurationException {
        LOGGER.info("Changing proxy port to: " + port);
        this.configuration.setProperty(ConstConfig.PROXY_PORT, port);
        this.configuration.save();
    }

    public void setProxyEnabled(final boolean enable) throws ConfigurationException {
        LOGGER.info("Changing proxy_enabled to: " + enable);
        this.configuration.setProperty(ConstConfig.PROXY_ENABLED, enable);
        this.configuration.save();
    }

    public void setLanguage(final String lang) throws ConfigurationException {
        LOGGER.info("Changing language to: " + lang);
        this.configuration.setProperty(ConstConfig.LANGUAGE, lang);
        this.configuration.save();
    }

    public String getLanguage() {
        return this.configuration.getString(ConstConfig.LANGUAGE);
    }

    /**
     * A comma-separated value yields several entries; an absent key yields an empty array.
     */
    public String[] getAllLanguages() {
        return this.configuration.getStringArray(ConstConfig.POSSIBLE_LANGUAGES);
    }

    public String getUrlHelp() {
        return this.configuration.getString(ConstConfig.URL_HELP);
    }

    public String getUrlRelNotes() {
        return this.configuration.getString(ConstConfig.URL_RELNOTES);
    }

    public String getUrlEgov() {
        return this.configuration.getString(ConstConfig.URL_EGOV);
    }
}
