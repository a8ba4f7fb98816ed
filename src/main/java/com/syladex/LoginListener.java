/*
 * Handles each pre-login on the async event thread. It skips players with no address or a
 * whitelisted IP, then takes a cached result or blocks on a fresh lookup and caches it, and
 * finally may post a report and kick. Config is re-read on every login, so reloaded values apply
 * at once. Only successful lookups reach the cache, and any failure, including a wait timeout, is
 * logged and the player is let in.
 */
package com.syladex;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public final class LoginListener implements Listener {
    private final SylaDex plugin;

    public LoginListener(SylaDex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        InetAddress address = event.getAddress();
        if (address == null) {
            plugin.getLogger().warning("Player " + event.getName() + " joined without an IP address.");
            return;
        }

        String ip = address.getHostAddress();

        if (getWhitelistedIps().contains(ip)) {
            plugin.getLogger().info("Skipping proxy check for whitelisted IP " + ip + ".");
            return;
        }

        try {
            ProxyCheckAPI.ProxyCheckResult result = plugin.getCacheManager().get(ip);
            if (result == null) {
                // Waits one second beyond the HTTP timeout so the request's own timeout usually
                // fires first: the default 5 gives a 6-second wait, and zero or negative settings
                // become 1, giving 2.
                long timeoutSeconds = Math.max(1L, plugin.getConfig().getLong("timeout-seconds", 5L));
                result = plugin.getProxyCheckAPI().checkIp(ip).get(timeoutSeconds + 1L, TimeUnit.SECONDS);
                plugin.getCacheManager().put(ip, result);
            } else {
                plugin.getLogger().info("Using cached proxy check result for " + ip + ".");
            }

            // Reports every player unless send-always is false, in which case only VPN hits are
            // reported.
            if (plugin.getConfig().getBoolean("send-always", true) || result.vpn()) {
                plugin.getDiscordWebhook().sendPlayerReport(event.getName(), ip, result);
            }

            if (plugin.getConfig().getBoolean("kick-vpn", false) && result.vpn()) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "VPN connections are not allowed on this server.");
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to process proxy check for " + event.getName() + " (" + ip + "): " + ex.getMessage());
        }
    }

    private Set<String> getWhitelistedIps() {
        return new HashSet<>(plugin.getConfig().getStringList("whitelist-ips"));
    }
}
