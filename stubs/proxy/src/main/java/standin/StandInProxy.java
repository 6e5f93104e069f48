// Stand-in for the Velocity proxy, the host program that loads the plugin; it is not the proxy and
// carries no players' traffic. It creates the plugin class named by its argument with Guice, hands
// it events through its @Subscribe methods, runs its scheduled tasks, and reads console commands:
// "ping", "join NAME", "leave NAME". End of input stops it.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class StandInProxy implements ProxyServer, Scheduler {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private Object plugin;

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy();
        Class<?> pluginClass = Class.forName(args[0]);
        Path dataDirectory = Path.of("plugins", pluginClass.getAnnotation(Plugin.class).id());
        proxy.plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(proxy);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(pluginClass);
        proxy.fire(new ProxyInitializeEvent());

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("ping")) {
                ProxyPingEvent ping = proxy.fire(new ProxyPingEvent(new ServerPing(Component.empty())));
                System.out.println(plain(ping.getPing().getDescriptionComponent()));
            } else if (words[0].equals("join") && words.length == 2) {
                String name = words[1];
                Player player = reason -> System.out.println(name + " disconnected: " + plain(reason));
                if (proxy.fire(new ServerPreConnectEvent(player)).getResult().isAllowed()) {
                    proxy.players.put(name, player);
                    System.out.println(name + " joined");
                }
            } else if (words[0].equals("leave") && words.length == 2) {
                proxy.players.remove(words[1]);
            } else if (!words[0].isEmpty()) {
                System.out.println("Commands: ping, join NAME, leave NAME");
            }
        }
        proxy.executor.shutdownNow();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Calls every @Subscribe method of the plugin whose parameter takes this event. */
    private <E> E fire(E event) throws Exception {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                // Handlers run synchronously on the console thread before fire returns; Velocity's
                // event manager fires events asynchronously and returns a future.
                method.invoke(plugin, event);
            }
        }
        return event;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return players.values();
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable task) {
        return new TaskBuilder() {
            private long delayMillis;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public void schedule() {
                executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
            }
        };
    }
}
