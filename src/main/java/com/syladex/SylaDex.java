package com.syladex;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class SylaDex extends JavaPlugin {
    private ExecutorService httpExecutor;
    private HttpClient httpClient;
    private CacheManager cacheManager;
    private ProxyCheckAPI proxyCheckAPI;
    private DiscordWebhook discordWebhook;

    @Override
    public void onEnable() {
        // Configuration is loaded on startup and can be reloaded via command.
        saveDefaultConfig();

        // One thread per two cores, never fewer than two; e.g. 8 cores give 4 threads, 2 cores
        // give 2. The lookups and webhook posts run on this pool.
        int workerThreads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        httpExecutor = Executors.newFixedThreadPool(workerThreads);

        // The client is built once, so its connect timeout is fixed at enable; a reload does not
        // change it. It keeps its own executor: the pool's threads block waiting on it.
        httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(Math.max(1L, getConfig().getLong("timeout-seconds", 5L))))
                .build();

        reloadPluginState();

        getServer().getPluginManager().registerEvents(new LoginListener(this), this);

        PluginCommand antiVpnCommand = getCommand("antivpn");
        if (antiVpnCommand != null) {
            antiVpnCommand.setExecutor(new ReloadCommand(this));
        } else {
            getLogger().warning("Command 'antivpn' is missing from plugin.yml.");
        }

        // Periodically purge expired cache entries
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // The field is read once so the null check and the cleanup call use the same instance
            // even if a reload replaces it.
            CacheManager currentCacheManager = cacheManager;
            if (currentCacheManager != null) {
                currentCacheManager.cleanupExpiredEntries();
            }
        }, 20L * 60L, 20L * 60L);

        getLogger().info("AntiVPN+ enabled.");
    }

    @Override
    public void onDisable() {
        if (httpExecutor != null) {
            httpExecutor.shutdown();
            try {
                // In-flight requests get up to 5 seconds to finish before being forced to stop.
                if (!httpExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    httpExecutor.shutdownNow();
                }
            } catch (InterruptedException ex) {
                // Restore the interrupt flag before forcing shutdown.
                Thread.currentThread().interrupt();
                httpExecutor.shutdownNow();
            }
        }
        getLogger().info("AntiVPN+ disabled.");
    }

    /**
     * Reloads configuration values and applies them to the runtime components.
     */
    public void reloadPluginState() {
        // This must run first so the values below come from the reloaded file.
        reloadConfig();

        // Values below 1 are raised to 1; e.g. 0 minutes becomes 1.
        long cacheDurationMinutes = Math.max(1L, getConfig().getLong("cache-duration-minutes", 60L));
        long timeoutSeconds = Math.max(1L, getConfig().getLong("timeout-seconds", 5L));

        // Each reload starts an empty cache, so earlier results are dropped. The HTTP client and
        // executor are reused.
        cacheManager = new CacheManager(Duration.ofMinutes(cacheDurationMinutes));
        proxyCheckAPI = new ProxyCheckAPI(this, httpClient, httpExecutor, getConfig().getString("api-url", "https://proxycheck.io/v3/"), getConfig().getString("api-key", ""), timeoutSeconds);
        discordWebhook = new DiscordWebhook(this, httpClient, httpExecutor, getConfig().getString("webhook-url", ""), timeoutSeconds);
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public ProxyCheckAPI getProxyCheckAPI() {
        return proxyCheckAPI;
    }

    public DiscordWebhook getDiscordWebhook() {
        return discordWebhook;
    }
}
