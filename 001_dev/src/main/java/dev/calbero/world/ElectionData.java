/*
 * Holds one election: its start and end times, a fixed candidate list and a voter-to-candidate
 * map, round-tripped through NBT. Voting is first-come: vote records a choice only for a voter
 * with none yet, and hasVoted tells whether a voter is recorded. The getters hand out copies, so
 * outside code cannot alter the candidates or votes.
 */
package dev.calbero.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ElectionData {
    private final long startedAt;
    private final long endsAt;
    private final List<UUID> candidates;
    private final Map<UUID, UUID> votes = new LinkedHashMap<>();

    public ElectionData(long startedAt, long endsAt, List<UUID> candidates) {
        this.startedAt = startedAt;
        this.endsAt = endsAt;
        // The candidate list is copied, so later changes to the caller's list do not affect the
        // election.
        this.candidates = new ArrayList<>(candidates);
    }

    public long startedAt() { return startedAt; }
    public long endsAt() { return endsAt; }
    public List<UUID> candidates() { return List.copyOf(candidates); }
    public Map<UUID, UUID> votes() { return Collections.unmodifiableMap(new LinkedHashMap<>(votes)); }

    public boolean hasVoted(UUID voterId) {
        return votes.containsKey(voterId);
    }

    public void vote(UUID voterId, UUID candidateId) {
        // putIfAbsent keeps the first vote, so a second call for the same voter is ignored without
        // any signal.
        votes.putIfAbsent(voterId, candidateId);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("started_at", startedAt);
        tag.putLong("ends_at", endsAt);
        ListTag candidatesTag = new ListTag();
        for (UUID candidateId : candidates) {
            CompoundTag candidateTag = new CompoundTag();
            candidateTag.putUUID("id", candidateId);
            // Adding at index size() appends, so candidates and votes are saved in their stored
            // order.
            candidatesTag.add(candidatesTag.size(), candidateTag);
        }
        tag.put("candidates", candidatesTag);
        ListTag votesTag = new ListTag();
        votes.forEach((voterId, candidateId) -> {
            CompoundTag voteTag = new CompoundTag();
            voteTag.putUUID("voter", voterId);
            voteTag.putUUID("candidate", candidateId);
            votesTag.add(votesTag.size(), voteTag);
        });
        tag.put("votes", votesTag);
        return tag;
    }

    public static ElectionData load(CompoundTag tag) {
        ArrayList<UUID> candidates = new ArrayList<>();
        ListTag candidatesTag = tag.getList("candidates", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < candidatesTag.size(); i++) {
            candidates.add(candidatesTag.getCompound(i).getUUID("id"));
        }
        ElectionData election = new ElectionData(tag.getLong("started_at"), tag.getLong("ends_at"), candidates);
        ListTag votesTag = tag.getList("votes", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < votesTag.size(); i++) {
            CompoundTag voteTag = votesTag.getCompound(i);
            // Unlike vote, this uses put, so if the saved list names a voter twice the later entry
            // replaces the earlier one.
            election.votes.put(voteTag.getUUID("voter"), voteTag.getUUID("candidate"));
        }
        return election;
    }
}
