package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 10: empty-hand combos in full armour (left click light chain, right click heavy chain). */
class MightyCombatTest {
    /** Kuuga's armour on through the henshin, and a rider mob 1.5 blocks in front (the host has no walking). */
    static LivingEntity suitUpFacingMob(Play play) {
        play.run("give kamenridercraft:arcle feet", "key key.generic_henshin.henshin", "tick 120");
        String out = play.run("spawn kamenridercraft:mirror_rider");
        LivingEntity mob = (LivingEntity) play.host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned #(\\d+).*", "$1")));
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
        assertTrue(mob.getHealth() >= 14 && mob.getHealth() <= 17, "a 3..6 punch: " + mob.getHealth());

        out = play.run("tick 4", "click left", "tick 9", "click left", "tick 9", "click left", "tick 9", "click right", "tick 1", "status");
        assertTrue(out.matches("(?s).*kuuga_attack2.*kuuga_attack3.*kuuga_attack7.*kuuga_attack4.*effect minecraft:slowness.*"), out);
    }
}
