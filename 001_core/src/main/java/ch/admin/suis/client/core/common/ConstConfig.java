package ch.admin.suis.client.core.common;

/**
 * Holds all the constants needed inside of the client.
 */
public class ConstConfig {
    /**
     * Keys as they appear in the properties file, so renaming one breaks reading existing files.
     */
    public static final String VALIDATOR_URL = "validator_url";
    /** The configured URL to the Image for valid files. */
    public static final String IMAGE_VALID = "image_valid";
    public static final String PROXY_HOST = "proxy_host";
    public static final String PROXY_PORT = "proxy_port";
    /** The configured language. */
    public static final String LANGUAGE = "language";
    /** The set of possible languages. */
    public static final String POSSIBLE_LANGUAGES = "possible_lang";
    /** If the Proxy should be used. */
    public static final String PROXY_ENABLED = "proxy_enabled";
    /** The URL to the help screen for the client. */
    public static final String URL_HELP = "url_help";
    /** The URL to the release notes for the client. */
    public static final String URL_RELNOTES = "url_relnotes";
    /** The main URL to eGov. */
    public static final String URL_EGOV = "url_egov";

    /**
     * Read by Config.getDefaultMandator.
     */
    public static final String MANDATOR = "mandator";
}
