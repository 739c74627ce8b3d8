// Stand-in for Minecraft's ServerLevel: the entities of one dimension, ticked by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }
}
