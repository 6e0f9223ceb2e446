// Stand-in for the game client (class_310): its player, its connection, the tasks queued for its thread
// and its tick; the real game replaces it.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import standin.Server;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    private class_634 connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static class_310 getInstance() {
        return INSTANCE;
    }

    public class_634 method_1562() {
        return connection;
    }

    /**
     * Every task is queued until the next tick, whereas the game runs a task at once when execute
     * is called on its own thread with no tasks pending.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void join(String playerName, Server server) {
        UUID offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        field_1724 = new class_746(new class_2561(playerName), offlineUuid);
        connection = new class_634(server);
        ClientPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(connection, connection, this));
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.fire(listener -> listener.onEndTick(this));
    }

    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.fire(listener -> listener.onPlayDisconnect(connection, this));
        field_1724 = null;
        connection = null;
    }
}
