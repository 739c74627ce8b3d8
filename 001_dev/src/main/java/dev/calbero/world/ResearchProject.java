/*
 * Models one research effort for a settlement: a fixed evidence target, a running evidence total,
 * and the contributors who supplied it. addEvidence moves the status from PROPOSED to ACTIVE and
 * then to COMPLETE once the total reaches the target; COMPLETE and ABANDONED both refuse further
 * evidence. save and load round-trip every field through a compound tag. load passes the saved
 * values back through the constructor, so the minimum target is applied again.
 */
package dev.calbero.world;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A research project that keeps contributor membership, evidence accumulation and completion time.
 */
public final class ResearchProject {
    public enum Status { PROPOSED, ACTIVE, COMPLETE, ABANDONED }

    private final UUID id;
    private final UUID settlementId;
    private final String technologyId;
    private final String question;
    private final long proposedAt;
    private final double requiredEvidence;
    /**
     * A set, so a contributor is recorded once however many times they add evidence.
     */
    private final Set<UUID> contributors = new LinkedHashSet<>();
    private double evidence;
    /**
     * Stays 0 until the completing addEvidence call stores its time.
     */
    private long completedAt;
    private Status status = Status.PROPOSED;

    public ResearchProject(UUID id, UUID settlementId, String technologyId, String question,
            double requiredEvidence, long proposedAt) {
        this.id = id;
        this.settlementId = settlementId;
        this.technologyId = technologyId;
        // A null question falls back to the technology id.
        this.question = question == null ? technologyId : question;
        // The target is at least 10: a requested 4 becomes 10.
        this.requiredEvidence = Math.max(10.0, requiredEvidence);
        this.proposedAt = proposedAt;
    }

    public UUID id() { return id; }
    public UUID settlementId() { return settlementId; }
    public String technologyId() { return technologyId; }
    public String question() { return question; }
    public long proposedAt() { return proposedAt; }
    public double requiredEvidence() { return requiredEvidence; }
    public double evidence() { return evidence; }
    public long completedAt() { return completedAt; }
    public Status status() { return status; }
    /**
     * Returns the live set, so callers can change contributors without going through addEvidence.
     */
    public Set<UUID> contributors() { return contributors; }

    /** Adds evidence and returns true only on the call that completes the project. */
    public boolean addEvidence(UUID contributorId, double amount, long time) {
        // Zero or negative amounts are rejected before any state changes, so they neither activate
        // the project nor register the contributor.
        if (status == Status.COMPLETE || status == Status.ABANDONED || amount <= 0) return false;
        // Each accepted contribution marks the project ACTIVE, even when the same call goes on to
        // complete it.
        status = Status.ACTIVE;
        if (contributorId != null) contributors.add(contributorId);
        // A null contributor still adds evidence, just without a membership entry.
        evidence += amount;
        // With a target of 10 and 8 already gathered, adding 3 reaches 11, so the project
        // completes, stores the time and returns true; any later call returns false at the guard.
        if (evidence >= requiredEvidence) {
            status = Status.COMPLETE;
            completedAt = time;
            return true;
        }
        return false;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id); tag.putUUID("settlement_id", settlementId);
        tag.putString("technology_id", technologyId); tag.putString("question", question);
        tag.putLong("proposed_at", proposedAt); tag.putDouble("required_evidence", requiredEvidence);
        tag.putDouble("evidence", evidence); tag.putLong("completed_at", completedAt);
        tag.putString("status", status.name());
        ListTag people = new ListTag();
        for (UUID contributorId : contributors) { CompoundTag person = new CompoundTag(); person.putUUID("id", contributorId); people.add(people.size(), person); }
        tag.put("contributors", people);
        return tag;
    }

    public static ResearchProject load(CompoundTag tag) {
        ResearchProject project = new ResearchProject(tag.getUUID("id"), tag.getUUID("settlement_id"),
                tag.getString("technology_id"), tag.getString("question"),
                tag.getDouble("required_evidence"), tag.getLong("proposed_at"));
        // Negative stored evidence is raised to 0, while the constructor raises required evidence
        // to at least 10.
        project.evidence = Math.max(0.0, tag.getDouble("evidence"));
        project.completedAt = tag.getLong("completed_at");
        // An unrecognised status name falls back to PROPOSED instead of failing the load.
        try { project.status = Status.valueOf(tag.getString("status")); } catch (IllegalArgumentException ignored) { project.status = Status.PROPOSED; }
        // Type 10 selects compound entries, matching how save writes each contributor.
        ListTag people = tag.getList("contributors", 10);
        for (int i = 0; i < people.size(); i++) project.contributors.add(people.getCompound(i).getUUID("id"));
        return project;
    }
}
