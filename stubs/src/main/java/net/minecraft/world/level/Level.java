// Stand-in for Minecraft's Level: holds its entities and finds them in a box; sounds print, explosions hurt, no blocks (all air).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public final boolean isClientSide;
    /** The entities in this level, by UUID, in the order they were added. */
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    private final RandomSource random = RandomSource.create();
    private final Scoreboard scoreboard = new Scoreboard();
    private RegistryAccess registryAccess;
    private DamageSources damageSources;

    /** Stand-in constructor (the real one takes the level data, dimension and more). */
    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public Scoreboard getScoreboard() { return scoreboard; }

    public RegistryAccess registryAccess() {
        if (registryAccess == null) registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return registryAccess;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    /** The stand-in level has no blocks: every position is air. */
    public BlockState getBlockState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    /**
     * Adds the entity unless one with its UUID is already here or an {@link EntityJoinLevelEvent} listener cancels it.
     * Prints {@code [spawn] #<id> <type id>}.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        entities.put(entity.getUUID(), entity);
        System.out.println("[spawn] #" + entity.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
        return true;
    }

    /**
     * Stand-in hook, called by {@link Entity} when it is removed (discarded or killed): takes it out of the level,
     * posts {@link EntityLeaveLevelEvent} and prints {@code [remove] #<id> <type id>}.
     */
    public void removeEntity(Entity entity) {
        if (entities.get(entity.getUUID()) != entity) return;
        entities.remove(entity.getUUID());
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        System.out.println("[remove] #" + entity.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public Entity getEntity(int id) {
        for (Entity e : entities.values()) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    /** Entities whose box touches the given box, except {@code except}. */
    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            // Spectators are included here, while Minecraft's two-argument getEntities leaves them
            // out.
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e instanceof Player p) out.add(p);
        }
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        return entities.get(uuid) instanceof Player p ? p : null;
    }

    /** Prints {@code [sound] <sound id>}. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("[sound] " + sound.getLocation());
    }

    /** Prints {@code [sound] <sound id>}. */
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    /** Hurts and pushes the entities in range (see {@link Explosion}); no fire and no blocks in the stand-in. */
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        if (!isClientSide) explosion.explode();
        return explosion;
    }

    /**
     * Only NONE exists here, while Minecraft's enum also has BLOCK, MOB and TNT.
     */
    public enum ExplosionInteraction {
        NONE
    }
}
