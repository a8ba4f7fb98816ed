// Stand-in for the Bukkit API's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private File config;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration values;

    /** Called by the server before onEnable. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, Map<String, Object> description, File pluginsFolder, URLClassLoader loader, PrintStream console) {
        String name = (String) description.get("name");
        ((Map<String, Map<String, String>>) description.getOrDefault("commands", Map.of()))
                .forEach((command, properties) -> commands.put(command, new PluginCommand(properties.getOrDefault("usage", "/<command>"))));
        this.server = server;
        this.config = new File(pluginsFolder, name + "/config.yml");
        this.loader = loader;
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                console.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (values == null) {
            reloadConfig();
        }
        return values;
    }

    public void saveDefaultConfig() {
        if (config.exists()) {
            return;
        }
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            config.getParentFile().mkdirs();
            Files.copy(in, config.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Unlike Bukkit, no defaults from the jar's config.yml are attached, so a missing or
     * unreadable file yields an empty configuration and each getter returns its own fallback.
     */
    public void reloadConfig() {
        try (Reader reader = new FileReader(config)) {
            values = new FileConfiguration(new Yaml().load(reader));
        } catch (Exception ex) {
            values = new FileConfiguration(null);
        }
    }
}
