/*
 * Scripts a session through the Play harness and matches the tagged output lines against ordered
 * regexes. The first run covers a henshin, a kick and two left clicks; the second covers a spawned
 * mob. Afterwards it reads the animation layers of the client player and of the mob to check which
 * animation remains.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import me.Thelnfamous1.mobplayeranimator.api.MobAnimationAccess;

import java.util.List;

import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** Job 19: the client plays the henshin, skill and combo animations on the player and the skill animations on mobs. */
class AnimationTest {
    private static List<String> names(AnimationStack stack) {
        // Each layer is cast to KeyframeAnimationPlayer, so a layer of another type throws
        // ClassCastException.
        return stack.layers().stream().map(l -> ((KeyframeAnimationPlayer) l).getData().getName()).toList();
    }

    @Test
    void henshinSkillComboAndMobAnimationsPlayOnTheClient() {
        Play play = new Play();
        String out = play.run("give kamenridercraft:ziku_driver_zi_o feet", "key key.generic_henshin.henshin", "tick 100",
                "key key.generic_henshin.kick", "tick 100", "click left", "tick 9", "click left");
        // (?s) lets . span newlines, so the pattern checks only the order of the tagged lines,
        // from henshin start and stop through kick, kick_over and both attacks.
        assertTrue(out.matches("(?s).*\\[anim] #1 zio_henshin.*\\[anim-stop] #1.*\\[anim] #1 zio_rider_kick\n"
                + ".*\\[anim] #1 zio_rider_kick_over.*\\[anim] #1 kuuga_attack1.*\\[anim] #1 kuuga_attack2.*"), out);
        // each new animation replaces the one before on the client player
        assertEquals(List.of("kuuga_attack2"), names(PlayerAnimationAccess.getPlayerAnimLayer(play.host.client.player)));

        // The spawned mob is expected as entity #3, both in the log and in the getEntity(3) lookup
        // below.
        out = play.run("spawn kamenridercraft:mirror_rider", "tick 40");
        assertTrue(out.matches("(?s).*\\[mob-anim] #3 default\\.rider_floor_jump.*\\[mob-anim] #3 default\\.land.*"), out);
        // Only default.land is left on the mob's layer, so the earlier jump was replaced rather
        // than stacked.
        assertEquals(List.of("default.land"), names(MobAnimationAccess.getMobAnimLayer((Mob) play.host.level.getEntity(3))));
    }
}
