package com.syladex;

import static org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syladex.stubs.StandInServer;

import java.io.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the stand-in server, loaded as a server loads it. */
class SylaDexTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    @TempDir
    Path folder;
    private StandInServer server;
    private String base;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back; the proxy
        // ranges are read from stubs/proxies.txt relative to the working directory.
        server = new StandInServer(folder.toFile(), new PrintStream(console, true), 0, Path.of("stubs/proxies.txt"));
        base = "http://127.0.0.1:" + server.http.getAddress().getPort();
        // The plug-in is loaded from target/classes, so the main classes must be compiled before
        // these tests run.
        server.load(new File("target/classes"));
    }

    @AfterEach
    void end() throws Exception {
        server.stop();
    }

    /** Writes config.yml, its URLs at the stand-in unless given, and reloads. */
    private void configure(String lines) throws Exception {
        // A URL is appended only when the text lacks its key, so a test can override either one,
        // and configure("") gets both.
        lines += lines.contains("api-url") ? "" : "\napi-url: " + base + "/v3/";
        lines += lines.contains("webhook-url") ? "" : "\nwebhook-url: " + base + "/webhook";
        Files.writeString(folder.resolve("plugins/SylaDex/config.yml"), lines);
        server.dispatch("antivpn reload");
    }

    /** Counts the text in the console, which holds the log too. */
    private int count(String text) {
        // Quoting makes regex characters literal, and limit -1 keeps trailing empty pieces, so
        // pieces minus one equals occurrences: "a x b x" split on "x" gives three pieces, a count
        // of 2.
        return console.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private void assertLogin(AsyncPlayerPreLoginEvent.Result expected, String ip) throws Exception {
        assertEquals(expected, server.login("eve", ip).getLoginResult());
    }

    @Test
    void enablesRunsItsCommandChecksSimultaneousLoginsEachAndDisables() throws Exception {
        assertTrue(Files.exists(folder.resolve("plugins/SylaDex/config.yml")));
        // The first enable is expected to schedule exactly one repeating task.
        assertEquals(1, server.scheduler.getQueue().size());
        configure("kick-vpn: true\ntimeout-seconds: 0");
        // Loading a second time enables a second instance, which is why enabled and disabled are
        // each expected twice.
        server.load(new File("target/classes"));
        for (int i = 0; i < 8; i++) {
            server.dispatch("login eve 203.0.113." + i);
        }
        assertLogin(KICK_OTHER, "203.0.113.99");
        server.dispatch("antivpn");
        server.dispatch("antivpn foo");
        server.stop();
        // Eight logins dispatched on their own threads plus the direct one at the end make nine.
        assertEquals(9, count("was turned away"));
        // Both antivpn and antivpn foo make onCommand return false, so the usage line is printed
        // twice.
        assertEquals(2, count("/antivpn reload"));
        assertEquals(1, count("AntiVPN+ configuration reloaded."));
        assertEquals(List.of(2, 2), List.of(count("AntiVPN+ enabled."), count("AntiVPN+ disabled.")));
    }

    @Test
    void checksLoginsWithCacheWhitelistAndKickAsReloaded() throws Exception {
        configure("whitelist-ips: [203.0.113.1]");
        assertLogin(ALLOWED, "203.0.113.9");
        configure("kick-vpn: true\nwhitelist-ips: [203.0.113.1]");
        assertLogin(KICK_OTHER, "203.0.113.9");
        assertLogin(KICK_OTHER, "203.0.113.9");
        assertLogin(KICK_OTHER, "2001:db8:bad::7");
        assertLogin(ALLOWED, "192.0.2.5");
        assertLogin(ALLOWED, "203.0.113.1");
        assertEquals(2, count("Proxy check successful for 203.0.113.9"));
        assertEquals(1, count("Using cached"));
        assertEquals(3, count("VPN connections are not allowed on this server."));
        assertEquals(1, count("192.0.2.5: vpn=false, country=Unknown, risk=unknown, asn=unknown"));
    }

    @Test
    void failedLookupsLetThePlayerInAndAreNotCached() throws Exception {
        // Answers 200 with an empty object, which has no node for the IP that was looked up.
        server.http.createContext("/no-ip-node/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        configure("kick-vpn: true\napi-url: " + base + "/no-ip-node/");
        assertLogin(ALLOWED, "203.0.113.9");
        assertLogin(ALLOWED, "203.0.113.9");
        configure("kick-vpn: true\napi-url: " + base + "/gone/");
        assertLogin(ALLOWED, "203.0.113.9");
        // Both logins lead to a fresh failed lookup, so a failed result is expected not to be
        // cached.
        assertEquals(2, count("IOException: proxycheck.io response did not contain IP node"));
        assertEquals(1, count("IOException: proxycheck.io returned HTTP 404"));
    }

    @Test
    void reportsToDiscordAsSendAlwaysAndTheWebhookUrlSay() throws Exception {
        configure("");
        server.login("ann", "198.51.100.4");
        server.login("bob", "203.0.113.9");
        configure("send-always: false");
        server.login("cid", "198.51.100.5");
        server.login("dan", "2001:db8:bad::1");
        configure("webhook-url: ''");
        assertLogin(ALLOWED, "203.0.113.10");
        server.stop();
        // Three reports (ann, bob and dan): cid is left out once send-always is false, and the
        // blank URL sends nothing for the last login.
        assertEquals(3, server.messages.size());
        for (String value : List.of("ann", "bob", "dan", "No", "203.0.113.9", "Netherlands", "91", "AS64500")) {
            // The closing quote and brace pin each value to the end of an embed field, so each
            // value is expected in exactly one report.
            assertEquals(1, count("\"value\":\"" + value + "\"}"), value);
        }
    }

    @Test
    void cacheDropsOnlyExpiredResults() {
        ProxyCheckAPI.ProxyCheckResult result = new ProxyCheckAPI.ProxyCheckResult(true, "Sweden", "88", "AS64503");
        CacheManager live = new CacheManager(Duration.ofHours(1));
        // A negative lifetime expires the entry as soon as it is put, and get is expected to
        // return null without a cleanup call.
        CacheManager expired = new CacheManager(Duration.ofMillis(-1));
        live.put("ip", result);
        expired.put("ip", result);
        live.cleanupExpiredEntries();
        assertSame(result, live.get("ip"));
        assertNull(expired.get("ip"));
    }
}
