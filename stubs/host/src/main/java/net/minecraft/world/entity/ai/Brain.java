// Stand-in for Minecraft's Brain: an entity's memories (values with an optional expiry in ticks).
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Memory> memories = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Memory memory = memories.get(type);
        return memory == null ? Optional.empty() : Optional.of((U) memory.value);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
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

    /** Counts down expiring memories; called once per entity tick. */
    public void tick() {
        Iterator<Memory> iterator = memories.values().iterator();
        while (iterator.hasNext()) {
            Memory memory = iterator.next();
            if (memory.ttl != Long.MAX_VALUE && --memory.ttl <= 0) {
                iterator.remove();
            }
        }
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
