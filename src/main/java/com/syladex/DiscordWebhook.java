/*
 * Builds a Discord embed with a player's name, IP and proxy-check result, and posts it as JSON to
 * the configured webhook as a task on the given executor, so the caller does not wait for it. The
 * client, executor, URL and timeout come from the constructor and are final, so a changed URL or
 * timeout needs a new instance. A status outside 200 to 299 is logged as a warning, and so is any
 * exception thrown while building or sending; neither is rethrown.
 */
package com.syladex;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Client that reports checked players to a Discord webhook asynchronously.
 */
public final class DiscordWebhook {
    private final JavaPlugin plugin;
    private final HttpClient httpClient;
    private final Executor executor;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String webhookUrl;
    private final long timeoutSeconds;

    public DiscordWebhook(JavaPlugin plugin, HttpClient httpClient, Executor executor, String webhookUrl, long timeoutSeconds) {
        this.plugin = plugin;
        this.httpClient = httpClient;
        this.executor = executor;
        this.webhookUrl = webhookUrl;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Posts the check result as an embed; a blank URL sends nothing and failures are only logged.
     */
    public void sendPlayerReport(String playerName, String ip, ProxyCheckAPI.ProxyCheckResult result) {
        // isBlank is also true for a whitespace-only URL, and this return comes before any task is
        // queued, so the executor is not used at all.
        if (webhookUrl.isBlank()) {
            return;
        }
        // The login does not wait for the post.
        CompletableFuture.runAsync(() -> {
            try {
                ObjectNode message = objectMapper.createObjectNode();
                // putArray on the embed returns the new array rather than the embed, so the chain
                // ends with the fields array and each row becomes one name/value object in it.
                ArrayNode fields = message.putArray("embeds").addObject().put("title", "AntiVPN+ player check").putArray("fields");
                String[][] rows = {{"Player", playerName}, {"IP", ip}, {"VPN", result.vpn() ? "Yes" : "No"},
                        {"Country", result.country()}, {"Risk", result.risk()}, {"ASN", result.asn()}};
                for (String[] row : rows) {
                    fields.addObject().put("name", row[0]).put("value", row[1]);
                }

                // HttpRequest.Builder.timeout throws IllegalArgumentException for a zero or
                // negative duration, so a timeoutSeconds of 0 reaches the catch below and sends
                // nothing.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(webhookUrl))
                        .timeout(Duration.ofSeconds(timeoutSeconds))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(message)))
                        .build();

                HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    plugin.getLogger().warning("Discord webhook returned HTTP " + response.statusCode() + " for " + playerName + ".");
                }
            } catch (Exception ex) {
                // Catching Exception also covers IllegalArgumentException from URI.create and the
                // builder, timeouts and JSON errors, so the future never completes exceptionally.
                plugin.getLogger().warning("Failed to send Discord report for " + playerName + " (" + ip + "): " + ex.getMessage());
            }
        }, executor);
    }
}
