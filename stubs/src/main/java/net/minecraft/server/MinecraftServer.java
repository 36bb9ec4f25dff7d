// Stand-in for Minecraft's MinecraftServer (concrete here): one level, the player list, the commands and the tick
// loop the host drives; only the members this mod calls plus the host-facing ones (constructor, overworld, tickServer).
package net.minecraft.server;

import java.nio.file.Path;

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

    /** Host-facing: one server tick: count it, tick the level, post ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        overworld.tick();
        // Only Post is posted, while the game with NeoForge also posts ServerTickEvent.Pre before
        // the tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
