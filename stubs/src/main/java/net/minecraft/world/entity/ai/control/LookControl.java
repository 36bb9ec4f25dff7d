// Stand-in for Minecraft's LookControl: turns the mob's head and body toward what it should look at (at once, not over several ticks).
package net.minecraft.world.entity.ai.control;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * Both turn limits are ignored here.
     */
    public void setLookAt(Entity entity, float maxYRotChange, float maxXRotChange) {
        mob.lookAt(EntityAnchorArgument.Anchor.EYES, entity.getEyePosition());
        mob.setYBodyRot(mob.getYRot());
    }
}
