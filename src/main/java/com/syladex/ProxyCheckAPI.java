/*
 * Queries the proxy-check web service for one IP on the supplied executor and turns its JSON into
 * a small result record. checkIp builds a GET URL from the base URL, key and IP, and sends it
 * synchronously on a pool thread. It rejects non-2xx replies and reads the object keyed by the IP
 * itself. Every failure is wrapped in CompletionException, so callers blocking on get receive it
 * as an ExecutionException carrying the original cause.
 */
package com.syladex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Client responsible for querying the proxycheck.io API asynchronously.
 */
public final class ProxyCheckAPI {
    private final JavaPlugin plugin;
    private final HttpClient httpClient;
    private final Executor executor;
    private final ObjectMapper objectMapper;
    private final String apiUrl;
    private final String apiKey;
    private final long timeoutSeconds;

    public ProxyCheckAPI(JavaPlugin plugin, HttpClient httpClient, Executor executor, String apiUrl, String apiKey, long timeoutSeconds) {
        this.plugin = plugin;
        this.httpClient = httpClient;
        this.executor = executor;
        this.objectMapper = new ObjectMapper();
        // Appends a trailing slash so the query string follows a path, e.g. a base ending in v3
        // becomes v3/?key=...
        this.apiUrl = apiUrl.endsWith("/") ? apiUrl : apiUrl + "/";
        this.apiKey = apiKey;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Checks the provided IP address using the proxycheck.io API and returns a future holding
     * the parsed result.
     * @param ip IP address to inspect
     * @return future containing the proxy check result
     */
    public CompletableFuture<ProxyCheckResult> checkIp(String ip) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Both key and IP are URL-encoded for the query, so an IPv6 address's colons
                // become %3A, while the JSON lookup below uses the raw IP.
                String encodedIp = URLEncoder.encode(ip, StandardCharsets.UTF_8);
                String requestUrl = String.format(
                        "%s?key=%s&ip=%s&vpn=1&asn=1&risk=1",
                        apiUrl,
                        URLEncoder.encode(apiKey, StandardCharsets.UTF_8),
                        encodedIp
                );

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .timeout(Duration.ofSeconds(timeoutSeconds))
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new IOException("proxycheck.io returned HTTP " + response.statusCode());
                }

                JsonNode root = objectMapper.readTree(response.body());
                // The reply nests fields under the queried address as a key; path yields a missing
                // node rather than null when it is absent.
                JsonNode ipNode = root.path(ip);
                if (ipNode.isMissingNode()) {
                    throw new IOException("proxycheck.io response did not contain IP node for " + ip);
                }

                // Only a proxy value of yes, in any case, counts as VPN; absent fields fall back
                // to the given defaults, e.g. no country gives Unknown.
                boolean vpn = "yes".equalsIgnoreCase(ipNode.path("proxy").asText("no"));
                String country = ipNode.path("country").asText("Unknown");
                String risk = ipNode.path("risk").asText("unknown");
                String asn = ipNode.path("asn").asText("unknown");

                plugin.getLogger().info(String.format("Proxy check successful for %s: vpn=%s, country=%s, risk=%s, asn=%s", ip, vpn, country, risk, asn));

                return new ProxyCheckResult(vpn, country, risk, asn);
            } catch (Exception ex) {
                throw new CompletionException(ex);
            }
        }, executor);
    }

    /**
     * Risk and asn are kept as text, so a numeric risk arrives as its string form.
     */
    public record ProxyCheckResult(boolean vpn, String country, String risk, String asn) {
    }
}
