package com.drataro.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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

public final class DrataRoClient implements ClientModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger("DrataRoClient");
	private static final Gson GSON = new Gson();
	private static final String HARDCODED_HMAC_SECRET = "CHANGE_ME_SECRET_123";
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	private static final int MAX_RETRY_TICKS = 200;

	private boolean verifyPending;
	private int retryTicksRemaining;

	@Override
	public void onInitializeClient() {
		PayloadTypeRegistry.playC2S().register(VerifyPayload.ID, VerifyPayload.CODEC);

		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			// Every join starts a fresh verification with a full retry budget.
			verifyPending = true;
			retryTicksRemaining = MAX_RETRY_TICKS;
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Clearing on disconnect stops a leftover attempt from running against the next
			// session.
			verifyPending = false;
			retryTicksRemaining = 0;
		});

		ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
	}

	private void onClientTick(class_310 client) {
		if (!verifyPending) {
			return;
		}

		if (client.field_1724 == null || client.method_1562() == null) {
			return;
		}

		// Wait until the server accepts the channel, giving up after the retry budget runs out
		if (!ClientPlayNetworking.canSend(VerifyPayload.ID)) {
			// The budget only counts down on ticks where the player and connection exist but the
			// channel is not yet sendable; 200 such ticks and the attempt is dropped.
			retryTicksRemaining--;
			if (retryTicksRemaining <= 0) {
				verifyPending = false;
			}
			return;
		}

		// This is cleared before sending, so a send that throws is not retried every tick; there
		// is only one attempt per join.
		verifyPending = false;
		sendVerifyPayload(client);
	}

	private void sendVerifyPayload(class_310 client) {
		// The player and the channel are rechecked here because this method does not rely on the
		// tick checks.
		if (client.field_1724 == null || !ClientPlayNetworking.canSend(VerifyPayload.ID)) {
			return;
		}

		try {
			String uuid = client.field_1724.method_5667().toString();
			String username = client.field_1724.method_5477().getString();
			long timestamp = Instant.now().getEpochSecond();
			String nonce = UUID.randomUUID().toString();
			List<String> mods = collectLoadedMods();

			JsonObject unsignedPayload = buildUnsignedPayload(uuid, username, timestamp, nonce, mods);
			String unsignedJson = GSON.toJson(unsignedPayload);
			// The signature covers the JSON before the "signature" field exists, so a verifier
			// must remove that field and re-serialize the same fields in the same order to
			// compare.
			String signature = signPayload(unsignedJson);

			// Adding the signature to a copy leaves the signed object unchanged.
			JsonObject finalPayload = unsignedPayload.deepCopy();
			finalPayload.addProperty("signature", signature);
			byte[] payloadBytes = GSON.toJson(finalPayload).getBytes(StandardCharsets.UTF_8);

			ClientPlayNetworking.send(new VerifyPayload(payloadBytes));
		} catch (RuntimeException ex) {
			LOGGER.warn("Failed to send DrataRo verify payload", ex);
		}
	}

	private List<String> collectLoadedMods() {
		List<String> mods = new ArrayList<>();
		for (ModContainer modContainer : FabricLoader.getInstance().getAllMods()) {
			String modId = modContainer.getMetadata().getId();
			String modVersion = modContainer.getMetadata().getVersion().getFriendlyString();
			mods.add(modId + ":" + modVersion);
		}

		// Sorting makes the list independent of loader order, so the same mod set always produces
		// the same signed text.
		mods.sort(Comparator.naturalOrder());
		return mods;
	}

	private JsonObject buildUnsignedPayload(String uuid, String username, long timestamp, String nonce, List<String> mods) {
		JsonObject payload = new JsonObject();
		payload.addProperty("uuid", uuid);
		payload.addProperty("username", username);
		payload.addProperty("timestamp", timestamp);
		payload.addProperty("nonce", nonce);

		JsonArray modsArray = new JsonArray();
		for (String mod : mods) {
			modsArray.add(mod);
		}
		payload.add("mods", modsArray);

		return payload;
	}

	private String signPayload(String unsignedPayloadJson) {
		try {
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			mac.init(new SecretKeySpec(HARDCODED_HMAC_SECRET.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
			byte[] signature = mac.doFinal(unsignedPayloadJson.getBytes(StandardCharsets.UTF_8));
			return toHex(signature);
		} catch (Exception ex) {
			// Wrapping checked exceptions as a RuntimeException lets the caller's catch log the
			// failure instead of crashing the tick.
			throw new IllegalStateException("Failed to sign verify payload", ex);
		}
	}

	private String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte value : bytes) {
			// Formatter treats a negative byte as unsigned, so -1 becomes "ff"; a 32-byte
			// HmacSHA256 result gives 64 hex characters.
			sb.append(String.format("%02x", value));
		}
		return sb.toString();
	}

	private record VerifyPayload(byte[] data) implements class_8710 {
		private static final class_8710.class_9154<VerifyPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("drataro", "verify"));
		private static final class_9139<class_9129, VerifyPayload> CODEC = class_9139.method_56438(
				(payload, buf) -> buf.method_52983(payload.data()),
				buf -> {
					// The decoder takes every remaining readable byte, so the data must be the
					// whole payload body.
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
}
