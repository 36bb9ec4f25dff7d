// Stand-in for Minecraft's MinecraftServer (concrete here): one level, the player list, the commands, queued tasks and the
// tick loop the host drives; only the members this mod calls plus the host-facing ones (constructor, overworld, tickServer).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path gameDir;
    private final List<TickTask> pendingTasks = new ArrayList<>();
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess;
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private int tickCount;

    /** Host-facing: a server whose world folder is gameDir/world. Bootstrap must have run. */
    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir;
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.overworld = new ServerLevel(this);
        this.playerList = new PlayerList(this);
    }

    public Path getWorldPath(LevelResource resource) {
        return gameDir.resolve("world").resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() { return overworld; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public int getTickCount() { return tickCount; }

    /**
     * Queues the task. As in the game, the task's tick is only a deadline: the server runs a queued task once its tick
     * is more than 3 ticks past or whenever it has time to spare between ticks, which the host's server always has.
     */
    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    /** Host-facing: one server tick: run the tasks queued since the last one, count it, tick the level, post ServerTickEvent.Post, run the queue. */
    public void tickServer() {
        runQueuedTasks();
        tickCount++;
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runQueuedTasks();
    }

    private void runQueuedTasks() {
        while (!pendingTasks.isEmpty()) {
            pendingTasks.remove(0).run();
        }
    }
}
