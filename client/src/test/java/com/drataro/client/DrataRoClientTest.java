/*
 * Tests the client mod end to end by joining a Server, pushing challenge JSON through
 * ClientPlayNetworking.receive and reading back the JSON bodies that the Server records in
 * received. Most tests go through challenged, which joins as Steve, sends one challenge and ticks
 * once, so any reply from the mod must appear within that single tick. CLIENT is one client shared
 * by every test, so leaveServer disconnects whatever connection a test leaves open. Hashes and
 * signatures are recomputed here with SHA-256 and HMAC-SHA256 and compared as lowercase hex.
 */
package com.drataro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Server;

// Drives the mod as the host does: the stand-in loader finds the fabric.mod.json of the mod and of a cheat
// mod (from the test resources) on the class path, then each test joins the stand-in server.
class DrataRoClientTest {
    /**
     * The key that the tests expect the mod to sign with when no per-player secret is requested.
     */
    private static final byte[] SECRET = "CHANGE_ME_HMAC_SECRET".getBytes(StandardCharsets.UTF_8);
    private static final class_310 CLIENT = class_310.getInstance();

    @BeforeAll
    static void loadMods() throws Exception {
        // load skips a path that is not a directory, so unless target/no-mods holds jars, only the
        // fabric.mod.json files on the test class path are loaded.
        FabricLoader.getInstance().load(Path.of("target", "no-mods"));
    }

    @AfterEach
    void leaveServer() {
        // A test that already disconnected leaves method_1562 null, and a second disconnect would
        // fire the disconnect listeners with a null connection.
        if (CLIENT.method_1562() != null) {
            CLIENT.disconnect();
        }
    }

    @Test
    void answersChallengeWithSignedVerify() throws Exception {
        JsonObject verify = payloads(challenged(true, "{\"session\": \"s-1\"}")).get(0);

        assertEquals("verify", verify.get("messageType").getAsString());
        assertEquals("s-1", verify.get("session").getAsString());
        assertEquals(CLIENT.field_1724.method_5667().toString(), verify.get("uuid").getAsString());
        assertEquals("Steve", verify.get("username").getAsString());
        // Compared as raw JSON text, so both the order of the mods and the id:version form must
        // match.
        assertEquals("[\"oneforallclient:1.0.0\",\"wurst-client:7.0\"]", verify.get("mods").toString());
        assertEquals("1.0.0", verify.get("snitchVersion").getAsString());
        // The integrity hash is the SHA-256 of the mod's own class file bytes as found on the
        // class path, so any rebuild that changes the class changes the hash.
        try (InputStream classFile = DrataRoClient.class.getResourceAsStream("DrataRoClient.class")) {
            assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(classFile.readAllBytes())),
                    verify.get("integrityHash").getAsString());
        }
        // The check reserializes the payload with Gson minus its signature field, which matches
        // only if the mod signed the same fields in the same insertion order.
        assertEquals(hex(hmac(SECRET, unsignedJson(verify))), verify.get("signature").getAsString());
    }

    @Test
    void signsWithPerPlayerSecretWhenAsked() throws Exception {
        JsonObject verify = payloads(challenged(true, "{\"session\": \"s-2\", \"usePerPlayerSecret\": true}")).get(0);

        // Per-player key: HMAC-SHA256 of the lowercased player name under the shared secret, so
        // "steve" for Steve.
        byte[] playerSecret = hmac(SECRET, "steve");
        assertEquals(hex(hmac(playerSecret, unsignedJson(verify))), verify.get("signature").getAsString());
        // Also proves that the two keys give different signatures, so the first assertion cannot
        // pass by signing with the shared key.
        assertNotEquals(hex(hmac(SECRET, unsignedJson(verify))), verify.get("signature").getAsString());
    }

    @Test
    void sendsHeartbeatsNoMoreOftenThanEveryFiveSeconds() throws Exception {
        // Asks for a heartbeat every second; the assertions below expect the mod to send one no
        // more often than every five seconds.
        Server server = challenged(true, "{\"session\": \"s-3\", \"heartbeatIntervalSeconds\": 1}");
        assertEquals(List.of("verify", "heartbeat"), messageTypes(server));
        Game.play(CLIENT, 2);
        assertEquals(List.of("verify", "heartbeat"), messageTypes(server));
        // With the earlier 2 s this is 110 ticks and at least 5.5 s of sleeps, enough to cross the
        // five-second mark exactly once.
        Game.play(CLIENT, 3.5);
        assertEquals(List.of("verify", "heartbeat", "heartbeat"), messageTypes(server));
        CLIENT.disconnect();

        // With heartbeatRequired false, only the verify is sent.
        assertEquals(List.of("verify"), messageTypes(challenged(true, "{\"session\": \"s-4\", \"heartbeatRequired\": false}")));
    }

    @Test
    void ignoresChallengeWithoutUsableSession() {
        // Unparsable text, no session and a blank session must each get no reply; the challenge
        // text doubles as the assertion message.
        for (String challenge : List.of("not json", "{\"heartbeatIntervalSeconds\": 5}", "{\"session\": \" \"}")) {
            assertEquals(List.of(), challenged(true, challenge).received, challenge);
            CLIENT.disconnect();
        }
    }

    @Test
    void verifiesOncePerJoinWithinRetryBudgetOnAcceptedChannel() {
        Server late = new Server(true);
        CLIENT.join("Steve", late);
        // 200 ticks with no challenge are expected to use up the mod's budget of waiting for one,
        // so the later challenge gets no verify.
        for (int tick = 0; tick < 200; tick++) {
            CLIENT.tick();
        }
        late.sendChallenge("{\"session\": \"s-5\"}");
        CLIENT.tick();
        assertFalse(messageTypes(late).contains("verify"));
        CLIENT.disconnect();

        // A server that does not accept the verify channel receives nothing.
        assertEquals(List.of(), challenged(false, "{\"session\": \"s-6\"}").received);
        CLIENT.disconnect();

        // A fresh join verifies again, so the budget is per join.
        assertEquals("s-7", payloads(challenged(true, "{\"session\": \"s-7\"}")).get(0).get("session").getAsString());
    }

    @Test
    void fingerprintNamesKnownCheatMod() throws Exception {
        JsonObject verify = payloads(challenged(true, "{\"session\": \"s-8\"}")).get(0);

        // The fingerprint source is the text joined with "|"; wurst-client is the only loaded mod
        // that appears in it.
        String source = System.getProperty("os.name") + "|" + System.getProperty("java.version") + "|2|wurst-client:7.0";
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))),
                verify.get("fingerprint").getAsString());
    }

    /**
     * Joins, delivers the challenge and runs one tick so queued client tasks and tick listeners
     * run before the caller inspects received.
     */
    private static Server challenged(boolean acceptsVerify, String challenge) {
        Server server = new Server(acceptsVerify);
        CLIENT.join("Steve", server);
        server.sendChallenge(challenge);
        CLIENT.tick();
        return server;
    }

    private static List<JsonObject> payloads(Server server) {
        // Each body must be a JSON object, or getAsJsonObject throws.
        return server.received.stream().map(body -> JsonParser.parseString(body).getAsJsonObject()).toList();
    }

    private static List<String> messageTypes(Server server) {
        return payloads(server).stream().map(payload -> payload.get("messageType").getAsString()).toList();
    }

    private static String unsignedJson(JsonObject payload) {
        // Copies first so the caller's payload keeps its signature for the comparison.
        JsonObject unsigned = payload.deepCopy();
        unsigned.remove("signature");
        return new Gson().toJson(unsigned);
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
