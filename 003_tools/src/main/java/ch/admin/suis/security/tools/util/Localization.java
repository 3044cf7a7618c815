package ch.admin.suis.security.tools.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Texts of the PIN and alias dialogs, from the bundle ch.admin.suis.security.tools.util.messages.
 */
public class Localization {

    private static final String BUNDLE = "ch.admin.suis.security.tools.util.messages";

    private final ResourceBundle bundle;

    public Localization(Locale locale) {
        // A null locale falls back to the JVM default locale.
        bundle = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale);
    }

    /**
     * @param key one of pinTitle, pinText, ok, cancel, aliasText, aliasTitle
     * @return the text for the key
     */
    public String get(String key) {
        // An unknown key throws MissingResourceException; this never returns null.
        return bundle.getString(key);
    }
}
