/*
 * Holds proxy-check results per IP string, each stamped with an expiry of put time plus the fixed
 * TTL. Stale entries are dropped lazily by get and in bulk by cleanupExpiredEntries. Both use the
 * two-argument remove, so an entry replaced by a concurrent put is kept.
 */
package com.syladex;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple thread-safe expiring cache used to store ProxyCheck results for IP addresses.
 */
public final class CacheManager {
    private final ConcurrentHashMap<String, CachedResult> cache = new ConcurrentHashMap<>();
    private final Duration ttl;

    public CacheManager(Duration ttl) {
        this.ttl = ttl;
    }

    public ProxyCheckAPI.ProxyCheckResult get(String ip) {
        CachedResult cachedResult = cache.get(ip);
        if (cachedResult == null) {
            return null;
        }
        if (cachedResult.isExpired()) {
            // Removes only if the key still maps to this stale object, so a fresh result put
            // meanwhile survives.
            cache.remove(ip, cachedResult);
            return null;
        }
        return cachedResult.result();
    }

    public void put(String ip, ProxyCheckAPI.ProxyCheckResult result) {
        cache.put(ip, new CachedResult(result, Instant.now().plus(ttl)));
    }

    public void cleanupExpiredEntries() {
        Instant now = Instant.now();
        for (Map.Entry<String, CachedResult> entry : cache.entrySet()) {
            if (entry.getValue().expiresAt().isBefore(now)) {
                cache.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    private record CachedResult(ProxyCheckAPI.ProxyCheckResult result, Instant expiresAt) {
        private boolean isExpired() {
            // The check is strictly before now, so an entry is still served at its exact expiry
            // instant.
            return expiresAt.isBefore(Instant.now());
        }
    }
}
