// Stand-in for NeoForge's LivingDamageEvent: damage about to be applied (Pre) and applied (Post).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }

    /** Before the health is reduced; the health is reduced by {@link #getNewDamage()}. */
    public static class Pre extends LivingDamageEvent {
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source);
            this.newDamage = damage;
        }

        public float getNewDamage() {
            return newDamage;
        }
    }

    /** After the health was reduced by the damage. */
    public static class Post extends LivingDamageEvent {
        /**
         * newDamage is ignored; NeoForge's Post returns it from getNewDamage.
         */
        public Post(LivingEntity entity, DamageSource source, float newDamage) {
            super(entity, source);
        }
    }
}
