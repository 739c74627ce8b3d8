// Stand-in for NeoForge's LivingDamageEvent: Pre is posted after armour reduced the damage and before the
// health drops (the amount can be changed); Post is posted once the health has dropped.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;
    private final float originalDamage;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float originalDamage) {
        super(entity);
        this.source = source;
        this.originalDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    /** The damage the entity was hit with, before armour. */
    public float getOriginalDamage() {
        return originalDamage;
    }

    public static class Pre extends LivingDamageEvent {
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
            super(entity, source, originalDamage);
            this.newDamage = newDamage;
        }

        public float getNewDamage() {
            return newDamage;
        }

        public void setNewDamage(float newDamage) {
            this.newDamage = newDamage;
        }
    }

    public static class Post extends LivingDamageEvent {
        private final float newDamage;

        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
            super(entity, source, originalDamage);
            this.newDamage = newDamage;
        }

        /** The health the entity lost. */
        public float getNewDamage() {
            return newDamage;
        }

        public float getBlockedDamage() {
            return Math.max(0.0F, getOriginalDamage() - newDamage);
        }
    }
}
