/*
 * Answers a server challenge on the drataro channels with signed JSON reports of the client's
 * loaded mods and environment. JOIN resets per-connection state, and the challenge receiver fills
 * in the session id and heartbeat settings. After that the end-of-tick handler sends one verify
 * message, then periodic heartbeats, and DISCONNECT clears the session. Every outgoing message is
 * built by sendPayload: it gathers the mod list, a hash of this class's own class-file resource, a
 * version string and a fingerprint, signs the serialized JSON with HMAC-SHA256 and appends the hex
 * signature. All state is plain instance fields with no locking.
 */
package com.drataro.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ClientModInitializer, so onInitializeClient is its entry point, and this one instance
 * holds all per-connection state.
 */
public final class DrataRoClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("DrataRoClient");
    private static final Gson GSON = new Gson();
    private static final String HARDCODED_HMAC_SECRET = "CHANGE_ME_HMAC_SECRET";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * Counted in client ticks, not seconds, and shared by both waits in handleVerifyTick.
     */
    private static final int MAX_RETRY_TICKS = 200;

    /**
     * Set on JOIN and cleared once verify is sent or the retry budget reaches zero.
     */
    private boolean verifyPending;
    private int retryTicksRemaining;
    /**
     * True only when the latest challenge carried a non-blank session; it gates both the verify
     * send and heartbeats.
     */
    private boolean challengeReceived;
    private String sessionId;
    private boolean usePerPlayerSecret;
    private boolean heartbeatRequired;
    private int heartbeatIntervalSeconds;
    /**
     * Zero means no heartbeat has been sent on this connection yet, which makes the next heartbeat
     * tick send at once.
     */
    private long lastHeartbeatEpochSeconds;
    /**
     * The three cached values outlive connections because neither JOIN nor DISCONNECT clears them.
     */
    private String cachedIntegrityHash;
    /**
     * Overwritten on every send, since getOrComputeFingerprint recomputes rather than returning
     * this field.
     */
    private String cachedFingerprint;
    private String cachedSnitchVersion;

    @Override
    public void onInitializeClient() {
        // Registers both payload types with their codecs so ChallengePayload.ID can be received
        // and VerifyPayload.ID sent.
        PayloadTypeRegistry.playC2S().register(VerifyPayload.ID, VerifyPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ChallengePayload.ID, ChallengePayload.CODEC);
        // The receiver only queues handleChallenge on the client's executor, so the state changes
        // happen in a task run there rather than inside the receiver callback.
        ClientPlayNetworking.registerGlobalReceiver(ChallengePayload.ID, (payload, context) ->
                context.client().execute(() -> handleChallenge(payload.data()))
        );

        // These defaults hold until a challenge overrides them: heartbeats on, every 20 seconds,
        // signed with the shared secret.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            verifyPending = true;
            retryTicksRemaining = MAX_RETRY_TICKS;
            challengeReceived = false;
            sessionId = "";
            usePerPlayerSecret = false;
            heartbeatRequired = true;
            heartbeatIntervalSeconds = 20;
            lastHeartbeatEpochSeconds = 0L;
        });

        // Leaves usePerPlayerSecret and the heartbeat settings as they were; JOIN resets them
        // before the next connection uses them.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            verifyPending = false;
            retryTicksRemaining = 0;
            challengeReceived = false;
            sessionId = "";
            lastHeartbeatEpochSeconds = 0L;
        });

        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
    }

    private void onClientTick(class_310 client) {
        // Returns before either handler, so neither verify retries nor heartbeats advance while
        // field_1724 or method_1562() is null.
        if (client.field_1724 == null || client.method_1562() == null) {
            return;
        }

        if (verifyPending) {
            handleVerifyTick(client);
        }

        // On the tick the verify goes out, this also sends the first heartbeat because
        // lastHeartbeatEpochSeconds is still 0, so both messages leave together. Heartbeats also
        // start after a late challenge even if the verify attempt already timed out.
        if (challengeReceived && heartbeatRequired) {
            handleHeartbeatTick(client);
        }
    }

    private void handleVerifyTick(class_310 client) {
        if (!challengeReceived) {
            // The budget only counts down on ticks where the player and connection exist but the
            // challenge has not arrived or the channel is not yet sendable; 200 such ticks and the
            // attempt is dropped.
            retryTicksRemaining--;
            if (retryTicksRemaining <= 0) {
                verifyPending = false;
            }
            return;
        }
        // Wait until the server accepts the channel, giving up after the retry budget runs out
        if (!ClientPlayNetworking.canSend(VerifyPayload.ID)) {
            retryTicksRemaining--;
            if (retryTicksRemaining <= 0) {
                verifyPending = false;
            }
            return;
        }

        // Cleared before sending, so a send that fails inside sendPayload is logged but never
        // retried.
        verifyPending = false;
        sendPayload(client, "verify");
    }

    private void handleHeartbeatTick(class_310 client) {
        // Skips without touching the timer, so an overdue heartbeat goes out on the first tick the
        // channel can send.
        if (!ClientPlayNetworking.canSend(VerifyPayload.ID)) {
            return;
        }

        long now = Instant.now().getEpochSecond();
        // With an interval of 20 and the last send at 100, now 119 waits and now 120 sends; the
        // timer restarts from the actual send time, not the due time.
        if (lastHeartbeatEpochSeconds == 0L || (now - lastHeartbeatEpochSeconds) >= heartbeatIntervalSeconds) {
            sendPayload(client, "heartbeat");
            lastHeartbeatEpochSeconds = now;
        }
    }

    /**
     * Decodes the bytes as UTF-8 JSON; a missing session leaves every field unchanged. Absent
     * flags fall back to false for usePerPlayerSecret, true for heartbeatRequired and 20 for the
     * interval.
     */
    private void handleChallenge(byte[] challengeBytes) {
        try {
            String json = new String(challengeBytes, StandardCharsets.UTF_8);
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root == null || !root.has("session")) {
                return;
            }
            sessionId = root.get("session").getAsString();
            usePerPlayerSecret = root.has("usePerPlayerSecret") && root.get("usePerPlayerSecret").getAsBoolean();
            heartbeatRequired = !root.has("heartbeatRequired") || root.get("heartbeatRequired").getAsBoolean();
            // The interval is floored at 5 seconds: a value of 3 becomes 5, while 30 stays 30.
            heartbeatIntervalSeconds = root.has("heartbeatIntervalSeconds")
                    ? Math.max(5, root.get("heartbeatIntervalSeconds").getAsInt())
                    : 20;
            // A blank session still overwrites sessionId but leaves challengeReceived false, so
            // neither verify nor heartbeats are sent.
            challengeReceived = !sessionId.isBlank();
        } catch (RuntimeException ex) {
            LOGGER.warn("Failed to parse One For All challenge payload", ex);
        }
    }

    private void sendPayload(class_310 client, String messageType) {
        // Both the verify and heartbeat paths reach this method, so the guards are checked again
        // here; a null or blank session means no usable challenge has arrived.
        if (client.field_1724 == null || !ClientPlayNetworking.canSend(VerifyPayload.ID) || sessionId == null || sessionId.isBlank()) {
            return;
        }
        try {
            String uuid = client.field_1724.method_5667().toString();
            String username = client.field_1724.method_5477().getString();
            long timestamp = Instant.now().getEpochSecond();
            // A fresh random nonce plus a second-resolution timestamp make each message's signed
            // body distinct.
            String nonce = UUID.randomUUID().toString();
            List<String> mods = collectLoadedMods();
            String integrityHash = getOrComputeIntegrityHash();
            String snitchVersion = getOrComputeSnitchVersion();
            String fingerprint = getOrComputeFingerprint(mods);

            JsonObject unsignedPayload = buildUnsignedPayload(
                    messageType,
                    uuid,
                    username,
                    timestamp,
                    nonce,
                    sessionId,
                    mods,
                    fingerprint,
                    integrityHash,
                    snitchVersion
            );

            // The signature covers exactly this serialization, so the insertion order of
            // properties in buildUnsignedPayload and the sorted mod list both decide the signed
            // bytes.
            String unsignedJson = GSON.toJson(unsignedPayload);
            String signature = signPayload(unsignedJson, username, usePerPlayerSecret);

            // The signature goes onto a copy, so the signed JSON is the payload without that
            // field, and the sent JSON is the same object with signature appended last.
            JsonObject finalPayload = unsignedPayload.deepCopy();
            finalPayload.addProperty("signature", signature);
            byte[] payloadBytes = GSON.toJson(finalPayload).getBytes(StandardCharsets.UTF_8);

            ClientPlayNetworking.send(new VerifyPayload(payloadBytes));
        } catch (RuntimeException ex) {
            LOGGER.warn("Failed to send One For All verify payload", ex);
        }
    }

    /**
     * Each entry is id:friendlyVersion; natural sorting makes the order independent of the
     * loader's iteration order.
     */
    private List<String> collectLoadedMods() {
        List<String> mods = new ArrayList<>();
        for (ModContainer modContainer : FabricLoader.getInstance().getAllMods()) {
            String modId = modContainer.getMetadata().getId();
            String modVersion = modContainer.getMetadata().getVersion().getFriendlyString();
            mods.add(modId + ":" + modVersion);
        }
        mods.sort(Comparator.naturalOrder());
        return mods;
    }

    private JsonObject buildUnsignedPayload(
            String messageType,
            String uuid,
            String username,
            long timestamp,
            String nonce,
            String session,
            List<String> mods,
            String fingerprint,
            String integrityHash,
            String snitchVersion
    ) {
        // Property order here is part of the signed bytes, so reordering or adding fields changes
        // every signature.
        JsonObject payload = new JsonObject();
        payload.addProperty("messageType", messageType);
        payload.addProperty("uuid", uuid);
        payload.addProperty("username", username);
        payload.addProperty("timestamp", timestamp);
        payload.addProperty("nonce", nonce);
        payload.addProperty("session", session);

        JsonArray modsArray = new JsonArray();
        for (String mod : mods) {
            modsArray.add(mod);
        }
        payload.add("mods", modsArray);
        payload.addProperty("fingerprint", fingerprint);
        payload.addProperty("integrityHash", integrityHash);
        payload.addProperty("snitchVersion", snitchVersion);
        return payload;
    }

    /**
     * With perPlayerSecret the key is the 32-byte HMAC of the lowercased username under the shared
     * secret; otherwise it is the shared secret's UTF-8 bytes. The result is 64 hex characters.
     */
    private String signPayload(String unsignedPayloadJson, String username, boolean perPlayerSecret) {
        try {
            byte[] key = perPlayerSecret
                    ? derivePerPlayerSecret(username)
                    : HARDCODED_HMAC_SECRET.getBytes(StandardCharsets.UTF_8);

            // Checked exceptions from the Mac lookup or init are rethrown unchecked so that
            // sendPayload's RuntimeException catch handles them.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(key, HMAC_ALGORITHM));
            byte[] signature = mac.doFinal(unsignedPayloadJson.getBytes(StandardCharsets.UTF_8));
            return toHex(signature);
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to sign verify payload", ex);
        }
    }

    private byte[] derivePerPlayerSecret(String username) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(HARDCODED_HMAC_SECRET.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
            // Lowercasing with Locale.ROOT makes names that differ only in case derive the same
            // key.
            return mac.doFinal(username.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to derive per-player secret", ex);
        }
    }

    /**
     * Hashes the class-file resource at this class's own path. If the resource is missing or any
     * read or digest error occurs, it stores unknown, which is non-blank and so is returned on
     * every later call without a retry.
     */
    private String getOrComputeIntegrityHash() {
        if (cachedIntegrityHash != null && !cachedIntegrityHash.isBlank()) {
            return cachedIntegrityHash;
        }
        try (InputStream inputStream = DrataRoClient.class.getResourceAsStream("/com/drataro/client/DrataRoClient.class")) {
            if (inputStream == null) {
                cachedIntegrityHash = "unknown";
                return cachedIntegrityHash;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            cachedIntegrityHash = toHex(digest.digest());
            return cachedIntegrityHash;
        } catch (Exception ex) {
            cachedIntegrityHash = "unknown";
            return cachedIntegrityHash;
        }
    }

    private String getOrComputeSnitchVersion() {
        if (cachedSnitchVersion != null && !cachedSnitchVersion.isBlank()) {
            return cachedSnitchVersion;
        }
        // Looks up the mod container with id oneforallclient; if it is absent the value is
        // unknown, which also stays cached.
        cachedSnitchVersion = FabricLoader.getInstance().getModContainer("oneforallclient")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        return cachedSnitchVersion;
    }

    /**
     * Recomputes on every call: the SHA-256 hex of OS name, Java version, mod count and flagged
     * entries joined by pipes, so with nothing flagged the source ends in a bare pipe. Falls back
     * to the hex of String.hashCode if SHA-256 is unavailable.
     */
    private String getOrComputeFingerprint(List<String> mods) {
        String osName = System.getProperty("os.name", "unknown");
        String javaVersion = System.getProperty("java.version", "unknown");
        List<String> hackedMarkers = detectKnownHacked(mods);
        String source = osName + "|" + javaVersion + "|" + mods.size() + "|" + String.join(",", hackedMarkers);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(source.getBytes(StandardCharsets.UTF_8));
            cachedFingerprint = toHex(digest.digest());
            return cachedFingerprint;
        } catch (Exception ex) {
            cachedFingerprint = Integer.toHexString(source.hashCode());
            return cachedFingerprint;
        }
    }

    /**
     * Matches substrings in the whole lowercased entry, version included, and returns those
     * lowercased entries in the sorted order of mods.
     */
    private List<String> detectKnownHacked(List<String> mods) {
        List<String> markers = new ArrayList<>();
        for (String modEntry : mods) {
            String normalized = modEntry.toLowerCase(Locale.ROOT);
            if (normalized.contains("wurst")
                    || normalized.contains("meteor")
                    || normalized.contains("aristois")
                    || normalized.contains("liquidbounce")
                    || normalized.contains("impact")) {
                markers.add(normalized);
            }
        }
        return markers;
    }

    /**
     * Each byte becomes two lowercase hex digits; %02x on a Byte treats it as unsigned, so -1
     * becomes ff and 32 bytes give 64 characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            sb.append(String.format("%02x", value));
        }
        return sb.toString();
    }

    /**
     * Carries the raw UTF-8 JSON bytes that sendPayload builds for the drataro verify channel.
     */
    private record VerifyPayload(byte[] data) implements class_8710 {
        private static final class_8710.class_9154<VerifyPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("drataro", "verify"));
        private static final class_9139<class_9129, VerifyPayload> CODEC =
                class_9139.method_56438(
                        (value, buf) -> buf.method_52983(value.data()),
                        buf -> {
                            // The decoder takes every readable byte, so a record's data is the
                            // whole remaining buffer.
                            byte[] bytes = new byte[buf.readableBytes()];
                            buf.method_52979(bytes);
                            return new VerifyPayload(bytes);
                        }
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Incoming counterpart carrying the challenge JSON that handleChallenge parses; its codec
     * mirrors VerifyPayload's.
     */
    private record ChallengePayload(byte[] data) implements class_8710 {
        private static final class_8710.class_9154<ChallengePayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("drataro", "challenge"));
        private static final class_9139<class_9129, ChallengePayload> CODEC =
                class_9139.method_56438(
                        (value, buf) -> buf.method_52983(value.data()),
                        buf -> {
                            byte[] bytes = new byte[buf.readableBytes()];
                            buf.method_52979(bytes);
                            return new ChallengePayload(bytes);
                        }
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
