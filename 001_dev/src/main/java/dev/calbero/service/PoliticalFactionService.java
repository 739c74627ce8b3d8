/*
 * Every 1,200 ticks, for each settlement listing at least four citizens, this groups living
 * citizens by their strongest personal issue and founds factions for popular issues that no
 * faction yet champions. It then moves citizens into their best-matching faction, picks leaders,
 * and lets the mayor's faction shift budgets, taxes, laws and urban priorities. tick runs these
 * steps in a fixed order. cleanup comes first, dropping dead, missing or departed members so later
 * steps see current membership; formation comes before assignment, so a new faction can gain
 * members in the same pass. Platforms map six issue names to weights, and dominantIssue and
 * alignment compare citizens against them.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PoliticalFaction;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Forms political factions from citizens' dominant priorities and lets the mayor's faction influence settlement governance. */
public final class PoliticalFactionService {
    private static final long INTERVAL = 1_200;

    private PoliticalFactionService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        if (now % INTERVAL != 0) return;
        for (SettlementData settlement : data.settlements().values()) {
            // The size counts listed ids, including deceased citizens and ids with no record.
            if (settlement.citizens().size() < 4) continue;
            cleanup(settlement, data);
            formMissingFactions(settlement, now, data);
            assignCitizens(settlement, now, data);
            electFactionLeaders(settlement, data);
            applyGoverningInfluence(settlement, now, data);
        }
        data.changed();
    }

    private static void formMissingFactions(SettlementData settlement, long gameTime, CalbeRoSavedData data) {
        // Insertion order is kept, and the sort below is stable, so issues with equal counts stay
        // in the order they were first met.
        LinkedHashMap<String, Integer> issues = new LinkedHashMap<>();
        for (CitizenData citizen : settlement.citizens().stream().map(data.citizens()::get).filter(c -> c != null && !c.deceased()).toList()) {
            issues.merge(dominantIssue(citizen), 1, Integer::sum);
        }
        // An issue needs at least two citizens, and at most three are considered per pass; with
        // counts trade 5, welfare 3, growth 3 and security 2, trade, welfare and growth are
        // chosen.
        issues.entrySet().stream().filter(e -> e.getValue().intValue() >= 2).sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(3)
                .forEach(entry -> {
                    // Any faction of this settlement weighting the issue above 0.75 counts as
                    // representing it; new factions weight their issue 1.0, so the same issue is
                    // not founded twice.
                    boolean represented = data.politicalFactions().values().stream().anyMatch(f -> f.settlementId().equals(settlement.id()) && f.platform().getOrDefault(entry.getKey(), 0.0) > 0.75);
                    if (represented) return;
                    PoliticalFaction faction = new PoliticalFaction(UUID.randomUUID(), settlement.id(), factionName(settlement, entry.getKey()), gameTime);
                    // A founded platform holds 1.0 on its own issue and 0.15 on each of the other
                    // five.
                    for (String issue : List.of("growth", "trade", "welfare", "security", "education", "industry")) {
                        faction.setPlatform(issue, issue.equals(entry.getKey()) ? 1.0 : 0.15);
                    }
                    data.putPoliticalFaction(faction);
                    data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.POLITICAL_FACTION_FOUNDED, settlement.id(),
                            settlement.name() + " developed an independent political faction around the issue '" + entry.getKey() + "': " + faction.name() + "."));
                });
    }

    private static void assignCitizens(SettlementData settlement, long gameTime, CalbeRoSavedData data) {
        List<PoliticalFaction> factions = data.politicalFactions().values().stream().filter(f -> f.settlementId().equals(settlement.id())).toList();
        if (factions.isEmpty()) return;
        for (CitizenData citizen : settlement.citizens().stream().map(data.citizens()::get).filter(c -> c != null && !c.deceased()).toList()) {
            // The governance term in alignment is the same for every faction, so the choice rests
            // on platform weight; at 0.15, a citizen needs governance level 15 to reach the 0.30
            // threshold.
            PoliticalFaction best = factions.stream().max(Comparator.comparingDouble(faction -> alignment(citizen, faction))).orElse(null);
            if (best == null || alignment(citizen, best) < 0.30) continue;
            // The citizen leaves the old faction before joining the new one; an existing member of
            // best is skipped, so no repeat join event is logged.
            if (citizen.politicalFactionId() != null && !citizen.politicalFactionId().equals(best.id())) {
                PoliticalFaction previous = data.politicalFactions().get(citizen.politicalFactionId());
                if (previous != null) previous.removeMember(citizen.citizenId());
            }
            if (best.members().contains(citizen.citizenId())) continue;
            best.addMember(citizen.citizenId());
            citizen.setPoliticalFactionId(best.id());
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.POLITICAL_FACTION_JOINED, settlement.id(),
                    citizen.displayName() + " joined " + best.name() + " because its platform matched persistent personal priorities.", citizen.citizenId()));
        }
    }

    private static void electFactionLeaders(SettlementData settlement, CalbeRoSavedData data) {
        // The leader score weights governance twice, management once, cooperation three times and
        // initiative twice; if no member has a living record, the previous leader stays.
        for (PoliticalFaction faction : data.politicalFactions().values()) {
            if (!faction.settlementId().equals(settlement.id()) || faction.members().isEmpty()) continue;
            CitizenData leader = faction.members().stream().map(data.citizens()::get).filter(c -> c != null && !c.deceased())
                    .max(Comparator.comparingDouble(citizen -> citizen.skills().level(SkillProfile.Skill.GOVERNANCE) * 2.0
                            + citizen.skills().level(SkillProfile.Skill.MANAGEMENT) + citizen.mind().cooperation() * 3.0
                            + citizen.mind().initiative() * 2.0)).orElse(null);
            if (leader != null) faction.setLeaderId(leader.citizenId());
        }
    }

    private static void applyGoverningInfluence(SettlementData settlement, long gameTime, CalbeRoSavedData data) {
        // Influence applies only when the mayor id resolves to a citizen who belongs to a faction
        // that still exists.
        if (settlement.mayorId() == null) return;
        CitizenData mayor = data.citizens().get(settlement.mayorId());
        if (mayor == null || mayor.politicalFactionId() == null) return;
        PoliticalFaction faction = data.politicalFactions().get(mayor.politicalFactionId());
        if (faction == null) return;
        // For a founded platform this is the issue weighted 1.0; an empty platform falls back to
        // growth.
        String dominant = faction.platform().entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("growth");
        // Each branch makes a small change on every pass, and taxes shift by 0.002 with no bound
        // here; welfare turns on public_granary, which doubles food demand in the municipal
        // assessment, while growth and any other issue use the housing branch.
        switch (dominant) {
            case "industry" -> {
                settlement.fiscalLedger().adaptBudget("roads", 0.005);
                settlement.urbanPlan().adaptPriority("industry", 0.007);
            }
            case "welfare" -> {
                settlement.fiscalLedger().setLaborTaxRate(settlement.fiscalLedger().laborTaxRate() + 0.002);
                settlement.laws().put("public_granary", true);
                settlement.fiscalLedger().adaptBudget("food", 0.008);
            }
            case "trade" -> {
                settlement.fiscalLedger().setLaborTaxRate(settlement.fiscalLedger().laborTaxRate() - 0.002);
                settlement.urbanPlan().adaptPriority("trade", 0.004);
            }
            case "security" -> {
                settlement.fiscalLedger().adaptBudget("security", 0.010);
                settlement.urbanPlan().adaptPriority("defense", 0.006);
            }
            case "education" -> {
                settlement.fiscalLedger().adaptBudget("education", 0.010);
                settlement.urbanPlan().adaptPriority("civic", 0.005);
            }
            default -> {
                settlement.fiscalLedger().adaptBudget("housing", 0.005);
                settlement.urbanPlan().adaptPriority("housing", 0.004);
            }
        }
        // The mayor practises governance on every pass that reaches this point.
        LearningService.practice(mayor, SkillProfile.Skill.GOVERNANCE, 1.2, null, gameTime, data);
        // 4,800 is four times INTERVAL, so the policy event is logged every fourth pass.
        if (gameTime % 4_800 == 0) {
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.POLICY_ADAPTED, settlement.id(),
                    "The elected mayor's faction, " + faction.name() + ", gradually shifted real settlement priorities toward " + dominant + ".", mayor.citizenId()));
        }
    }

    /**
     * Members are dropped when their record is missing, they are deceased or they belong to
     * another settlement; the citizen's own faction id is left as it is.
     */
    private static void cleanup(SettlementData settlement, CalbeRoSavedData data) {
        for (PoliticalFaction faction : data.politicalFactions().values()) {
            if (!faction.settlementId().equals(settlement.id())) continue;
            faction.members().removeIf(id -> {
                CitizenData citizen = data.citizens().get(id);
                return citizen == null || citizen.deceased() || !settlement.id().equals(citizen.settlementId());
            });
        }
    }

    /**
     * Each issue score combines goal weights with traits; risk tolerance raises trade and lowers
     * security. Map.of has no set iteration order, so equal top scores resolve in an unspecified
     * order.
     */
    private static String dominantIssue(CitizenData citizen) {
        Map<String, Double> scores = Map.of(
                "growth", citizen.mind().goalWeight("settlement_growth") + citizen.mind().goalWeight("build"),
                "trade", citizen.mind().goalWeight("trade") + citizen.mind().riskTolerance(),
                "welfare", citizen.mind().goalWeight("household") + citizen.mind().cooperation(),
                "security", citizen.mind().goalWeight("security") + (1.0 - citizen.mind().riskTolerance()),
                "education", citizen.mind().goalWeight("learn") + citizen.mind().longTermThinking(),
                "industry", citizen.mind().goalWeight("enterprise") + citizen.mind().goalWeight("work"));
        return scores.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("growth");
    }

    private static double alignment(CitizenData citizen, PoliticalFaction faction) {
        String issue = dominantIssue(citizen);
        return faction.platform().getOrDefault(issue, 0.0) + citizen.skills().level(SkillProfile.Skill.GOVERNANCE) * 0.01;
    }

    /**
     * The settlement name is followed by a label; "trade" in a settlement named North gives "North
     * Merchant League", and growth or any other issue gives Growth Council.
     */
    private static String factionName(SettlementData settlement, String issue) {
        String label = switch (issue) {
            case "trade" -> "Merchant League";
            case "welfare" -> "Common Welfare Union";
            case "security" -> "Civic Defense Bloc";
            case "education" -> "Knowledge League";
            case "industry" -> "Works Association";
            default -> "Growth Council";
        };
        return settlement.name() + " " + label;
    }
}
