package com.syladex;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Executor of /antivpn: "reload" re-reads the configuration.
 */
public final class ReloadCommand implements CommandExecutor {
    private final SylaDex plugin;

    public ReloadCommand(SylaDex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other arguments return false, so the server shows the usage from plugin.yml.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }
        plugin.reloadPluginState();
        sender.sendMessage("AntiVPN+ configuration reloaded.");
        return true;
    }
}
