// Stand-in for Minecraft's Mob: navigation (moves the mob along paths), look control, an attack target,
// melee hits, the server AI step (customServerAiStep is where vanilla AI runs), persistence and loot flags.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Mob base for the host: holds navigation, look control, an attack target and three saved flags,
 * and subclasses put their own AI in customServerAiStep.
 */
public abstract class Mob extends LivingEntity {
    protected PathNavigation navigation;
    protected LookControl lookControl;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.lookControl = new LookControl(this);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        // Unlike vanilla, which leaves attack damage to monster attributes, this adds
        // ATTACK_DAMAGE to every mob.
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_DAMAGE)
                .add(Attributes.ATTACK_KNOCKBACK);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /** Hits the target with this mob's attack damage; returns whether the hit counted. */
    public boolean doHurtTarget(Entity target) {
        // Only the attack damage attribute counts here, while vanilla also adds enchantment
        // bonuses and applies knockback and fire.
        float damage = hasAttribute(Attributes.ATTACK_DAMAGE) ? (float) getAttributeValue(Attributes.ATTACK_DAMAGE) : 0.0F;
        swing(InteractionHand.MAIN_HAND);
        boolean hurt = target.hurt(damageSources().mobAttack(this), damage);
        if (hurt) {
            setLastHurtMob(target);
        }
        return hurt;
    }

    /** Melee reach: twice the mob's width squared plus the target's width (as in vanilla). */
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + target.getBbWidth();
        return distanceToSqr(target.getX(), target.getY(), target.getZ()) <= reach;
    }

    /** Navigation and look control tick every AI step; customServerAiStep is the vanilla AI of the kind of mob. */
    @Override
    protected void serverAiStep() {
        if (noAi) {
            return;
        }
        // Only navigation, look control and customServerAiStep run, because the stub has no
        // sensing, goal selectors, move control or jump control.
        navigation.tick();
        lookControl.tick();
        customServerAiStep();
    }

    protected void customServerAiStep() {
    }

    @Override
    protected boolean isControlledByPath() {
        return !noAi && navigation.isInProgress();
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean wantsToPickUp(ItemStack stack) {
        return canPickUpLoot;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        if (noAi) {
            tag.putBoolean("NoAI", true);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        noAi = tag.getBoolean("NoAI");
    }
}
