// Stand-in for a game server with the verification plug-in: it sends the challenge and prints each payload
// that it receives, its channel and its body as UTF-8 text. It checks no signature; the real plug-in does.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;

public final class Server {
    private static final class_2960 CHALLENGE = class_2960.method_60655("drataro", "challenge");
    private static final class_2960 VERIFY = class_2960.method_60655("drataro", "verify");

    public final List<String> received = new ArrayList<>();
    private final boolean acceptsVerify;

    public Server(boolean acceptsVerify) {
        this.acceptsVerify = acceptsVerify;
    }

    public boolean accepts(class_2960 channel) {
        return acceptsVerify && VERIFY.equals(channel);
    }

    public void sendChallenge(String json) {
        ClientPlayNetworking.receive(CHALLENGE, json.getBytes(StandardCharsets.UTF_8));
    }

    public void receive(class_2960 channel, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        System.out.println(channel + " " + text);
        received.add(text);
    }
}
