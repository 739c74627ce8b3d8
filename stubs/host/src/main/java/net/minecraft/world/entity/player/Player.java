// Stand-in for Minecraft's Player: a named living entity (game profile) with an inventory that also holds its
// hand and armour items; attacks deal its attack damage as player damage (AttackEntityEvent first). Players
// are not saved with the level's entities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.inventory = new Inventory(this);
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Leaves out luck and block interaction range, which Minecraft's player attributes
        // include.
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    /**
     * Fixed false here; in Minecraft this is abstract and each subclass reports its game mode.
     */
    public boolean isCreative() {
        return false;
    }

    /** Players are kept by the server, not with the level's entities. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public float getEyeHeight() {
        // Only sleeping lowers the eyes here; Minecraft also uses 1.27 when crouching and 0.4 when
        // swimming or gliding.
        return isSleeping() ? 0.2F : 1.62F;
    }

    public double entityInteractionRange() {
        return hasAttribute(Attributes.ENTITY_INTERACTION_RANGE) ? getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) : 3.0;
    }

    /** Whether the entity's box is within the player's interaction range of its eyes (plus a small margin). */
    public boolean canInteractWithEntity(Entity entity, double extra) {
        double range = entityInteractionRange() + extra;
        var box = entity.getBoundingBox();
        double ex = getX();
        double ey = getEyeY();
        double ez = getZ();
        double dx = Math.max(Math.max(box.minX - ex, 0.0), ex - box.maxX);
        double dy = Math.max(Math.max(box.minY - ey, 0.0), ey - box.maxY);
        double dz = Math.max(Math.max(box.minZ - ez, 0.0), ez - box.maxZ);
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /** Hits the entity with the player's attack damage (player damage source); AttackEntityEvent may cancel. */
    public void attack(Entity target) {
        if (target == this || !target.isAttackable() || target.isRemoved()) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        // Flat attribute damage only; unlike Minecraft there is no attack-strength scaling,
        // critical hit, sweep or knockback.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        swing(InteractionHand.MAIN_HAND);
        if (damage > 0.0F && target.hurt(damageSources().playerAttack(this), damage)) {
            setLastHurtMob(target);
        }
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, value);
            case OFFHAND -> inventory.offhand.set(0, value);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), value);
            default -> {
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the inventory and selected slot are written; Minecraft's player also saves score,
        // experience, abilities and the ender chest.
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = Math.max(0, Math.min(Inventory.SELECTION_SIZE - 1, tag.getInt("SelectedItemSlot")));
    }
}
