/*
 * Checks PluginConfig.load. When config.toml is missing, load writes the bundled /config.toml
 * resource byte for byte. When the file exists, load keeps the user's keys, fills the rest from
 * code defaults and leaves the file unchanged.
 */
package com.dorvovio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginConfigTest {

    @TempDir Path dir;

    @Test
    void firstLoadCopiesTheBundledConfigWhichHoldsTheCodeDefaults() throws Exception {
        // This directory does not exist yet, so load must create it before writing the file.
        Path data = dir.resolve("plugins/dorvovio-plugin");
        PluginConfig bundled = PluginConfig.load(data);
        try (InputStream in = PluginConfig.class.getResourceAsStream("/config.toml")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(data.resolve("config.toml")));
        }

        Files.writeString(dir.resolve("config.toml"), "");
        PluginConfig defaults = PluginConfig.load(dir);
        // An empty file yields every code default, so matching each public field against the
        // bundled load shows the bundled values equal those defaults.
        for (Field field : PluginConfig.class.getFields()) {
            assertEquals(field.get(defaults), field.get(bundled), field.getName());
        }
    }

    @Test
    void userFileKeepsItsKeysTakesDefaultsForTheRestAndIsNotOverwritten() throws Exception {
        String user = "[backend]\nport = 25565\n\n[idle_shutdown]\nenabled = false\n";
        Files.writeString(dir.resolve("config.toml"), user);

        PluginConfig config = PluginConfig.load(dir);
        assertEquals(25565, config.backendPort);
        assertFalse(config.idleShutdownEnabled);
        assertEquals("127.0.0.1", config.backendHost);
        assertEquals(20, config.idleShutdownMinutes);
        assertEquals(user, Files.readString(dir.resolve("config.toml")));
    }
}
