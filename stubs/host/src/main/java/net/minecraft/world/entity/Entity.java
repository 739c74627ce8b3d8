// Stand-in for Minecraft's Entity: position, motion, identity, persistent data, save/load, damage hooks and
// ticking in a level; it is also a command source (players run commands as themselves).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    /**
     * One set is shared by every entity, while Minecraft's Entity gets its damage sources from its
     * level.
     */
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    private static int nextId;
    private final EntityType<?> type;
    private final int id = ++nextId;
    protected final RandomSource random = RandomSource.create();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private boolean invulnerable;
    private boolean noGravity;
    public int tickCount;
    public int invulnerableTime;
    public float fallDistance;
    protected boolean onGround = true;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** The server of the entity's level; null off the server. */
    public MinecraftServer getServer() {
        return level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(x, y - 0.2, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Moves to the bottom centre of the block. */
    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        setPos(pos);
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        deltaMovement = Vec3.ZERO;
        fallDistance = 0.0F;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        this.deltaMovement = new Vec3(dx, dy, dz);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox;
        double dy = y - oy;
        double dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public Component getName() {
        // This gives a literal made from the id path, so armor_stand becomes "Armor stand".
        // Minecraft's Entity gives the custom name if one is set, and otherwise the type's
        // translatable description.
        ResourceLocationName name = new ResourceLocationName(type);
        return Component.literal(name.display());
    }

    public Component getDisplayName() {
        // The name is returned as is, while Minecraft also applies team formatting, a hover event
        // and an insertion of the UUID.
        return getName();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public void tick() {
        tickCount++;
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (level != null && !level.isClientSide() && y < level.getMinBuildHeight() - 64) {
            onBelowWorld();
        }
    }

    /** Fell into the void: living entities take void damage, others vanish. */
    protected void onBelowWorld() {
        discard();
    }

    public boolean isAlive() {
        return removalReason == null;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            if (level != null) {
                level.onEntityRemoved(this);
            }
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Removes the entity as killed; living entities die first (see LivingEntity). */
    public void kill() {
        remove(RemovalReason.KILLED);
    }

    /** Whether the level should write this entity with its others (players are kept elsewhere). */
    public boolean shouldBeSaved() {
        return removalReason == null || removalReason == RemovalReason.UNLOADED_TO_CHUNK;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also lets creative-mode players hurt invulnerable entities and blocks fire
        // damage to fire-immune ones, and this checks neither.
        return isRemoved() || invulnerable && !source.bypassesInvulnerability();
    }

    public boolean isAttackable() {
        return true;
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    /** Hurts the entity; plain entities take no damage. Returns whether the hit counted. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /** Messages sent to the entity; only players show them. */
    @Override
    public void sendSystemMessage(Component message) {
    }

    /** Operator level of commands the entity runs: 0 unless it is an operator player. */
    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    /** A command source acting as this entity: its position, level, name and permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level instanceof ServerLevel serverLevel ? serverLevel : null,
                getPermissionLevel(), getName().getString(), getServer(), this);
    }

    /** NeoForge's persistent data: kept across saves under "NeoForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        // The angles are written as separate Yaw and Pitch floats, where Minecraft's Entity writes
        // them as a two-float Rotation list, so the saved data of the two differs.
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        if (invulnerable) {
            tag.putBoolean("Invulnerable", true);
        }
        if (noGravity) {
            tag.putBoolean("NoGravity", true);
        }
        tag.putUUID("UUID", uuid);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Saves with the entity type id, as stored in chunks; false (nothing written) for entities not kept there. */
    public boolean save(CompoundTag tag) {
        if (!type.canSerialize() || !shouldBeSaved()) {
            return false;
        }
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) {
            setPos(((DoubleTag) pos.get(0)).getAsDouble(), ((DoubleTag) pos.get(1)).getAsDouble(), ((DoubleTag) pos.get(2)).getAsDouble());
        }
        ListTag motion = tag.getList("Motion", 6);
        if (motion.size() == 3) {
            deltaMovement = new Vec3(((DoubleTag) motion.get(0)).getAsDouble(), ((DoubleTag) motion.get(1)).getAsDouble(),
                    ((DoubleTag) motion.get(2)).getAsDouble());
        }
        yRot = tag.getFloat("Yaw");
        xRot = tag.getFloat("Pitch");
        fallDistance = tag.getFloat("FallDistance");
        if (tag.contains("OnGround")) {
            onGround = tag.getBoolean("OnGround");
        }
        invulnerable = tag.getBoolean("Invulnerable");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (tag.contains("NeoForgeData", 10)) {
            persistentData = tag.getCompound("NeoForgeData").copy();
        }
        readAdditionalSaveData(tag);
    }

    /** Copies the saved state of another entity of the same kind, keeping it all but the entity id. */
    public void restoreFrom(Entity other) {
        load(other.saveWithoutId(new CompoundTag()));
    }

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", uuid=" + uuid + ", l='"
                + (level == null ? "~NULL~" : level.dimension().location().toString()) + "', x=" + String.format("%.2f", x)
                + ", y=" + String.format("%.2f", y) + ", z=" + String.format("%.2f", z) + "]";
    }

    /**
     * This lacks Minecraft's UNLOADED_WITH_PLAYER reason.
     */
    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        CHANGED_DIMENSION
    }

    private record ResourceLocationName(EntityType<?> type) {
        String display() {
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id == null) {
                return "entity";
            }
            String path = id.getPath();
            return Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
        }
    }
}
