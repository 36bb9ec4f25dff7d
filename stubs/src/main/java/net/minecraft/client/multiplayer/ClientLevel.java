// Stand-in for Minecraft's ClientLevel: the client's view of the server level. It finds the server's entities (the server
// player is seen as the LocalPlayer) and shares the level's time; no blocks (all air).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7);

    private final ServerLevel serverLevel;

    /** Stand-in constructor (Minecraft.joinWorld builds it). */
    public ClientLevel(ServerLevel serverLevel) {
        super(true);
        this.serverLevel = serverLevel;
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    @Override
    public Entity getEntity(int id) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.level() == this && player.getId() == id) return player;
        return serverLevel.getEntity(id);
    }

    /** Every entity of the level that is still there (the LocalPlayer in place of its server player). */
    public Iterable<Entity> entitiesForRendering() {
        LocalPlayer player = Minecraft.getInstance().player;
        List<Entity> out = new ArrayList<>();
        for (Entity entity : serverLevel.getEntities((Entity) null, EVERYWHERE)) {
            out.add(player != null && player.level() == this && entity.getId() == player.getId() ? player : entity);
        }
        return out;
    }
}
