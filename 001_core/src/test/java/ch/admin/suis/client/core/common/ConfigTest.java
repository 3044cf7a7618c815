/*
 * Checks the Config singleton against a properties file. The test reads the URL, mandator,
 * comma-split language list, proxy flag and help URL. It then writes changes through setters and
 * confirms a fresh read of the same file sees them. Finally it checks behaviour on an empty
 * configuration and on null. All steps share one Config instance, so their order matters.
 */
package ch.admin.suis.client.core.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    File dir;

    @Test
    void readsAndSavesTheClientSettings() throws Exception {
        File file = new File(dir, "client.properties");
        // Properties files are written in ISO-8859-1, the encoding PropertiesConfiguration reads
        // by default. possible_lang=de,fr,it is split on the commas into three languages.
        Files.write(file.toPath(), ("validator_url=http://localhost:8080/validator\nmandator=demo\n"
                + "language=de\npossible_lang=de,fr,it\nproxy_enabled=false\nurl_help=http://localhost/help\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        Config config = Config.getInstance();
        config.init(new PropertiesConfiguration(file));
        assertEquals("http://localhost:8080/validator", config.getWebserviceUrl());
        assertEquals("demo", config.getDefaultMandator());
        assertArrayEquals(new String[] { "de", "fr", "it" }, config.getAllLanguages());
        assertFalse(config.isProxyEnabled());
        assertEquals("http://localhost/help", config.getUrlHelp());

        config.setProxyHost("proxy.local");
        config.setProxyPort("3128");
        config.setProxyEnabled(true);
        config.setLanguage("fr");
        // A new PropertiesConfiguration rereads the file, so these checks pass only if each setter
        // has already saved its value to disk.
        PropertiesConfiguration saved = new PropertiesConfiguration(file);
        assertEquals("proxy.local", saved.getString(ConstConfig.PROXY_HOST));
        assertEquals("3128", saved.getString(ConstConfig.PROXY_PORT));
        assertTrue(saved.getBoolean(ConstConfig.PROXY_ENABLED));
        assertEquals("fr", saved.getString(ConstConfig.LANGUAGE));

        // Config is one shared instance, so this re-init replaces the file-backed settings for any
        // later user in the same JVM.
        config.init(new PropertiesConfiguration());
        assertEquals(0, config.getAllLanguages().length);
        // An absent boolean key throws NoSuchElementException instead of giving false. An absent
        // list gives an empty array.
        assertThrows(java.util.NoSuchElementException.class, config::isProxyEnabled);
        assertThrows(IllegalArgumentException.class, () -> config.init(null));
    }
}
