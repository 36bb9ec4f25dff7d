// Stand-in for Minecraft's ServerLevel: the server's one level; ticks its entities (posting the entity and player tick
// events) and looks them up by UUID; particles are not shown.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    /** Host-facing (through MinecraftServer). */
    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public Entity getEntity(UUID uuid) { return entities.get(uuid); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    /** Particles are only seen by clients, which draw nothing here; returns how many players are near enough to see them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                          double xDist, double yDist, double zDist, double speed) {
        Vec3 center = new Vec3(x, y, z);
        int seen = 0;
        for (ServerPlayer p : players()) {
            if (p.position().distanceToSqr(center) < 32.0 * 32.0) seen++;
        }
        return seen;
    }

    /** Stand-in hook, set by the host: which entities tick (a time-stopping mod freezes the others). */
    public static java.util.function.Predicate<Entity> ticking = entity -> true;

    /** One level tick: every entity ticks, then EntityTickEvent.Post is posted for it (and PlayerTickEvent.Post for players). */
    public void tick() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved() || !ticking.test(entity)) continue;
            entity.tick();
            // Only the Post events are posted, while the game with NeoForge also posts
            // EntityTickEvent.Pre and PlayerTickEvent.Pre before the entity ticks.
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }
}
