// Stand-in for Minecraft's DamageSources: makes the damage sources entities are hurt with.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * This needs no registry, while Minecraft's DamageSources is built from a RegistryAccess and takes
 * the bypass flags from damage type tags.
 */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic");
    private final DamageSource genericKill = new DamageSource("genericKill", null, null, null, true, true);
    private final DamageSource fellOutOfWorld = new DamageSource("outOfWorld", null, null, null, true, true);
    private final DamageSource fall = new DamageSource("fall", null, null, null, true, false);
    private final DamageSource inWall = new DamageSource("inWall", null, null, null, true, false);
    private final DamageSource magic = new DamageSource("magic", null, null, null, true, false);

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource fellOutOfWorld() {
        return fellOutOfWorld;
    }

    public DamageSource fall() {
        return fall;
    }

    public DamageSource inWall() {
        return inWall;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }

    /** Damage dealt by `direct` (a projectile, say) on behalf of `causing`. */
    public DamageSource source(String msgId, Entity direct, Entity causing) {
        return new DamageSource(msgId, direct, causing);
    }
}
