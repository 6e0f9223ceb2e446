// Stand-in for the game's play connection (class_634): it hands each payload, encoded with the codec
// registered for it, to the stand-in server; the real game replaces it.
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import standin.Server;

public record class_634(Server server) implements PacketSender {
    @Override
    public void sendPacket(class_8710 payload) {
        server.receive(payload.method_56479().id(), PayloadTypeRegistry.playC2S().encode(payload));
    }
}
