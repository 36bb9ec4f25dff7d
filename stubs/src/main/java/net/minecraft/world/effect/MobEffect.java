// Stand-in for Minecraft's MobEffect (a status effect type): the stand-in effects only count down, they have no other action.
package net.minecraft.world.effect;

public class MobEffect {
    /**
     * Ignores category and colour, which the game's MobEffect keeps.
     */
    protected MobEffect(MobEffectCategory category, int color) {
    }
}
