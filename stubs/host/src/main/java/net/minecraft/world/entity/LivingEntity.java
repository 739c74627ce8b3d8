// Stand-in for Minecraft's LivingEntity: attributes, health, brain, equipment, falling, sleeping, line of sight,
// damage (armour, hurt cooldown, NeoForge damage events) and death (LivingDeathEvent, removal after 20 ticks).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Gives living entities attributes from DefaultAttributes, clamped health, a brain, equipment,
 * sleeping, line of sight, damage and death, all run from tick on the server side. hurt posts
 * NeoForge's incoming-damage event, applies the hurt cooldown, then actuallyHurt reduces the
 * damage by armour around the LivingDamageEvent Pre and Post posts. At zero health, die posts
 * LivingDeathEvent, and tickDeath removes the entity 20 ticks later. Unlike Minecraft's
 * LivingEntity, the stub has no mob effects, and hurt applies neither knockback nor shield
 * blocking. Its movement covers only a vertical fall onto the highest collision box below. Line of
 * sight walks the ray block by block, up to 128 blocks, instead of Minecraft's clip, and it treats
 * an unknown block as blocking.
 */
public abstract class LivingEntity extends Entity {
    private static final double EPSILON = 1.0E-5;
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Brain<?> brain = new Brain<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    protected float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Entity lastHurtMob;
    private BlockPos sleepingPos;
    private float yHeadRot;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        supplier.values().forEach((attribute, value) -> attributes.put(attribute, new AttributeInstance(attribute, value)));
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.STEP_HEIGHT)
                .add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER);
    }

    // ---- attributes

    public boolean hasAttribute(Attribute attribute) {
        return attributes.containsKey(attribute);
    }

    /** The entity's instance of the attribute, or null when its type has no such attribute. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Entity " + getType() + " has no attribute " + attribute);
        }
        return instance.getValue();
    }

    public double getAttributeBaseValue(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Entity " + getType() + " has no attribute " + attribute);
        }
        return instance.getBaseValue();
    }

    private double attributeOr(Attribute attribute, double fallback) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? fallback : instance.getValue();
    }

    public Brain<?> getBrain() {
        return brain;
    }

    // ---- health, damage and death

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public boolean isBaby() {
        return false;
    }

    public int getArmorValue() {
        return (int) Math.floor(attributeOr(Attributes.ARMOR, 0.0));
    }

    /** Whether this entity may be targeted by hostile mobs at all. */
    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && !isSpectator();
    }

    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy() && target != this;
    }

    /**
     * Hurts the entity: posts LivingIncomingDamageEvent (cancellable), honours the hurt cooldown (a second hit
     * within 10 ticks only deals what exceeds the first), reduces by armour, posts LivingDamageEvent.Pre/Post
     * around the health change and lets the entity die at 0 health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level() == null || level().isClientSide() || isInvulnerableTo(source) || isDeadOrDying() || amount <= 0.0F) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled() || incoming.getAmount() <= 0.0F) {
            return false;
        }
        float damage = incoming.getAmount();
        if (isSleeping()) {
            stopSleeping();
        }
        if (invulnerableTime > 10 && !source.bypassesInvulnerability()) {
            if (damage <= lastHurt) {
                return false;
            }
            float extra = damage - lastHurt;
            lastHurt = damage;
            damage = extra;
        } else {
            lastHurt = damage;
            invulnerableTime = 20;
            hurtTime = 10;
        }
        actuallyHurt(source, damage);
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && attacker != this) {
            setLastHurtByMob(living);
            getBrain().setMemoryWithExpiry(MemoryModuleType.HURT_BY_ENTITY, living, 400L);
        }
        getBrain().setMemoryWithExpiry(MemoryModuleType.HURT_BY, source, 400L);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Armour, then LivingDamageEvent.Pre, the health loss and LivingDamageEvent.Post. */
    protected void actuallyHurt(DamageSource source, float amount) {
        float reduced = source.bypassesArmor() ? amount : getDamageAfterArmorAbsorb(amount);
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount, reduced));
        float damage = Math.max(0.0F, pre.getNewDamage());
        if (damage <= 0.0F) {
            return;
        }
        float before = getHealth();
        setHealth(before - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, before - getHealth()));
    }

    protected float getDamageAfterArmorAbsorb(float damage) {
        float armor = getArmorValue();
        float toughness = (float) attributeOr(Attributes.ARMOR_TOUGHNESS, 0.0);
        float effective = Math.min(20.0F, Math.max(armor / 5.0F, armor - damage / (2.0F + toughness / 4.0F)));
        return damage * (1.0F - effective / 25.0F);
    }

    /** Death: posts LivingDeathEvent (cancelling it keeps the entity from dying); the body is removed 20 ticks later. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        if (isSleeping()) {
            stopSleeping();
        }
        if (this instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        onDeath(source);
    }

    /** Host hook run once the death is final (villagers free their points of interest, players are told). */
    protected void onDeath(DamageSource source) {
    }

    public boolean isDead() {
        return dead;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    /** Killing hits with a damage that ignores armour, invulnerability and the hurt cooldown. */
    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
        if (getY() < level().getMinBuildHeight() - 128) {
            kill();
        }
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public Entity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity;
    }

    // ---- equipment and hands

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        putEquipment(slot, stack);
    }

    private void putEquipment(EquipmentSlot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            equipment.remove(slot);
        } else {
            equipment.put(slot, stack);
        }
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    // ---- sleeping

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public void setSleepingPos(BlockPos pos) {
        sleepingPos = pos.immutable();
    }

    public void clearSleepingPos() {
        sleepingPos = null;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** Lies down on the bed at the position (the body rests on the bed's top). */
    public void startSleeping(BlockPos bedPos) {
        setSleepingPos(bedPos);
        setPos(bedPos.getX() + 0.5, bedPos.getY() + 0.5625, bedPos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        clearSleepingPos();
    }

    // ---- looking

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public float getEyeHeight() {
        return isSleeping() ? 0.2F : super.getEyeHeight();
    }

    /**
     * Whether nothing solid lies between this entity's eyes and the other's: the ray is walked block by block
     * and tested against the collision boxes of every block it crosses (at most 128 blocks).
     */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level() || level() == null) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (from.distanceTo(to) > 128.0) {
            return false;
        }
        return isClearRay(level(), from, to);
    }

    private static boolean isClearRay(Level level, Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? x + 1 - from.x : from.x - x) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? y + 1 - from.y : from.y - y) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? z + 1 - from.z : from.z - z) * tDeltaZ;
        for (int steps = 0; steps < 1024; steps++) {
            if (blocksRay(level, new BlockPos(x, y, z), from, dx, dy, dz)) {
                return false;
            }
            if (x == endX && y == endY && z == endZ) {
                return true;
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1.0) {
                    return true;
                }
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1.0) {
                    return true;
                }
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) {
                    return true;
                }
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return true;
    }

    /** Whether the segment from + t*(dx,dy,dz), t in [0,1], hits a collision box of the block at pos. */
    private static boolean blocksRay(Level level, BlockPos pos, Vec3 from, double dx, double dy, double dz) {
        BlockState state = level.getBlockState(pos);
        if (state == null) {
            return true;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return false;
        }
        for (AABB box : shape.toAabbs()) {
            double[] min = {pos.getX() + box.minX, pos.getY() + box.minY, pos.getZ() + box.minZ};
            double[] max = {pos.getX() + box.maxX, pos.getY() + box.maxY, pos.getZ() + box.maxZ};
            double[] origin = {from.x, from.y, from.z};
            double[] dir = {dx, dy, dz};
            double tEnter = 0.0;
            double tExit = 1.0;
            boolean hit = true;
            for (int axis = 0; axis < 3 && hit; axis++) {
                if (Math.abs(dir[axis]) < 1.0E-12) {
                    hit = origin[axis] > min[axis] && origin[axis] < max[axis];
                } else {
                    double t1 = (min[axis] - origin[axis]) / dir[axis];
                    double t2 = (max[axis] - origin[axis]) / dir[axis];
                    tEnter = Math.max(tEnter, Math.min(t1, t2));
                    tExit = Math.min(tExit, Math.max(t1, t2));
                    hit = tEnter < tExit;
                }
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    // ---- ticking and movement

    @Override
    public void tick() {
        super.tick();
        if (level() == null || level().isClientSide() || isRemoved()) {
            return;
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        aiStep();
    }

    /** One tick of living: memories expire, the server AI runs, then the body falls unless a path carries it. */
    public void aiStep() {
        brain.tick();
        serverAiStep();
        if (!isRemoved() && !isControlledByPath()) {
            applyGravity();
        }
    }

    protected void serverAiStep() {
    }

    /** Whether a path is moving the entity this tick (the navigation then places it itself). */
    protected boolean isControlledByPath() {
        return false;
    }

    /** Falls when nothing holds the entity up; lands on the highest collision box below its feet. */
    protected void applyGravity() {
        if (isNoGravity() || isSleeping() || level() == null) {
            return;
        }
        double y = getY();
        double vy = getDeltaMovement().y;
        double support = supportBelow(y, Math.max(1.0, -vy + 1.0));
        if (support >= y - EPSILON && vy <= 0.0) {
            land(y);
            return;
        }
        onGround = false;
        vy = (vy - attributeOr(Attributes.GRAVITY, 0.08)) * 0.98;
        double newY = y + vy;
        if (newY <= support) {
            newY = support;
            fallDistance += (float) (y - newY);
            setPos(getX(), newY, getZ());
            land(newY);
            return;
        }
        fallDistance += (float) Math.max(0.0, y - newY);
        setPos(getX(), newY, getZ());
        setDeltaMovement(getDeltaMovement().x, vy, getDeltaMovement().z);
    }

    private void land(double y) {
        onGround = true;
        setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
        if (fallDistance > 0.0F) {
            double safe = attributeOr(Attributes.SAFE_FALL_DISTANCE, 3.0);
            float damage = (float) Math.ceil((fallDistance - safe) * attributeOr(Attributes.FALL_DAMAGE_MULTIPLIER, 1.0));
            fallDistance = 0.0F;
            if (damage > 0.0F) {
                hurt(damageSources().fall(), damage);
            }
        }
    }

    /**
     * The highest top of a collision box under the entity's footprint that is at or below its feet, looking at
     * most `depth` blocks down; -infinity when there is none (unknown blocks count as holding it up).
     */
    private double supportBelow(double feetY, double depth) {
        Level level = level();
        double half = getBbWidth() / 2.0;
        double minX = getX() - half;
        double maxX = getX() + half;
        double minZ = getZ() - half;
        double maxZ = getZ() + half;
        double best = Double.NEGATIVE_INFINITY;
        int top = (int) Math.floor(feetY + EPSILON);
        int bottom = (int) Math.floor(feetY - depth);
        for (int bx = (int) Math.floor(minX); bx <= (int) Math.floor(maxX - EPSILON); bx++) {
            for (int bz = (int) Math.floor(minZ); bz <= (int) Math.floor(maxZ - EPSILON); bz++) {
                for (int by = top; by >= bottom && by + 1 > best; by--) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = level.getBlockState(pos);
                    if (state == null) {
                        return feetY;
                    }
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    for (AABB box : shape.toAabbs()) {
                        double boxTop = by + box.maxY;
                        if (boxTop <= feetY + EPSILON && boxTop > best && bx + box.minX < maxX && bx + box.maxX > minX
                                && bz + box.minZ < maxZ && bz + box.maxZ > minZ) {
                            best = boxTop;
                        }
                    }
                }
            }
        }
        return best;
    }

    // ---- saving

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putInt("HurtTime", hurtTime);
        tag.putInt("DeathTime", deathTime);
        CompoundTag values = new CompoundTag();
        attributes.forEach((attribute, instance) -> values.putDouble(attribute.getId(), instance.getBaseValue()));
        tag.put("Attributes", values);
        ListTag hands = new ListTag();
        hands.add(saveStack(equipment.getOrDefault(EquipmentSlot.MAINHAND, ItemStack.EMPTY)));
        hands.add(saveStack(equipment.getOrDefault(EquipmentSlot.OFFHAND, ItemStack.EMPTY)));
        tag.put("HandItems", hands);
        ListTag armor = new ListTag();
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            armor.add(saveStack(equipment.getOrDefault(slot, ItemStack.EMPTY)));
        }
        tag.put("ArmorItems", armor);
        if (sleepingPos != null) {
            tag.putInt("SleepingX", sleepingPos.getX());
            tag.putInt("SleepingY", sleepingPos.getY());
            tag.putInt("SleepingZ", sleepingPos.getZ());
        }
        tag.put("Brain", brain.save());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        CompoundTag values = tag.getCompound("Attributes");
        for (String id : values.getAllKeys()) {
            Attribute attribute = Attributes.byId(id);
            AttributeInstance instance = attribute == null ? null : attributes.get(attribute);
            if (instance != null) {
                instance.setBaseValue(values.getDouble(id));
            }
        }
        if (tag.contains("Health", 99)) {
            health = tag.getFloat("Health");
        }
        hurtTime = tag.getInt("HurtTime");
        deathTime = tag.getInt("DeathTime");
        ListTag hands = tag.getList("HandItems", 10);
        if (hands.size() == 2) {
            putEquipment(EquipmentSlot.MAINHAND, loadStack(hands.getCompound(0)));
            putEquipment(EquipmentSlot.OFFHAND, loadStack(hands.getCompound(1)));
        }
        ListTag armor = tag.getList("ArmorItems", 10);
        EquipmentSlot[] armorSlots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        for (int i = 0; i < Math.min(4, armor.size()); i++) {
            putEquipment(armorSlots[i], loadStack(armor.getCompound(i)));
        }
        if (tag.contains("SleepingX", 99)) {
            sleepingPos = new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ"));
        }
        if (tag.contains("Brain", 10)) {
            brain.load(tag.getCompound("Brain"), level());
        }
    }

    /** Host side: an item stack as a compound (empty compound for no item). */
    protected static CompoundTag saveStack(ItemStack stack) {
        return stack == null || stack.isEmpty() ? new CompoundTag() : stack.save(new CompoundTag());
    }

    /** Host side: reads what saveStack wrote. */
    protected static ItemStack loadStack(CompoundTag tag) {
        return tag.isEmpty() ? ItemStack.EMPTY : ItemStack.parseOptional(tag);
    }
}
