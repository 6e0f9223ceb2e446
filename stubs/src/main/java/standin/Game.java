// Stand-in for the game with Fabric Loader: it loads the mods, joins the stand-in server, which sends the
// given challenge, and ticks the client 20 times a second, then disconnects. Options are system properties:
// gameDir (default run), player, challenge (none: no challenge is sent), acceptsVerify (default true), seconds.
package standin;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class Game {
    public static void main(String[] args) throws Exception {
        FabricLoader.getInstance().load(Path.of(System.getProperty("gameDir", "run"), "mods"));
        Server server = new Server(Boolean.parseBoolean(System.getProperty("acceptsVerify", "true")));
        class_310 client = class_310.getInstance();
        client.join(System.getProperty("player", "Steve"), server);
        String challenge = System.getProperty("challenge");
        if (challenge != null) {
            server.sendChallenge(challenge);
        }
        play(client, Double.parseDouble(System.getProperty("seconds", "10")));
        client.disconnect();
    }

    public static void play(class_310 client, double seconds) throws InterruptedException {
        for (int tick = 0; tick < seconds * 20; tick++) {
            client.tick();
            // A flat 50 ms sleep here ignores how long each tick takes; the game keeps 20 ticks a
            // second.
            Thread.sleep(50);
        }
    }
}
