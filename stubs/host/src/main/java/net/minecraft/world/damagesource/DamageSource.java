// Stand-in for Minecraft's DamageSource: what hurt an entity (a message id, the entity responsible and the
// entity that dealt the blow) and whether the damage ignores armour, invulnerability and the hurt cooldown.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 damageSourcePosition;
    private final boolean bypassesArmor;
    private final boolean bypassesInvulnerability;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, Vec3 position,
            boolean bypassesArmor, boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
        this.bypassesArmor = bypassesArmor;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this(msgId, directEntity, causingEntity, null, false, false);
    }

    public DamageSource(String msgId) {
        this(msgId, null, null);
    }

    public String getMsgId() {
        return msgId;
    }

    /** The entity responsible (the shooter of an arrow, the attacker of a melee hit). */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that dealt the blow itself (the arrow, the attacker). */
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean isDirect() {
        return causingEntity == directEntity;
    }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) {
            return damageSourcePosition;
        }
        return directEntity == null ? null : directEntity.position();
    }

    /** Host side: armour does not reduce this damage. */
    public boolean bypassesArmor() {
        return bypassesArmor;
    }

    /** Host side: hurts invulnerable entities too and ignores the hurt cooldown (kill, the void). */
    public boolean bypassesInvulnerability() {
        return bypassesInvulnerability;
    }

    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String name = killed.getDisplayName().getString();
        if (causingEntity != null) {
            return Component.literal(name + " was slain by " + causingEntity.getDisplayName().getString());
        }
        return Component.literal(switch (msgId) {
            case "fall" -> name + " hit the ground too hard";
            case "outOfWorld" -> name + " fell out of the world";
            case "inWall" -> name + " suffocated in a wall";
            case "genericKill" -> name + " was killed";
            default -> name + " died";
        });
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
