// Stand-in for a Bukkit-API server (Spigot, Paper), and on 127.0.0.1 for proxycheck.io and a Discord webhook.
package com.syladex.stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.*;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    public final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final HttpServer http;
    private final ExecutorService logins = Executors.newCachedThreadPool();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> ranges;
    private final File folder;
    private final PrintStream out;

    public StandInServer(File folder, PrintStream out, int port, Path proxies) throws IOException {
        this.folder = folder;
        this.out = out;
        ranges = Files.readAllLines(proxies);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/v3/", this::lookup);
        http.createContext("/webhook", this::webhook);
        http.start();
    }

    /** Arguments: port, proxies file. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out, Integer.parseInt(args[0]), Path.of(args[1]));
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        Scanner console = new Scanner(System.in);
        for (String line; console.hasNextLine() && !(line = console.nextLine().trim()).equals("stop"); ) {
            server.dispatch(line);
        }
        server.stop();
    }

    /** Loads and enables a plug-in from its jar or classes folder. */
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins"), loader, out);
        plugins.add(plugin);
        plugin.onEnable();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, the plugin argument is ignored, so listeners stay registered after their
        // plug-in disables.
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A tick is 50 ms, as on a server running 20 ticks a second, but unlike Bukkit all tasks
        // share one thread, the plugin is ignored and the returned task cannot be cancelled.
        scheduler.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() { };
    }

    /** Fires a connection's pre-login event. */
    public AsyncPlayerPreLoginEvent login(String name, String ip) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip));
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Unlike Bukkit, handlers run on the caller's thread with no priority order or
                // ignoreCancelled, and a handler's exception reaches the caller instead of being
                // logged.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
        out.println(name + " (" + ip + ") " + (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED
                ? "joined." : "was turned away: " + event.getKickMessage()));
        return event;
    }

    /** Runs a console line, a login on a thread of its own. */
    public void dispatch(String line) {
        String[] words = line.split("\\s+");
        PluginCommand command = plugins.stream().map(plugin -> plugin.getCommand(words[0])).filter(Objects::nonNull).findFirst().orElse(null);
        if (words[0].equals("login") && words.length == 3) {
            logins.execute(() -> {
                try {
                    login(words[1], words[2]);
                } catch (Exception ex) {
                    out.println("Login failed: " + ex);
                }
            });
        } else if (command == null) {
            out.println("Unknown command: " + words[0]);
        } else {
            command.execute(out::println, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public void stop() throws InterruptedException {
        logins.shutdown();
        logins.awaitTermination(1, TimeUnit.MINUTES);
        plugins.forEach(JavaPlugin::onDisable);
        scheduler.shutdownNow();
        http.stop(0);
    }

    /** The first range holding the ip answers; none gives "proxy":"no" alone. */
    private void lookup(HttpExchange exchange) throws IOException {
        String ip = exchange.getRequestURI().getQuery().replaceAll(".*ip=([^&]*).*", "$1");
        byte[] address = InetAddress.getByName(ip).getAddress();
        String node = "\"proxy\":\"no\"";
        for (String line : ranges) {
            String[] range = line.split("[ /]");
            byte[] network = InetAddress.getByName(range[0]).getAddress();
            int shift = network.length * 8 - Integer.parseInt(range[1]);
            if (network.length == address.length && new BigInteger(1, network).shiftRight(shift).equals(new BigInteger(1, address).shiftRight(shift))) {
                node = String.format("\"proxy\":\"%s\",\"country\":\"%s\",\"asn\":\"%s\",\"risk\":%s", range[2], range[3], range[4], range[5]);
                break;
            }
        }
        byte[] body = ("{\"status\":\"ok\",\"" + ip + "\":{" + node + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Keeps and prints each message as it came. */
    private void webhook(HttpExchange exchange) throws IOException {
        String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        messages.add(message);
        out.println("[Discord] " + message);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }
}
