/*
 * Keeps a settlement's defence state: a decaying threat score bounded to 0 to 100, an alert level
 * from 0 to 3 derived from it, the times of the last threat and last patrol, a guard set and watch
 * posts. observeThreat feeds in new sightings and decay fades the score, and both recompute the
 * alert level with the same thresholds: above 40 gives 3, above 18 gives 2, above 4 gives 1.
 * guards and watchPosts return the live collections. save and load round-trip all of it through
 * NBT.
 */
package dev.calbero.world;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class DefensePlan {
    private double threatMemory;
    private int alertLevel;
    private long lastThreatAt;
    private long lastPatrolAt;
    /**
     * A LinkedHashSet drops duplicate guards and keeps insertion order, so saved guard lists come
     * out in a stable order.
     */
    private final Set<UUID> guards = new LinkedHashSet<>();
    private final List<BlockPos> watchPosts = new ArrayList<>();

    public double threatMemory() {
        return threatMemory;
    }

    public int alertLevel() {
        return alertLevel;
    }

    public long lastThreatAt() {
        return lastThreatAt;
    }

    public long lastPatrolAt() {
        return lastPatrolAt;
    }

    public Set<UUID> guards() {
        return guards;
    }

    public List<BlockPos> watchPosts() {
        return watchPosts;
    }

    public void observeThreat(int threatCount, long gameTime) {
        // The old score keeps 90% and each threat adds 4, capped at 100. For example, a score of
        // 20 with 3 threats becomes 20 * 0.9 + 12 = 30, which is alert level 2. A negative count
        // counts as 0, so the call then only decays the score.
        threatMemory = Math.min(100.0D, threatMemory * 0.90D + Math.max(0, threatCount) * 4.0D);
        int nextAlert = threatMemory > 40.0D ? 3 : threatMemory > 18.0D ? 2 : threatMemory > 4.0D ? 1 : 0;
        alertLevel = nextAlert;
        // Calls with no threats still lower the score but leave lastThreatAt unchanged.
        if (threatCount > 0) {
            lastThreatAt = gameTime;
        }
    }

    public void decay() {
        // Each call keeps 97% of the score. For example, 41.0 becomes 39.77, which drops the alert
        // level from 3 to 2. Repeated calls push the score toward zero, and the level reaches 0
        // once the score is 4 or below.
        threatMemory = Math.max(0.0D, threatMemory * 0.97D);
        alertLevel = threatMemory > 40.0D ? 3 : threatMemory > 18.0D ? 2 : threatMemory > 4.0D ? 1 : 0;
    }

    public void markPatrol(long gameTime) {
        lastPatrolAt = gameTime;
    }

    /**
     * Replaces the whole set rather than merging. The new order follows the iteration order of
     * members.
     */
    public void setGuards(Set<UUID> members) {
        guards.clear();
        guards.addAll(members);
    }

    public void addWatchPost(BlockPos pos) {
        // A post is skipped when an existing one has a squared distance below 25, which means
        // closer than 5 blocks. For example, with a post at (0,64,0), (3,64,3) gives 18 and is
        // skipped, while (3,64,4) gives exactly 25 and is added.
        if (watchPosts.stream().noneMatch(existing -> existing.distSqr(pos) < 25.0D)) {
            watchPosts.add(pos.immutable());
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("threat_memory", threatMemory);
        tag.putInt("alert_level", alertLevel);
        tag.putLong("last_threat_at", lastThreatAt);
        tag.putLong("last_patrol_at", lastPatrolAt);
        ListTag guardTags = new ListTag();
        for (UUID guard : guards) {
            CompoundTag guardTag = new CompoundTag();
            guardTag.putUUID("id", guard);
            guardTags.add(guardTags.size(), guardTag);
        }
        tag.put("guards", guardTags);
        ListTag postTags = new ListTag();
        for (BlockPos pos : watchPosts) {
            CompoundTag postTag = new CompoundTag();
            postTag.putInt("x", pos.getX());
            postTag.putInt("y", pos.getY());
            postTag.putInt("z", pos.getZ());
            postTags.add(postTags.size(), postTag);
        }
        tag.put("watch_posts", postTags);
        return tag;
    }

    public static DefensePlan load(CompoundTag tag) {
        DefensePlan plan = new DefensePlan();
        plan.threatMemory = tag.getDouble("threat_memory");
        // The saved alert level is used as stored and is not recomputed from threatMemory.
        plan.alertLevel = tag.getInt("alert_level");
        plan.lastThreatAt = tag.getLong("last_threat_at");
        plan.lastPatrolAt = tag.getLong("last_patrol_at");
        ListTag guardTags = tag.getList("guards", 10);
        for (int i = 0; i < guardTags.size(); i++) {
            plan.guards.add(guardTags.getCompound(i).getUUID("id"));
        }
        ListTag postTags = tag.getList("watch_posts", 10);
        for (int i = 0; i < postTags.size(); i++) {
            CompoundTag postTag = postTags.getCompound(i);
            // Loaded posts are added directly, without the spacing check in addWatchPost.
            plan.watchPosts.add(new BlockPos(postTag.getInt("x"), postTag.getInt("y"), postTag.getInt("z")));
        }
        return plan;
    }
}
