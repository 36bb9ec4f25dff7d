package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Job 10: empty-hand combos in full armour (left click light chain, right click heavy chain). */
class MightyCombatTest {
    /** Kuuga's armour on through the henshin, and a rider mob 1.5 blocks in front (the host has no walking). */
    static LivingEntity suitUpFacingMob(Play play) {
        play.run("give kamenridercraft:arcle feet", "key key.generic_henshin.henshin", "tick 120");
        String out = play.run("spawn kamenridercraft:mirror_rider");
        LivingEntity mob = (LivingEntity) play.host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned #(\\d+).*", "$1")));
        // Placing the mob 1.5 blocks along the look vector puts it in punch reach without moving
        // the player.
        Vec3 front = play.host.player.position().add(play.host.player.getLookAngle().scale(1.5));
        mob.moveTo(front.x, front.y, front.z, 0, 0);
        return mob;
    }

    @Test
    void emptyHandClicksRunTheLightAndHeavyCombos() {
        Play play = new Play();
        LivingEntity mob = suitUpFacingMob(play);
        String out = play.run("click left", "tick 2");
        assertEquals(20.0f, mob.getHealth(), "the punch lands 3 ticks after the swing, not before");
        out += play.run("tick 3");
        assertTrue(out.contains("[anim] #1 kuuga_attack1") && out.contains("[sound] minecraft:entity.generic.explode"), out);
        // 20 minus a punch of 3 to 6 leaves 14 to 17.
        assertTrue(mob.getHealth() >= 14 && mob.getHealth() <= 17, "a 3..6 punch: " + mob.getHealth());

        // Three more left clicks 9 ticks apart continue the light chain; the right click then
        // plays kuuga_attack4, and status lists slowness.
        out = play.run("tick 4", "click left", "tick 9", "click left", "tick 9", "click left", "tick 9", "click right", "tick 1", "status");
        assertTrue(out.matches("(?s).*kuuga_attack2.*kuuga_attack3.*kuuga_attack7.*kuuga_attack4.*effect minecraft:slowness.*"), out);

        // One click, one combo request: both hands empty; the block and entity clicks reach the server's events too.
        // Every payload the client sends asks for its sender once.
        int[] sent = {0};
        // The lookup is wrapped to count calls, and the finally block restores it so later tests
        // see the real one.
        Function<Player, ServerPlayer> lookup = NetworkRegistry.serverPlayerLookup;
        NetworkRegistry.serverPlayerLookup = p -> { sent[0]++; return lookup.apply(p); };
        try {
            for (String click : List.of("click right", "click block-right", "click block-left", "use " + mob.getId())) {
                // Twenty ticks let the previous swing's cooldown pass before each click.
                play.run("tick 20");
                sent[0] = 0;
                assertTrue(play.run(click).contains("[anim] #1 kuuga_attack"), click);
                // Exactly one lookup means the click sent one request, not one per event it fired.
                assertEquals(1, sent[0], "combo requests sent for " + click);
            }
        } finally {
            NetworkRegistry.serverPlayerLookup = lookup;
        }
    }
}
