/*
 * Models a citizen's decision state: weighted goals, learned heuristic scores, a set of idea
 * strings, the current goal and four personality traits. Callers read the weights through
 * goalWeight and heuristic, and adjust them with reinforceGoal, reinforceHeuristic and
 * adaptPersonality, each of which clamps to a fixed range. save and load round-trip all of it
 * through NBT, storing both maps as lists of key/value compounds.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class CitizenMind {
    /**
     * Insertion-ordered and seeded with eleven defaults by the constructor. load replaces all of
     * them when saved weights exist.
     */
    private final Map<String, Double> goalWeights = new LinkedHashMap<>();
    private final Map<String, Double> learnedHeuristics = new LinkedHashMap<>();
    private final Set<String> personalIdeas = new LinkedHashSet<>();
    private String currentGoal = "idle";
    private long lastDecisionAt;
    /**
     * Trait defaults; adaptPersonality keeps each trait within 0.05 to 0.95.
     */
    private double initiative = 0.45D;
    private double riskTolerance = 0.35D;
    private double cooperation = 0.6D;
    private double longTermThinking = 0.5D;

    public CitizenMind() {
        this.goalWeights.put("survival", 1.0D);
        this.goalWeights.put("work", 0.8D);
        this.goalWeights.put("learn", 0.55D);
        this.goalWeights.put("build", 0.45D);
        this.goalWeights.put("trade", 0.35D);
        this.goalWeights.put("social", 0.5D);
        this.goalWeights.put("settlement_growth", 0.5D);
        this.goalWeights.put("household", 0.45D);
        this.goalWeights.put("enterprise", 0.4D);
        this.goalWeights.put("infrastructure", 0.35D);
        this.goalWeights.put("security", 0.3D);
    }

    /**
     * Getters return the live collections, so direct edits bypass the clamping in the reinforce
     * methods.
     */
    public Map<String, Double> goalWeights() {
        return this.goalWeights;
    }

    public Map<String, Double> learnedHeuristics() {
        return this.learnedHeuristics;
    }

    public Set<String> personalIdeas() {
        return this.personalIdeas;
    }

    public String currentGoal() {
        return this.currentGoal;
    }

    public long lastDecisionAt() {
        return this.lastDecisionAt;
    }

    public double initiative() {
        return this.initiative;
    }

    public double riskTolerance() {
        return this.riskTolerance;
    }

    public double cooperation() {
        return this.cooperation;
    }

    public double longTermThinking() {
        return this.longTermThinking;
    }

    public void setCurrentGoal(String goal, long timestamp) {
        // A null or blank goal falls back to idle; the timestamp is stored either way.
        this.currentGoal = goal == null || goal.isBlank() ? "idle" : goal;
        this.lastDecisionAt = timestamp;
    }

    public double goalWeight(String goal) {
        // Goals that were never weighted read as 0.25.
        return this.goalWeights.getOrDefault(goal, 0.25D);
    }

    public double heuristic(String key) {
        return this.learnedHeuristics.getOrDefault(key, 0.0D);
    }

    /**
     * Starts from goalWeight, so an unknown goal begins at 0.25: reinforcing it by 0.1 stores
     * 0.35. Any result above 3.0 or below 0.05 is pinned to that bound.
     */
    public void reinforceGoal(String goal, double delta) {
        this.goalWeights.put(goal, clamp(this.goalWeight(goal) + delta, 0.05D, 3.0D));
    }

    public void reinforceHeuristic(String key, double delta) {
        // Unknown keys start at 0. For example, 2.4 plus 0.5 stores 2.5, the upper bound; the
        // lower bound is -1.5.
        this.learnedHeuristics.put(key, clamp(this.heuristic(key) + delta, -1.5D, 2.5D));
    }

    public boolean addIdea(String idea) {
        // Returns true only when the idea is non-blank and not already present; the set keeps
        // first-insertion order.
        return idea != null && !idea.isBlank() && this.personalIdeas.add(idea);
    }

    public void adaptPersonality(double initiativeDelta, double riskDelta, double cooperationDelta, double longTermDelta) {
        // Each trait moves by its own delta and is clamped separately. For example, initiative
        // 0.45 with delta 0.6 ends at 0.95.
        this.initiative = clamp(this.initiative + initiativeDelta, 0.05D, 0.95D);
        this.riskTolerance = clamp(this.riskTolerance + riskDelta, 0.05D, 0.95D);
        this.cooperation = clamp(this.cooperation + cooperationDelta, 0.05D, 0.95D);
        this.longTermThinking = clamp(this.longTermThinking + longTermDelta, 0.05D, 0.95D);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("current_goal", this.currentGoal);
        tag.putLong("last_decision_at", this.lastDecisionAt);
        tag.putDouble("initiative", this.initiative);
        tag.putDouble("risk_tolerance", this.riskTolerance);
        tag.putDouble("cooperation", this.cooperation);
        tag.putDouble("long_term_thinking", this.longTermThinking);
        tag.put("goal_weights", saveDoubleMap(this.goalWeights));
        tag.put("learned_heuristics", saveDoubleMap(this.learnedHeuristics));
        ListTag ideas = new ListTag();
        for (String idea : this.personalIdeas) {
            CompoundTag ideaTag = new CompoundTag();
            ideaTag.putString("idea", idea);
            ideas.add(ideas.size(), ideaTag);
        }
        tag.put("personal_ideas", ideas);
        return tag;
    }

    public static CitizenMind load(CompoundTag tag) {
        // Starts from the constructor defaults, so keys absent from the tag keep their default
        // values. Loaded numbers are not clamped.
        CitizenMind mind = new CitizenMind();
        if (tag.contains("current_goal")) {
            mind.currentGoal = tag.getString("current_goal");
        }
        mind.lastDecisionAt = tag.getLong("last_decision_at");
        if (tag.contains("initiative")) {
            mind.initiative = tag.getDouble("initiative");
        }
        if (tag.contains("risk_tolerance")) {
            mind.riskTolerance = tag.getDouble("risk_tolerance");
        }
        if (tag.contains("cooperation")) {
            mind.cooperation = tag.getDouble("cooperation");
        }
        if (tag.contains("long_term_thinking")) {
            mind.longTermThinking = tag.getDouble("long_term_thinking");
        }
        // Saved weights replace the defaults completely, so a default goal missing from the saved
        // list reads back through goalWeight as 0.25.
        if (tag.contains("goal_weights", Tag.TAG_LIST)) {
            mind.goalWeights.clear();
            mind.goalWeights.putAll(loadDoubleMap(tag.getList("goal_weights", Tag.TAG_COMPOUND)));
        }
        if (tag.contains("learned_heuristics", Tag.TAG_LIST)) {
            // The heuristics map is empty after construction, so putAll yields exactly the saved
            // entries.
            mind.learnedHeuristics.putAll(loadDoubleMap(tag.getList("learned_heuristics", Tag.TAG_COMPOUND)));
        }
        ListTag ideas = tag.getList("personal_ideas", Tag.TAG_COMPOUND);
        for (int index = 0; index < ideas.size(); index++) {
            mind.personalIdeas.add(ideas.getCompound(index).getString("idea"));
        }
        return mind;
    }

    /**
     * Each entry becomes a compound holding key and value, appended in map order.
     */
    private static ListTag saveDoubleMap(Map<String, Double> values) {
        ListTag list = new ListTag();
        values.forEach((key, value) -> {
            CompoundTag tag = new CompoundTag();
            tag.putString("key", key);
            tag.putDouble("value", value);
            list.add(list.size(), tag);
        });
        return list;
    }

    private static Map<String, Double> loadDoubleMap(ListTag tags) {
        Map<String, Double> values = new LinkedHashMap<>();
        for (int index = 0; index < tags.size(); index++) {
            CompoundTag tag = tags.getCompound(index);
            // A repeated key overwrites the earlier value but keeps its first position in the map.
            values.put(tag.getString("key"), tag.getDouble("value"));
        }
        return values;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
