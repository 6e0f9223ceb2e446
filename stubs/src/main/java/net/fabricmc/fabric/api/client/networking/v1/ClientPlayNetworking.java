// Stand-in for Fabric API's client play networking: receivers of the server's payloads, and sending
// through the client's connection; the real Fabric API replaces it.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    /**
     * A second handler for the same type replaces the first here; Fabric API instead keeps the
     * first and returns false.
     */
    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(id, handler);
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        class_634 connection = class_310.getInstance().method_1562();
        return connection != null && connection.server().accepts(id.id());
    }

    public static void send(class_8710 payload) {
        class_310.getInstance().method_1562().sendPacket(payload);
    }

    @SuppressWarnings("unchecked")
    public static void receive(class_2960 channel, byte[] body) {
        class_8710.class_9154<class_8710> id = new class_8710.class_9154<>(channel);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        handler.receive(PayloadTypeRegistry.playS2C().decode(id, body), new Context(class_310.getInstance()));
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client) {
    }
}
