// Stand-in for the champion mod's champion data: a champion's rank and random source, kept per entity.
package mobchampions.attachments;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public class MobChampionDataAttachment {
    public enum Rank { COMMON, UNCOMMON, RARE, EPIC, LEGENDARY }

    /** Chance weights of the ranks, in Rank order. */
    private static final int[] RANK_WEIGHTS = {50, 25, 15, 7, 3};

    private static final Map<Entity, MobChampionDataAttachment> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    private final Rank rank;
    private final Random random;

    private MobChampionDataAttachment(Random random) {
        this.random = random;
        int roll = random.nextInt(100);
        Rank picked = Rank.COMMON;
        for (Rank r : Rank.values()) {
            roll -= RANK_WEIGHTS[r.ordinal()];
            if (roll < 0) {
                picked = r;
                break;
            }
        }
        this.rank = picked;
    }

    /** The entity's champion data, empty when it is no champion. */
    public static Optional<MobChampionDataAttachment> getData(Entity entity) {
        return Optional.ofNullable(DATA.get(entity));
    }

    /** Makes the entity a champion of a random rank. */
    public static MobChampionDataAttachment makeChampion(Entity entity) {
        MobChampionDataAttachment data = new MobChampionDataAttachment(new Random());
        DATA.put(entity, data);
        return data;
    }

    public Rank getRank() {
        return rank;
    }

    public Random getRandom() {
        return random;
    }
}
