// Stand-in for Minecraft's Monster: a hostile mob. Its AI here: every half second it picks the nearest living
// entity it is hostile to within its follow range and in sight, walks to it and hits it in melee reach once
// a second.
package net.minecraft.world.entity.monster;

import java.util.Comparator;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob {
    private int attackCooldown;

    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    /** The living entities this monster goes for: players that can be attacked. */
    protected boolean isHostileTowards(LivingEntity entity) {
        return entity instanceof Player player && !player.isCreative() && !player.isSpectator();
    }

    protected double getAttackSpeedModifier() {
        return 1.0;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        LivingEntity target = getTarget();
        double range = hasAttribute(Attributes.FOLLOW_RANGE) ? getAttributeValue(Attributes.FOLLOW_RANGE) : 16.0;
        if (target != null && (!target.isAlive() || target.level() != level() || distanceToSqr(target) > range * range
                || !canAttack(target))) {
            setTarget(null);
            getNavigation().stop();
            target = null;
        }
        if (target == null && tickCount % 10 == 0) {
            target = level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(range, 4.0, range),
                            entity -> entity != this && entity.isAlive() && isHostileTowards(entity) && canAttack(entity)
                                    && distanceToSqr(entity) <= range * range && hasLineOfSight(entity))
                    .stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            setTarget(target);
        }
        if (target == null) {
            return;
        }
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (isWithinMeleeAttackRange(target)) {
            if (attackCooldown <= 0 && hasLineOfSight(target)) {
                attackCooldown = 20;
                doHurtTarget(target);
            }
        } else if (getNavigation().isDone() || tickCount % 10 == 0) {
            getNavigation().moveTo(target, getAttackSpeedModifier());
        }
    }
}
