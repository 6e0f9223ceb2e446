// Stand-in for Fabric API's payload type registry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry();

    private final Map<class_8710.class_9154<?>, class_9139<class_9129, ? extends class_8710>> codecs = new HashMap<>();

    public static PayloadTypeRegistry playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return PLAY_S2C;
    }

    /**
     * Registering the same type again overwrites its codec here, whereas Fabric API rejects a
     * duplicate registration with an exception.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<class_9129, T> codec) {
        codecs.put(id, codec);
    }

    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload) {
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) codecs.get(payload.method_56479());
        class_9129 buf = new class_9129();
        codec.encoder().accept(payload, buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.method_52979(bytes);
        return bytes;
    }

    public class_8710 decode(class_8710.class_9154<?> id, byte[] bytes) {
        return codecs.get(id).decoder().apply(new class_9129().method_52983(bytes));
    }
}
