// Stand-in for Minecraft's Brain: an entity's memories (values with an optional expiry in ticks); the saved
// kinds (positions in a dimension, times) are written with the entity and read back.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;

/**
 * Keeps memories in a map, each with a time to live that tick counts down, and saves them in its
 * own tagged form; the stub has no sensors or behaviors.
 */
public class Brain<E extends LivingEntity> {
    static {
        // The vanilla memory types register themselves when their class loads; load() looks them up by id.
        MemoryModuleType.HOME.isSaved();
    }

    private final Map<MemoryModuleType<?>, Memory> memories = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Memory memory = memories.get(type);
        return memory == null ? Optional.empty() : Optional.of((U) memory.value);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    public <U> boolean isMemoryValue(MemoryModuleType<U> type, U value) {
        Memory memory = memories.get(type);
        return memory != null && memory.value.equals(value);
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        setMemoryWithExpiry(type, value, Long.MAX_VALUE);
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        if (value.isPresent()) {
            setMemory(type, value.get());
        } else {
            eraseMemory(type);
        }
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticksToLive) {
        if (value == null) {
            memories.remove(type);
        } else {
            memories.put(type, new Memory(value, ticksToLive));
        }
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
    }

    /** Ticks until the memory expires; Long.MAX_VALUE when it never does, 0 when absent. */
    public long getTimeUntilExpiry(MemoryModuleType<?> type) {
        Memory memory = memories.get(type);
        return memory == null ? 0L : memory.ttl;
    }

    /** Counts down expiring memories; called once per entity tick. */
    public void tick() {
        // Only expiry runs here, while vanilla's brain tick also ticks sensors and starts and
        // ticks behaviors.
        Iterator<Memory> iterator = memories.values().iterator();
        while (iterator.hasNext()) {
            Memory memory = iterator.next();
            if (memory.ttl != Long.MAX_VALUE && --memory.ttl <= 0) {
                iterator.remove();
            }
        }
    }

    /** Host side: the saved memories as {"minecraft:home": {value..., ttl}}. */
    public CompoundTag save() {
        // Vanilla serializes memories through each type's codec, but this encodes only global
        // positions, block positions, longs, ints, booleans and strings under fixed keys, so
        // memories of other value types are dropped on save.
        CompoundTag tag = new CompoundTag();
        memories.forEach((type, memory) -> {
            ResourceLocation id = BuiltInRegistries.MEMORY_MODULE_TYPE.getKey(type);
            if (id == null || !type.isSaved()) {
                return;
            }
            CompoundTag entry = encode(memory.value);
            if (entry != null) {
                if (memory.ttl != Long.MAX_VALUE) {
                    entry.putLong("ttl", memory.ttl);
                }
                tag.put(id.toString(), entry);
            }
        });
        return tag;
    }

    /** Host side: reads memories written by save(); dimensions are resolved against the given level's server. */
    public void load(CompoundTag tag, Level level) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            MemoryModuleType<?> type = id == null ? null : BuiltInRegistries.MEMORY_MODULE_TYPE.get(id);
            CompoundTag entry = tag.getCompound(key);
            Object value = type == null ? null : decode(entry, level);
            if (value != null) {
                long ttl = entry.contains("ttl", Tag.TAG_LONG) ? entry.getLong("ttl") : Long.MAX_VALUE;
                memories.put(type, new Memory(value, ttl));
            }
        }
    }

    private static CompoundTag encode(Object value) {
        CompoundTag tag = new CompoundTag();
        if (value instanceof GlobalPos global) {
            tag.putString("dimension", global.dimension().location().toString());
            putPos(tag, global.pos());
        } else if (value instanceof BlockPos pos) {
            putPos(tag, pos);
        } else if (value instanceof Long number) {
            tag.putLong("long", number);
        } else if (value instanceof Integer number) {
            tag.putInt("int", number);
        } else if (value instanceof Boolean flag) {
            tag.putBoolean("boolean", flag);
        } else if (value instanceof String text) {
            tag.putString("string", text);
        } else {
            return null;
        }
        return tag;
    }

    private static Object decode(CompoundTag tag, Level level) {
        if (tag.contains("dimension", Tag.TAG_STRING)) {
            ResourceKey<Level> dimension = dimension(tag.getString("dimension"), level);
            return dimension == null ? null : GlobalPos.of(dimension, readPos(tag));
        }
        if (tag.contains("x", Tag.TAG_INT)) {
            return readPos(tag);
        }
        if (tag.contains("long", Tag.TAG_LONG)) {
            return tag.getLong("long");
        }
        if (tag.contains("int", Tag.TAG_INT)) {
            return tag.getInt("int");
        }
        if (tag.contains("boolean")) {
            return tag.getBoolean("boolean");
        }
        if (tag.contains("string", Tag.TAG_STRING)) {
            return tag.getString("string");
        }
        return null;
    }

    private static ResourceKey<Level> dimension(String id, Level level) {
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            if (key.location().toString().equals(id)) {
                return key;
            }
        }
        if (level instanceof ServerLevel serverLevel && serverLevel.getServer() != null) {
            for (ServerLevel other : serverLevel.getServer().getAllLevels()) {
                if (other.dimension().location().toString().equals(id)) {
                    return other.dimension();
                }
            }
        }
        return null;
    }

    private static void putPos(CompoundTag tag, BlockPos pos) {
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
    }

    private static BlockPos readPos(CompoundTag tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    private static final class Memory {
        final Object value;
        long ttl;

        Memory(Object value, long ttl) {
            this.value = value;
            this.ttl = ttl;
        }
    }
}
