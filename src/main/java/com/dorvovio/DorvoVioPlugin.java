/*
 * Keeps a backend game server running only while players want it, tracking it through three states
 * (OFFLINE, STARTING, ONLINE) that the ping and join handlers read. A join while OFFLINE is
 * refused and launches the backend with a shell command. A ping loop then probes the backend's
 * port until it accepts a TCP connection, which sets ONLINE and starts a 15-second health check
 * and a 1-minute idle check. Each repeating loop guards itself with an AtomicBoolean so one chain
 * runs at a time, and the health and idle checks stop once the state leaves ONLINE. onProxyInit
 * must load the config before any other handler reads it.
 */
package com.dorvovio;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.MiniMessage;

@Plugin(
    id          = "dorvovio-plugin",
    name        = "DorvoVio Plugin",
    version     = "1.0",
    description = "Starts the SMP on demand, shuts it down when idle, manages MOTD"
)
public class DorvoVioPlugin {

    private enum ServerState { OFFLINE, STARTING, ONLINE }

    private final ProxyServer        server;
    private final Logger             logger;
    private final Path               dataDirectory;
    private final MiniMessage        mm = MiniMessage.miniMessage();

    private PluginConfig config;

    /**
     * Volatile because event threads read it while scheduler tasks write it.
     */
    private volatile ServerState    state            = ServerState.OFFLINE;
    /**
     * Each flag is true while its loop has a pass running or queued, so a second start call
     * returns without creating a parallel chain.
     */
    private final AtomicBoolean     pingTaskRunning  = new AtomicBoolean(false);
    private final AtomicBoolean     healthCheckRunning = new AtomicBoolean(false);
    private final AtomicBoolean     idleCheckRunning = new AtomicBoolean(false);
    /**
     * Zero means no empty period is being timed; otherwise it holds the epoch millis when the
     * proxy was first seen with no players.
     */
    private final AtomicLong        emptyServerSince = new AtomicLong(0);

    @Inject
    public DorvoVioPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server        = server;
        this.logger        = logger;
        this.dataDirectory = dataDirectory;
    }

    // ── Startup ──────────────────────────────────────────────────────────────

    @Subscribe
    public void onProxyInit(ProxyInitializeEvent event) {
        // On a load failure the method returns early, leaving config unset, the state OFFLINE and
        // no loops started.
        try {
            config = PluginConfig.load(dataDirectory);
            logger.info("[DorvoVio] Config loaded from " + dataDirectory.resolve("config.toml"));
        } catch (IOException e) {
            logger.severe("[DorvoVio] Failed to load config: " + e.getMessage());
            return;
        }

        // The probe at init lets a backend that is already running be used at once, without
        // waiting for a join to start it.
        if (canConnect()) {
            state = ServerState.ONLINE;
            logger.info("[DorvoVio] Backend is already online.");
            startHealthCheck();
            startIdleCheck();
        } else {
            state = ServerState.OFFLINE;
            logger.info("[DorvoVio] Backend is offline. Waiting for a player to join.");
        }
    }

    // ── MOTD ─────────────────────────────────────────────────────────────────

    @Subscribe
    public void onPing(ProxyPingEvent event) {
        String line2 = switch (state) {
            case OFFLINE  -> config.motdLine2Offline;
            case STARTING -> config.motdLine2Starting;
            case ONLINE   -> config.motdLine2Default;
        };

        // Both lines are parsed as MiniMessage markup, with the "\n" splitting them into the two
        // rows of the server-list description.
        event.setPing(event.getPing().asBuilder()
            .description(mm.deserialize(config.motdLine1 + "\n" + line2))
            .build());
    }

    // ── Join handling ─────────────────────────────────────────────────────────

    @Subscribe
    public void onPlayerJoin(ServerPreConnectEvent event) {
        // Denying the pre-connect keeps the proxy from routing to a backend that is not listening,
        // and the disconnect message tells the player to come back. When ONLINE the event is left
        // untouched.
        if (state == ServerState.OFFLINE) {
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            event.getPlayer().disconnect(mm.deserialize(config.msgStarting));
            startBackend();

        } else if (state == ServerState.STARTING) {
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            event.getPlayer().disconnect(mm.deserialize(config.msgAlreadyStarting));
        }

        // Reset idle timer on every connection attempt
        emptyServerSince.set(0);
    }

    // ── Backend startup ───────────────────────────────────────────────────────

    private synchronized void startBackend() {
        // Synchronized, and only OFFLINE moves to STARTING, so joins at the same moment or during
        // startup never launch a second process.
        if (state != ServerState.OFFLINE) return;

        // The state is set before the launch task is queued, so joins arriving before the process
        // exists get the "already starting" message.
        state = ServerState.STARTING;
        logger.info("[DorvoVio] Player joined — starting backend server...");

        server.getScheduler().buildTask(this, () -> {
            try {
                // bash -c lets the configured command use shell syntax, and it runs in serverPath.
                // The Process returned by start() is not kept, so readiness is judged only by the
                // port probe.
                ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", config.startCommand);
                pb.directory(Path.of(config.serverPath).toFile());
                pb.redirectErrorStream(true);
                // The output is never read, so it is discarded rather than left to fill a pipe.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                pb.start();
                logger.info("[DorvoVio] Server process launched.");
            } catch (IOException e) {
                logger.severe("[DorvoVio] Failed to start server: " + e.getMessage());
                // Returning to OFFLINE after a failed launch lets the next join try again.
                state = ServerState.OFFLINE;
                return;
            }
            startPingLoop();
        }).schedule();
    }

    // ── Ping loop (used during startup) ──────────────────────────────────────

    private void startPingLoop() {
        // getAndSet returns the old value, so a caller arriving while a probe is pending returns
        // at once.
        if (pingTaskRunning.getAndSet(true)) return;

        server.getScheduler().buildTask(this, () -> {
            logger.info("[DorvoVio] Pinging backend...");
            if (canConnect()) {
                logger.info("[DorvoVio] Backend is online! Restoring default MOTD.");
                state = ServerState.ONLINE;
                pingTaskRunning.set(false);
                startHealthCheck();
                startIdleCheck();
            } else {
                // The next attempt runs about 3 seconds later, plus up to the 2-second connect
                // timeout, with no limit on the number of attempts. The flag is cleared after the
                // retry is queued, and startPingLoop sets it again when the retry runs.
                server.getScheduler()
                    .buildTask(this, this::startPingLoop)
                    .delay(3, TimeUnit.SECONDS)
                    .schedule();
                pingTaskRunning.set(false);
            }
        }).schedule();
    }

    // ── Health check (runs while ONLINE) ─────────────────────────────────────

    private void startHealthCheck() {
        if (healthCheckRunning.getAndSet(true)) return;

        server.getScheduler().buildTask(this, () -> {
            // The chain ends and clears its flag once the state leaves ONLINE, for example after
            // an idle stop, so a later ONLINE can start it again.
            if (state != ServerState.ONLINE) {
                healthCheckRunning.set(false);
                return;
            }

            // A failed probe marks the backend OFFLINE, so the next join starts it again, and the
            // idle timer is reset.
            if (!canConnect()) {
                logger.warning("[DorvoVio] Backend has gone offline (crash or manual stop). Resetting state.");
                state = ServerState.OFFLINE;
                emptyServerSince.set(0);
                healthCheckRunning.set(false);
            } else {
                // The flag stays set until the next pass runs, so no second chain starts beside it.
                server.getScheduler()
                    .buildTask(this, () -> { healthCheckRunning.set(false); startHealthCheck(); })
                    .delay(15, TimeUnit.SECONDS)
                    .schedule();
            }
        }).schedule();
    }

    // ── Idle check (runs while ONLINE) ───────────────────────────────────────

    private void startIdleCheck() {
        // With idle shutdown disabled this loop never starts, and the backend stays up until it
        // stops by other means.
        if (!config.idleShutdownEnabled) return;
        if (idleCheckRunning.getAndSet(true)) return;

        server.getScheduler().buildTask(this, () -> {
            if (state != ServerState.ONLINE) {
                idleCheckRunning.set(false);
                return;
            }

            // getAllPlayers counts every player connected to the proxy, including those refused by
            // the join handler before they disconnect.
            int playerCount = server.getAllPlayers().size();

            if (playerCount > 0) {
                // Players online — reset the idle timer
                emptyServerSince.set(0);
            } else {
                long now   = System.currentTimeMillis();
                long since = emptyServerSince.get();

                if (since == 0) {
                    // Server just became empty — start the clock
                    emptyServerSince.set(now);
                } else {
                    // Integer division floors the value. For example, now - since = 1_259_000 ms
                    // gives 20, which meets the default limit of 20. Because the first empty pass
                    // only starts the clock, the stop comes about 20 minutes after the proxy is
                    // first seen empty.
                    long emptyMinutes = (now - since) / 60_000;
                    logger.info("[DorvoVio] Server has been empty for " + emptyMinutes + " min(s).");

                    if (emptyMinutes >= config.idleShutdownMinutes) {
                        logger.info("[DorvoVio] Idle limit reached — stopping backend.");
                        // stopBackend sets OFFLINE, which also ends the health check on its next
                        // pass.
                        stopBackend();
                        idleCheckRunning.set(false);
                        return;
                    }
                }
            }

            // The flag stays set until the next pass runs, so no second chain starts beside it.
            server.getScheduler()
                .buildTask(this, () -> { idleCheckRunning.set(false); startIdleCheck(); })
                .delay(1, TimeUnit.MINUTES)
                .schedule();
        }).schedule();
    }

    // ── Backend shutdown ──────────────────────────────────────────────────────

    private void stopBackend() {
        try {
            // The command is started and not waited on. The state is set to OFFLINE even if the
            // command fails to launch, so the next join launches the start command again.
            new ProcessBuilder("/bin/bash", "-c", config.shutdownCommand).start();
            logger.info("[DorvoVio] Shutdown command sent to backend.");
        } catch (IOException e) {
            logger.severe("[DorvoVio] Failed to send shutdown command: " + e.getMessage());
        }
        state = ServerState.OFFLINE;
        emptyServerSince.set(0);
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private boolean canConnect() {
        try (Socket socket = new Socket()) {
            // The 2000 ms timeout bounds each probe. A refused or timed-out connection surfaces as
            // an IOException and is reported as offline.
            socket.connect(new InetSocketAddress(config.backendHost, config.backendPort), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
