/*
 * Holds the settings read from config.toml in the plugin's data directory, with each key falling
 * back to a built-in default when absent. load creates the folder, copies a bundled default file
 * on the first run, parses the file with toml4j and hands it to the private constructor, which is
 * the only way to build an instance. The fields are public and final, and the plugin reads them
 * directly.
 */
package com.dorvovio;

import com.moandjiezana.toml.Toml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class PluginConfig {

    public final String backendHost;
    public final int    backendPort;
    public final String serverPath;
    public final String startCommand;

    public final boolean idleShutdownEnabled;
    public final int     idleShutdownMinutes;
    public final String  shutdownCommand;

    public final String motdLine1;
    public final String motdLine2Default;
    public final String motdLine2Offline;
    public final String motdLine2Starting;

    public final String msgStarting;
    public final String msgAlreadyStarting;

    /**
     * Dotted keys address tables, so "backend.host" reads the host key inside the [backend] table.
     */
    private PluginConfig(Toml toml) {
        backendHost  = toml.getString("backend.host",  "127.0.0.1");
        // toml4j returns TOML integers as Long. intValue narrows them, and values outside the int
        // range wrap.
        backendPort  = toml.getLong("backend.port",   31121L).intValue();
        serverPath   = toml.getString("backend.path",  "/Users/player/Desktop/SMP");
        // The default start command and the default shutdown command target a screen session with
        // the same name, so changing the name in one requires the same change in the other.
        startCommand = toml.getString("backend.start_command", "screen -DmS Minecraft sh start.sh");

        idleShutdownEnabled = toml.getBoolean("idle_shutdown.enabled", true);
        // This value is compared against whole elapsed minutes in the idle check.
        idleShutdownMinutes = toml.getLong("idle_shutdown.minutes",    20L).intValue();
        shutdownCommand     = toml.getString("idle_shutdown.command",  "screen -S Minecraft -X stuff 'stop\n'");

        // MOTD and message strings stay as raw MiniMessage markup and are parsed each time they
        // are shown.
        motdLine1          = toml.getString("motd.line1",
            "<gold><bold>King Ed-World SMP</bold></gold> <dark_gray>|</dark_gray> <yellow>KES</yellow> <gray>+</gray> <yellow>KEHS</yellow> <gray>+</gray> <white>Friends</white>");
        motdLine2Default   = toml.getString("motd.line2_default",
            "<gray>Survive</gray> <dark_gray>•</dark_gray> <gray>Build</gray> <dark_gray>•</dark_gray> <gray>Dominate</gray> <dark_gray>|</dark_gray> <green>Join Today!</green>");
        motdLine2Offline   = toml.getString("motd.line2_offline",
            "<red>• OFFLINE</red> <dark_gray>|</dark_gray> <gray>Join to Start</gray>");
        motdLine2Starting  = toml.getString("motd.line2_starting",
            "<yellow>• STARTING… PLEASE WAIT</yellow>");

        msgStarting        = toml.getString("messages.starting",
            "<gold><bold>King Ed-World SMP</bold></gold>\n<green>The server is now starting up!</green>\n<gray>Give it 30–60 seconds, then join again.</gray>");
        msgAlreadyStarting = toml.getString("messages.already_starting",
            "<gold><bold>King Ed-World SMP</bold></gold>\n<yellow>Still starting up, hang tight!</yellow>\n<gray>Try again in a moment.</gray>");
    }

    public static PluginConfig load(Path pluginFolder) throws IOException {
        Path configFile = pluginFolder.resolve("config.toml");

        // createDirectories also creates any missing parent folders.
        if (!Files.exists(pluginFolder)) {
            Files.createDirectories(pluginFolder);
        }

        // First run: copy the default config out of the jar
        if (!Files.exists(configFile)) {
            // The leading slash resolves from the classpath root. A null stream means the resource
            // is missing, and turning it into an IOException makes onProxyInit log the problem and
            // stop.
            try (InputStream in = PluginConfig.class.getResourceAsStream("/config.toml")) {
                if (in == null) throw new IOException("Default config.toml not found in jar");
                // The existence check above means an edited file is never overwritten.
                Files.copy(in, configFile);
            }
        }

        // The file is read only when load runs, which the plugin does once at proxy
        // initialization.
        return new PluginConfig(new Toml().read(configFile.toFile()));
    }
}
