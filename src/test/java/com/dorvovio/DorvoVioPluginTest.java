/*
 * Drives DorvoVioPlugin through an anonymous ProxyServer, so startup, ping, join, health and
 * idle-shutdown behaviour are checked without a proxy or game server. Each test writes config.toml
 * into a temp directory that aims the backend at a free local port. The backend counts as up only
 * while the test holds a ServerSocket on that port. Launch and stop commands leave files behind,
 * and appears polls for those files.
 */
package com.dorvovio;

import static org.junit.jupiter.api.Assertions.*;

import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plugin as the proxy does. Tasks without a delay run at once; a delayed one waits in
 * {@link #pending}, keyed by its delay in seconds, until a test runs it as the loop's next pass.
 */
class DorvoVioPluginTest {

    @TempDir Path dir;
    /**
     * At most one task per delay, because put replaces an earlier task with the same delay; a loop
     * that reschedules itself only refills its own slot.
     */
    private final Map<Long, Runnable> pending = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final List<String> kicks = new ArrayList<>();
    private int port;
    private ServerSocket backend;
    private DorvoVioPlugin plugin;

    private final ProxyServer proxy = new ProxyServer() {
        @Override
        public Scheduler getScheduler() {
            return (owner, task) -> new Scheduler.TaskBuilder() {
                private long seconds;

                @Override
                public Scheduler.TaskBuilder delay(long time, TimeUnit unit) {
                    // toSeconds truncates, so any delay under one second becomes 0 and runs at
                    // once in schedule.
                    seconds = unit.toSeconds(time);
                    return this;
                }

                @Override
                public void schedule() {
                    // Runs on the caller's thread before schedule returns, so zero-delay work
                    // finishes inside the plugin call that scheduled it.
                    if (seconds == 0) task.run();
                    else pending.put(seconds, task);
                }
            };
        }

        @Override
        public Collection<Player> getAllPlayers() {
            // Returns the live list, so adding or clearing players in a test changes what the
            // plugin's next idle pass sees.
            return players;
        }
    };

    @BeforeEach
    void pickFreePort() throws IOException {
        // Port 0 lets the OS pick a free port; the probe closes at once, so the backend stays down
        // until listen binds the same port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
    }

    @AfterEach
    void stopBackend() throws IOException {
        if (backend != null) backend.close();
    }

    private void listen() throws IOException {
        // Nothing calls accept, but a TCP connect still completes while the backlog of 50 has
        // room.
        backend = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    private void start(Path backendPath, String idleShutdown) throws IOException {
        // An empty idleShutdown leaves the idle_shutdown table without keys; the tests expect the
        // start command to run in backend.path, so launches gets one line per launch.
        Files.writeString(dir.resolve("config.toml"), String.join("\n", "[backend]", "port = " + port,
            "path = \"" + backendPath + "\"", "start_command = \"echo launched >> launches\"",
            "[idle_shutdown]", idleShutdown));
        // Each call builds a new plugin over the same proxy, pending map and temp directory,
        // overwriting the earlier config.
        plugin = new DorvoVioPlugin(proxy, Logger.getLogger("test"), dir);
        plugin.onProxyInit(new ProxyInitializeEvent());
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private String ping() {
        ProxyPingEvent event = new ProxyPingEvent(new ServerPing(Component.empty()));
        plugin.onPing(event);
        return plain(event.getPing().getDescriptionComponent());
    }

    private boolean join() {
        ServerPreConnectEvent event = new ServerPreConnectEvent(reason -> kicks.add(plain(reason)));
        plugin.onPlayerJoin(event);
        return event.getResult().isAllowed();
    }

    private void nextPass(long seconds) {
        // Removing before running lets the task put itself back under the same delay; with nothing
        // waiting at that delay, remove returns null and run throws NullPointerException.
        pending.remove(seconds).run();
    }

    private static boolean appears(Path file) throws InterruptedException {
        // Waits up to 100 tries of 50 ms, about 5 s, because the command's file may appear after
        // the plugin call returns.
        for (int i = 0; i < 100 && !Files.exists(file); i++) Thread.sleep(50);
        return Files.exists(file);
    }

    @Test
    void startAdoptsAListeningBackendAndOtherwiseWaitsOffline() throws IOException {
        start(dir, "");
        assertTrue(ping().startsWith("King Ed-World SMP"));
        assertTrue(ping().endsWith("• OFFLINE | Join to Start"));
        assertTrue(pending.isEmpty());

        // With a listener the backend is adopted, and both the 15-second and 60-second passes are
        // scheduled.
        listen();
        start(dir, "");
        assertTrue(ping().endsWith("Join Today!"));
        assertEquals(Set.of(15L, 60L), pending.keySet());
    }

    @Test
    void startWithADataDirectoryThatCannotHoldTheConfigStartsNothing() throws IOException {
        listen();
        // A regular file as the data directory leaves nowhere to write config.toml, so nothing may
        // be scheduled although a backend listens.
        Path notADirectory = Files.createFile(dir.resolve("file"));
        new DorvoVioPlugin(proxy, Logger.getLogger("test"), notADirectory)
            .onProxyInit(new ProxyInitializeEvent());
        assertTrue(pending.isEmpty());
    }

    @Test
    void joinWhileOfflineLaunchesTheBackendOnceAndLetsPlayersInWhenItAccepts() throws Exception {
        start(dir, "");
        assertFalse(join());
        assertTrue(kicks.get(0).contains("The server is now starting up!"));
        assertTrue(ping().endsWith("STARTING… PLEASE WAIT"));
        assertFalse(join());
        assertTrue(kicks.get(1).contains("Still starting up, hang tight!"));

        // The first 3-second check finds no listener and stays starting; after listen, the next
        // check reports online.
        nextPass(3);
        assertTrue(ping().endsWith("STARTING… PLEASE WAIT"));
        listen();
        nextPass(3);
        assertTrue(ping().endsWith("Join Today!"));
        assertTrue(join());
        // Only the two denied joins were kicked, and launches holds one line, so the second join
        // did not launch again.
        assertEquals(2, kicks.size());
        assertTrue(appears(dir.resolve("launches")));
        assertEquals(List.of("launched"), Files.readAllLines(dir.resolve("launches")));
    }

    @Test
    void aLaunchThatFailsGoesBackOfflineAndTheNextJoinLaunchesAgain() throws IOException {
        // backend.path names a directory that does not exist, so the launch fails and no check is
        // scheduled.
        start(dir.resolve("missing"), "");
        assertFalse(join());
        assertTrue(ping().endsWith("OFFLINE | Join to Start"));
        assertFalse(join());
        assertTrue(kicks.get(1).contains("The server is now starting up!"));
        assertTrue(pending.isEmpty());
    }

    @Test
    void healthLoopTurnsOfflineWhenTheBackendStopsListening() throws IOException {
        listen();
        start(dir, "");
        nextPass(15);
        assertTrue(ping().endsWith("Join Today!"));
        backend.close();
        nextPass(15);
        assertTrue(ping().endsWith("OFFLINE | Join to Start"));
        // After the port closes, the health pass reports offline and does not reschedule itself.
        assertFalse(pending.containsKey(15L));
    }

    @Test
    void idleShutdownStopsTheBackendOnTheSecondEmptyPassOnly() throws Exception {
        listen();
        Path stopped = dir.resolve("stopped");
        start(dir, "minutes = 0\ncommand = \"touch '" + stopped + "'\"");
        // One player keeps the first pass busy; after clearing, the first empty pass leaves the
        // backend up and the second runs the stop command.
        players.add(reason -> kicks.add(plain(reason)));
        nextPass(60);
        assertTrue(ping().endsWith("Join Today!"));

        players.clear();
        nextPass(60);
        assertTrue(ping().endsWith("Join Today!"));
        nextPass(60);
        assertTrue(ping().endsWith("OFFLINE | Join to Start"));
        assertTrue(appears(stopped));
    }

    @Test
    void disabledIdleShutdownRunsNoIdlePass() throws IOException {
        listen();
        start(dir, "enabled = false");
        assertEquals(Set.of(15L), pending.keySet());
    }
}
