/*
 * Registers a server-side /calbero admin command tree and implements each subcommand as a static
 * handler that reads the shared CalbeRoSavedData for the running server. Most handlers find the
 * settlement or living citizen nearest to the command source in the same dimension, then print
 * several chat lines through the success and failure helpers. Five subcommands call service
 * methods that change saved data (research propose, election start, forceplan, recover); the rest
 * only read. Each handler's int return becomes the Brigadier command result: failure gives 0, and
 * most successful paths give 1 or a count of what was listed.
 */
package dev.calbero.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.entity.LivingVillager;
import dev.calbero.service.CitizenPersistenceService;
import dev.calbero.service.DevelopmentService;
import dev.calbero.service.PoliticsService;
import dev.calbero.service.ResearchService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.ChronicleEntry;
import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.LegalCase;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.ProductionNeed;
import dev.calbero.world.RealmData;
import dev.calbero.world.ResearchProject;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;
import dev.calbero.world.WarCampaign;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Compact admin surface for inspecting the simulation and testing recovery/planning paths. */
@EventBusSubscriber(modid = "calbero")
public final class CalbeRoCommands {
    /**
     * Operator permission level checked on the root literal; because every subcommand is attached
     * below that root, this one check gates the whole tree.
     */
    private static final int ADMIN_PERMISSION = 2;

    /**
     * Not meant to be instantiated; all members are static and the class is reached through the
     * event bus subscription.
     */
    private CalbeRoCommands() {
    }

    /**
     * Runs when the server fires RegisterCommandsEvent and builds the full tree before handing it
     * to the dispatcher. The bare /calbero, /calbero help and each group node without its own
     * executes differ: "settlement" and "citizen" have no executes of their own, so typing them
     * alone is incomplete input, while "phase5", "history", "research" and "election" run a
     * default handler.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The history limits 10, 25 and 50 are fixed literal nodes rather than an integer
        // argument, so only those three values are accepted; plain "history" uses 10. The
        // chronicle UUID argument is optional and the handler gets null when it is left out.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("calbero")
                .requires(source -> source.hasPermission(ADMIN_PERMISSION))
                .executes(context -> help(context.getSource()))
                .then(Commands.literal("help").executes(context -> help(context.getSource())))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("phase5")
                        .executes(context -> phase5Status(context.getSource()))
                        .then(Commands.literal("status").executes(context -> phase5Status(context.getSource())))
                        .then(Commands.literal("chronicle")
                                .executes(context -> chronicle(context.getSource(), null))
                                .then(Commands.argument("settlement", UuidArgument.uuid())
                                        .executes(context -> chronicle(context.getSource(),
                                                UuidArgument.getUuid(context, "settlement"))))))
                .then(Commands.literal("settlement")
                        .then(Commands.literal("list").executes(context -> settlementList(context.getSource())))
                        .then(Commands.literal("info").executes(context -> settlementInfo(context.getSource()))))
                .then(Commands.literal("citizen")
                        .then(Commands.literal("list").executes(context -> citizenList(context.getSource())))
                        .then(Commands.literal("info").executes(context -> citizenInfo(context.getSource())))
                        .then(Commands.literal("skills").executes(context -> citizenSkills(context.getSource())))
                        .then(Commands.literal("actions").executes(context -> citizenActions(context.getSource()))))
                .then(Commands.literal("economy").executes(context -> economy(context.getSource())))
                .then(Commands.literal("history")
                        .executes(context -> history(context.getSource(), 10))
                        .then(Commands.literal("10").executes(context -> history(context.getSource(), 10)))
                        .then(Commands.literal("25").executes(context -> history(context.getSource(), 25)))
                        .then(Commands.literal("50").executes(context -> history(context.getSource(), 50))))
                .then(Commands.literal("research")
                        .executes(context -> research(context.getSource()))
                        .then(Commands.literal("propose").executes(context -> proposeResearch(context.getSource()))))
                .then(Commands.literal("realm").executes(context -> realm(context.getSource())))
                .then(Commands.literal("election")
                        .executes(context -> election(context.getSource()))
                        .then(Commands.literal("start").executes(context -> startElection(context.getSource()))))
                .then(Commands.literal("forceplan").executes(context -> forcePlan(context.getSource())))
                .then(Commands.literal("recover").executes(context -> recover(context.getSource())))
                .then(Commands.literal("debug").executes(context -> debug(context.getSource())));
        // Registering the root makes all nested literals available at once; nothing is registered
        // separately.
        event.getDispatcher().register(root);
    }

    /**
     * Prints one static usage line per subcommand group and returns 1; it reads no saved data.
     */
    private static int help(CommandSourceStack source) {
        success(source, "Living World Adminbefehle");
        success(source, "/calbero phase5 status|chronicle [Siedlungs-UUID] - Schalter, Bestand und Stadtchronik");
        success(source, "/calbero status - globale Simulationsübersicht");
        success(source, "/calbero settlement list|info - Siedlungen / nächste Siedlung");
        success(source, "/calbero citizen list|info|skills|actions - Bürgerdiagnose");
        success(source, "/calbero economy - Wirtschaft der nächsten Siedlung");
        success(source, "/calbero history [10|25|50] - letzte Ereignisse der nächsten Siedlung");
        success(source, "/calbero research [propose] - Forschung anzeigen / neue Frage erzwingen");
        success(source, "/calbero realm - Reich der nächsten Siedlung");
        success(source, "/calbero election [start] - Wahlstatus / Wahl erzwingen");
        success(source, "/calbero forceplan - sofortige Debug-Stadtplanung mit geladenem Planer");
        success(source, "/calbero recover - fehlende Mod-Siedler in geladenen Chunks wiederherstellen");
        success(source, "/calbero debug - Persistenz-, Entity- und Projektprüfung");
        return 1;
    }

    /**
     * Counts across the whole saved data, not one settlement: every citizen record is counted,
     * whether or not it belongs to a settlement.
     */
    private static int status(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        long living = data.citizens().values().stream().filter(citizen -> !citizen.deceased()).count();
        // Dead is derived as the total minus the living count, so any record with deceased() true
        // lands here; for 12 records with 9 living, 3 are reported as deceased.
        long dead = data.citizens().size() - living;
        // PLANNED and ACTIVE both count as active builds; other statuses are left out of this
        // figure.
        long activeBuilds = data.constructionProjects().values().stream()
                .filter(project -> project.status() == ConstructionProject.Status.PLANNED
                        || project.status() == ConstructionProject.Status.ACTIVE)
                .count();
        // Research counts PROPOSED and ACTIVE projects together.
        long activeResearch = data.researchProjects().values().stream()
                .filter(project -> project.status() == ResearchProject.Status.PROPOSED
                        || project.status() == ResearchProject.Status.ACTIVE)
                .count();
        success(source, "Living World: " + data.settlements().size() + " Siedlungen, " + living + " lebende Bürger, "
                + dead + " verstorben, " + data.enterprises().size() + " Betriebe, " + data.realms().size() + " Reiche.");
        success(source, "Aktiv: " + activeBuilds + " Bauprojekte, " + activeResearch + " Forschungsprojekte, "
                + data.employmentContracts().size() + " Arbeitsverträge, " + data.history().size() + " History-Einträge.");
        return 1;
    }

    private static int settlementList(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        // With no settlements at all the command fails with result 0 instead of printing an empty
        // header.
        if (data.settlements().isEmpty()) return failure(source, "Noch keine Living-World-Siedlungen registriert.");
        success(source, "Siedlungen (" + data.settlements().size() + "):");
        // Sorted by name and capped at 30 lines to keep chat readable; the overflow line below
        // reports how many were left out.
        data.settlements().values().stream().sorted(Comparator.comparing(SettlementData::name)).limit(30)
                .forEach(settlement -> success(source, "- " + settlement.name()
                        + " | Bürger " + settlement.citizens().size()
                        + " | Dev " + settlement.developmentLevel()
                        + " | Wohlstand " + one(settlement.prosperity())
                        + " | " + settlement.dimension() + " @ " + pos(settlement)));
        // Example: 42 settlements prints 30 lines and then "weitere 12".
        if (data.settlements().size() > 30) success(source, "... weitere " + (data.settlements().size() - 30) + " Siedlungen");
        // Returns the full settlement count, not the number of lines shown.
        return data.settlements().size();
    }

    private static int settlementInfo(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        // Picks by squared distance from the source position to the settlement center, limited to
        // the source's own dimension; null means no settlement in that dimension.
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        success(source, "Siedlung: " + settlement.name() + " [" + shortId(settlement.id()) + "] @ " + pos(settlement));
        success(source, "Bürger " + settlement.citizens().size() + " | Immobilien " + settlement.properties().size()
                + " | Dev " + settlement.developmentLevel() + " | Einflussradius " + settlement.influenceRadius());
        success(source, "Wohlstand " + one(settlement.prosperity()) + " | kritisch: " + settlement.municipalPlan().mostCriticalService()
                + " | Alarm " + settlement.defensePlan().alertLevel() + " | Wachen " + settlement.defensePlan().guards().size());
        // A null mayor prints "keiner" and an id without a citizen record prints its short id,
        // both through citizenName.
        success(source, "Bürgermeister: " + citizenName(data, settlement.mayorId()) + " | nächste Wahl Tick "
                + settlement.nextElectionAt() + (settlement.election() == null ? "" : " | WAHL AKTIV"));
        success(source, "Bedarfe " + settlement.needs().size() + " | bekannte Technologien "
                + settlement.technologyState().knowledge().size() + " | Planungsgen. "
                + settlement.urbanPlan().planningGeneration());
        return 1;
    }

    private static int citizenList(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        success(source, "Bürger von " + settlement.name() + " (" + settlement.citizens().size() + "):");
        // Citizen ids are resolved through the global citizen map and ids without a record are
        // dropped, so the printed lines can be fewer than the header count, which uses the raw id
        // list.
        settlement.citizens().stream().map(data.citizens()::get).filter(Objects::nonNull)
                .sorted(Comparator.comparing(CitizenData::displayName)).limit(40)
                .forEach(citizen -> success(source, "- " + citizen.displayName()
                        + " [" + shortId(citizen.citizenId()) + "] " + (citizen.deceased() ? "VERSTORBEN" : "aktiv")
                        + " | Ziel " + citizen.mind().currentGoal()
                        + " | Aktionen " + citizen.pendingActions().size()));
        // The overflow figure and the return value below are both taken from the settlement's id
        // list, including any ids dropped by the null filter above.
        if (settlement.citizens().size() > 40) success(source, "... weitere " + (settlement.citizens().size() - 40) + " Bürger");
        return settlement.citizens().size();
    }

    private static int citizenInfo(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        // Deceased citizens are excluded by nearestCitizen, so this always describes a living
        // citizen, chosen by the last stored position rather than a live entity.
        CitizenData citizen = nearestCitizen(source, data);
        if (citizen == null) return failure(source, "Kein registrierter Bürger in dieser Dimension gefunden.");
        // A citizen without a settlement id, or whose settlement record is gone, is shown as
        // "keine".
        SettlementData settlement = citizen.settlementId() == null ? null : data.settlements().get(citizen.settlementId());
        success(source, "Bürger: " + citizen.displayName() + " [" + shortId(citizen.citizenId()) + "]");
        success(source, "Siedlung: " + (settlement == null ? "keine" : settlement.name())
                + " | " + (citizen.deceased() ? "verstorben @ " + citizen.diedAt() : "lebend")
                + " | zuletzt " + citizen.lastDimension() + " @ " + xyz(citizen.lastX(), citizen.lastY(), citizen.lastZ()));
        // The runtime entity id is only printed; whether that entity is actually loaded is checked
        // by the debug subcommand instead.
        success(source, "Runtime Entity: " + (citizen.runtimeEntityId() == null ? "keine" : shortId(citizen.runtimeEntityId()))
                + " | Snapshot " + (citizen.hasEntitySnapshot() ? "ja" : "nein") + " | Aktionen " + citizen.pendingActions().size());
        success(source, "Ziel: " + citizen.mind().currentGoal() + " | Initiative " + one(citizen.mind().initiative())
                + " | Kooperation " + one(citizen.mind().cooperation()) + " | Langfristdenken "
                + one(citizen.mind().longTermThinking()));
        // Each link may be null and is printed as "-" through nullableId.
        success(source, "Haushalt " + nullableId(citizen.householdId()) + " | Betrieb " + nullableId(citizen.enterpriseId())
                + " | Vertrag " + nullableId(citizen.employmentContractId()) + " | Fraktion " + nullableId(citizen.politicalFactionId()));
        success(source, "Physisches Einkommen " + citizen.personalEconomy().physicalIncomeEmeralds() + " Emeralds | Ausgaben "
                + citizen.personalEconomy().physicalSpendingEmeralds() + " | Mietrückstand " + citizen.personalEconomy().rentArrearsEmeralds());
        return 1;
    }

    private static int citizenSkills(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        CitizenData citizen = nearestCitizen(source, data);
        if (citizen == null) return failure(source, "Kein registrierter Bürger in dieser Dimension gefunden.");
        success(source, "Top-Skills von " + citizen.displayName() + ":");
        // Ranks every enum skill by this citizen's level, highest first; reversed() applies only
        // to the level comparison, so ties are then broken by enum name in ascending order.
        // Example: levels MINING 5, FARMING 5, SMITHING 7 sort as SMITHING, FARMING, MINING.
        List<SkillProfile.Skill> skills = List.of(SkillProfile.Skill.values()).stream()
                .sorted(Comparator.comparingInt(citizen.skills()::level).reversed().thenComparing(Enum::name))
                .limit(12).toList();
        for (SkillProfile.Skill skill : skills) {
            success(source, "- " + skill.name().toLowerCase(Locale.ROOT) + ": Level "
                    + citizen.skills().level(skill) + " (XP " + one(citizen.skills().experience(skill)) + ")");
        }
        success(source, "Rezepte bekannt " + citizen.skills().knownRecipes().size()
                + " | Meisterschaften " + citizen.skills().recipeMastery().size()
                + " | Innovationen " + citizen.skills().innovations().size()
                + " | eigene Ideen " + citizen.mind().personalIdeas().size());
        return 1;
    }

    private static int citizenActions(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        CitizenData citizen = nearestCitizen(source, data);
        if (citizen == null) return failure(source, "Kein registrierter Bürger in dieser Dimension gefunden.");
        success(source, "Aktionsqueue von " + citizen.displayName() + " (" + citizen.pendingActions().size() + "):");
        int shown = 0;
        // Iterates in the queue's own order and stops once 20 tickets have been printed.
        for (ActionTicket action : citizen.pendingActions()) {
            success(source, "- " + action.type() + " | Kontext " + action.context()
                    + " | erstellt " + action.createdAt());
            // The pre-increment means the 20th printed ticket triggers the break, so at most 20
            // lines appear.
            if (++shown >= 20) break;
        }
        // An empty queue prints "- leer" but still returns 0, which Brigadier treats as no result.
        if (shown == 0) success(source, "- leer");
        return shown;
    }

    private static int economy(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        // Uses only the physically collected and spent emerald totals from the ledger; the balance
        // is their plain difference and can be negative, e.g. 40 in and 55 out gives -15.
        long income = settlement.fiscalLedger().physicallyCollectedEmeralds();
        long spent = settlement.fiscalLedger().physicallySpentEmeralds();
        success(source, "Wirtschaft " + settlement.name() + ": Einnahmen " + income + " Emeralds | Ausgaben "
                + spent + " | Saldo " + (income - spent));
        // Tax rates are stored as fractions and shown as percentages by pct, so 0.125 prints as
        // 12.5%.
        success(source, "Arbeitssteuer " + pct(settlement.fiscalLedger().laborTaxRate())
                + " | Umsatzsteuer " + pct(settlement.fiscalLedger().salesTaxRate())
                + " | Firmengebühr " + settlement.fiscalLedger().businessLicenseFeeEmeralds()
                + " | öffentliche Miete " + settlement.fiscalLedger().publicHousingRentEmeralds());
        success(source, "Top reale Bestände:");
        // Shows the 8 item ids with the largest observed stock, highest first.
        settlement.observedStock().entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(8)
                .forEach(entry -> success(source, "- " + entry.getKey() + ": " + entry.getValue()));
        success(source, "Größte Bedarfe:");
        // Needs are ranked by missing amount, not by priority; priority is only printed alongside.
        settlement.needs().values().stream()
                .sorted(Comparator.comparingLong(ProductionNeed::missingAmount).reversed()).limit(8)
                .forEach(need -> success(source, "- " + need.itemId() + ": fehlt " + need.missingAmount()
                        + " (Priorität " + one(need.priority()) + ")"));
        return 1;
    }

    private static int history(CommandSourceStack source, int limit) {
        CalbeRoSavedData data = data(source);
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        // Keeps the order of the global history list and filters to this settlement by id; events
        // without a settlement id never match because equals is called on the settlement's id.
        List<HistoricalEvent> events = data.history().stream()
                .filter(event -> settlement.id().equals(event.settlementId())).toList();
        success(source, "Letzte Ereignisse von " + settlement.name() + " (max " + limit + "):");
        // Shows the tail of the filtered list. Example: 37 matching events with limit 10 gives
        // start 27 and prints indexes 27 to 36; with 4 events start clamps to 0 and all 4 print.
        int start = Math.max(0, events.size() - limit);
        for (int index = start; index < events.size(); index++) {
            HistoricalEvent event = events.get(index);
            // Long details are cut to 180 characters including the trailing "...".
            success(source, "- [" + event.gameTime() + "] " + event.type() + ": " + trim(event.details(), 180));
        }
        if (events.isEmpty()) success(source, "- keine");
        // Returns how many lines were printed, which is 0 when the settlement has no events.
        return Math.min(limit, events.size());
    }

    private static int research(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        success(source, "Forschung " + settlement.name() + " | Wissen "
                + settlement.technologyState().knowledge().size());
        // Lists this settlement's projects newest proposal first, up to 12; a project's settlement
        // id is compared with equals, so it is expected to be non-null.
        data.researchProjects().values().stream()
                .filter(project -> project.settlementId().equals(settlement.id()))
                .sorted(Comparator.comparing(ResearchProject::proposedAt).reversed()).limit(12)
                .forEach(project -> success(source, "- " + project.technologyId()
                        + " | " + project.status()
                        + " | Evidenz " + one(project.evidence()) + "/" + one(project.requiredEvidence())
                        + " | Forscher " + project.contributors().size()));
        // Shows the 8 technologies with the highest knowledge value next to the project list.
        settlement.technologyState().knowledge().entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed()).limit(8)
                .forEach(entry -> success(source, "  Wissen: " + entry.getKey() + " = " + one(entry.getValue())));
        return 1;
    }

    private static int proposeResearch(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        // Passes the overworld game time as the clock, whatever dimension the settlement is in;
        // the service decides whether a new agenda item is created and reports that through its
        // boolean.
        boolean proposed = ResearchService.forceResearchAgenda(settlement,
                source.getServer().overworld().getGameTime(), data);
        // A false result from the service becomes a failure with result 0, and nothing is printed
        // as created.
        if (!proposed) return failure(source, "Keine neue Forschungsfrage erzeugt (Limit erreicht oder Frage existiert bereits).");
        success(source, "Neue Forschungsfrage für " + settlement.name() + " erzeugt. Die Forschung selbst bleibt physische Arbeit.");
        return 1;
    }

    private static int realm(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        // Two separate failures: a settlement with no realm id, and a realm id whose RealmData
        // record is missing from saved data.
        if (settlement.realmId() == null) return failure(source, settlement.name() + " gehört keinem Reich an.");
        RealmData realm = data.realms().get(settlement.realmId());
        if (realm == null) return failure(source, "Reichs-ID vorhanden, aber RealmData fehlt: " + settlement.realmId());
        success(source, "Reich: " + realm.name() + " [" + shortId(realm.id()) + "] | Siedlungen "
                + realm.settlements().size());
        // The capital is resolved through settlementName, which falls back to a short id or "-"
        // when the record is missing or null.
        success(source, "Hauptstadt: " + settlementName(data, realm.capitalSettlementId())
                + " | Zusammenhalt " + one(realm.cohesion()) + " | Expansion " + one(realm.expansionDrive())
                + " | Verwaltung " + one(realm.administrativeCapacity()) + " | Zentralisierung "
                + one(realm.centralization()));
        success(source, "Gouverneure " + realm.governors().size() + " | letzter Reichsrat Tick "
                + realm.lastCouncilAt());
        // Member ids without a settlement record are skipped; the governor for each member is
        // looked up by that member's settlement id and may be absent, printing "keiner".
        realm.settlements().stream().map(data.settlements()::get).filter(Objects::nonNull)
                .sorted(Comparator.comparing(SettlementData::name)).limit(20)
                .forEach(member -> success(source, "- " + member.name() + " | Bürger "
                        + member.citizens().size() + " | Gouverneur "
                        + citizenName(data, realm.governors().get(member.id()))));
        return 1;
    }

    private static int election(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        // Without an active election this still succeeds with result 1, showing the current mayor
        // and the next scheduled election tick.
        if (settlement.election() == null) {
            success(source, "Keine aktive Wahl in " + settlement.name() + ". Bürgermeister: "
                    + citizenName(data, settlement.mayorId()) + ", nächste Wahl Tick " + settlement.nextElectionAt());
            return 1;
        }
        success(source, "Wahl aktiv in " + settlement.name() + " bis Tick " + settlement.election().endsAt()
                + " | Stimmen " + settlement.election().votes().size() + "/" + settlement.citizens().size());
        for (UUID candidate : settlement.election().candidates()) {
            // Votes are counted per candidate by scanning all vote values for that candidate's
            // UUID, so a candidate nobody voted for shows 0.
            long votes = settlement.election().votes().values().stream().filter(candidate::equals).count();
            success(source, "- " + citizenName(data, candidate) + ": " + votes + " Stimmen");
        }
        return 1;
    }

    private static int startElection(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        // Checked here before calling the service so that a running election is reported clearly
        // instead of relying on the service's boolean.
        if (settlement.election() != null) return failure(source, "In " + settlement.name() + " läuft bereits eine Wahl.");
        boolean started = PoliticsService.forceStartElection(settlement, data,
                source.getServer().overworld().getGameTime());
        // The message names the two-candidate requirement; the actual rule is whatever makes
        // forceStartElection return false.
        if (!started) return failure(source, "Wahl konnte nicht gestartet werden (mindestens zwei geeignete Kandidaten nötig).");
        success(source, "Wahl in " + settlement.name() + " gestartet. Stimmen müssen weiterhin physisch abgegeben werden.");
        return 1;
    }

    private static int forcePlan(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        SettlementData settlement = nearestSettlement(source, data);
        if (settlement == null) return failure(source, "Keine Siedlung in dieser Dimension gefunden.");
        // The settlement's dimension string is matched against every server level; the planner
        // only runs when the chunk at the center is loaded.
        ServerLevel level = levelFor(source.getServer(), settlement.dimension());
        if (level == null || !level.hasChunkAt(settlement.center()))
            return failure(source, "Siedlungszentrum ist nicht geladen.");
        // Only living citizens whose runtime entity is currently present in that level as a
        // LivingVillager can plan, because completePlanning receives the level and a planner
        // citizen.
        CitizenData planner = settlement.citizens().stream().map(data.citizens()::get).filter(Objects::nonNull)
                .filter(citizen -> !citizen.deceased() && citizen.runtimeEntityId() != null)
                .filter(citizen -> level.getEntity(citizen.runtimeEntityId()) instanceof LivingVillager)
                .max(Comparator.comparingDouble(citizen -> citizen.skills().level(SkillProfile.Skill.URBAN_PLANNING) * 2.0
                        + citizen.skills().level(SkillProfile.Skill.ARCHITECTURE)
                        + citizen.mind().initiative()))
                .orElse(null);
        if (planner == null) return failure(source, "Kein geladener Living-World-Planer in der Siedlung gefunden.");
        // New projects are measured as the change in the global project count around the call,
        // which includes projects from any settlement the call adds.
        int before = data.constructionProjects().size();
        DevelopmentService.completePlanning(level, planner, data);
        int created = data.constructionProjects().size() - before;
        // Math.max clamps the shown figure to 0 if the project count went down during planning.
        success(source, "Debug-Planung mit " + planner.displayName() + " ausgeführt; neue Bauprojekte: " + Math.max(0, created) + ".");
        return 1;
    }

    private static int recover(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        // The service works on the server and saved data directly; the message states that
        // unloaded chunks are not force-loaded.
        int restored = CitizenPersistenceService.forceRecoveryPass(source.getServer(), data);
        success(source, "Recovery-Pass beendet: " + restored + " fehlende calbero:citizen-Entities wiederhergestellt. Nicht geladene Chunks werden nicht erzwungen geladen.");
        // Adding 1 keeps the result non-zero even when no entity was restored, so a finished pass
        // still counts as success.
        return restored + 1;
    }

    private static int debug(CommandSourceStack source) {
        CalbeRoSavedData data = data(source);
        MinecraftServer server = source.getServer();
        int livingCitizens = 0;
        int loadedCitizens = 0;
        int missingCitizens = 0;
        int withSnapshots = 0;
        int withoutSnapshots = 0;
        int tickets = 0;
        // Walks every citizen record once, skipping deceased ones, and sorts each living citizen
        // into loaded or missing and into with or without snapshot; so loaded plus missing and
        // with plus without each equal the living count.
        for (CitizenData citizen : data.citizens().values()) {
            if (citizen.deceased()) continue;
            livingCitizens++;
            if (citizen.hasEntitySnapshot()) withSnapshots++; else withoutSnapshots++;
            tickets += citizen.pendingActions().size();
            boolean loaded = false;
            // Looks only in the level named by the citizen's last dimension; a null or unknown
            // dimension leaves the citizen counted as missing.
            ServerLevel level = levelFor(server, citizen.lastDimension());
            if (level != null && citizen.runtimeEntityId() != null) {
                Entity entity = level.getEntity(citizen.runtimeEntityId());
                // An entity present under that id but not a LivingVillager is also counted as
                // missing.
                loaded = entity instanceof LivingVillager;
            }
            if (loaded) loadedCitizens++; else missingCitizens++;
        }
        // PLANNED and ACTIVE are counted separately here, unlike status, which adds them together.
        long planned = data.constructionProjects().values().stream()
                .filter(project -> project.status() == ConstructionProject.Status.PLANNED).count();
        long active = data.constructionProjects().values().stream()
                .filter(project -> project.status() == ConstructionProject.Status.ACTIVE).count();
        success(source, "DEBUG Bürger: lebend " + livingCitizens + " | geladen " + loadedCitizens
                + " | aktuell nicht als Entity geladen " + missingCitizens);
        success(source, "Persistenz: Snapshots " + withSnapshots + " | ohne Snapshot " + withoutSnapshots
                + " | ActionTickets " + tickets);
        success(source, "Bau: geplant " + planned + " | aktiv " + active
                + " | gesamt " + data.constructionProjects().size() + " | Lager/Immobilien " + data.properties().size());
        success(source, "Simulation: Betriebe " + data.enterprises().size()
                + " | Haushalte " + data.households().size()
                + " | Infrastruktur " + data.infrastructureLinks().size()
                + " | Forschung " + data.researchProjects().size());
        return 1;
    }
    /**
     * Every handler fetches the server's saved data through this one helper, so they all read and
     * change the same instance.
     */
    private static CalbeRoSavedData data(CommandSourceStack source) {
        return CalbeRoSavedData.get(source.getServer());
    }

    /** Shows only flag states and persisted counters; it never changes configuration or saved data. */
    private static int phase5Status(CommandSourceStack source) {
        // Reads the four feature flags straight from CoreFeaturePolicy, next to the sizes of the
        // matching saved collections, so stored records remain visible when a flag is off.
        CalbeRoSavedData data = data(source);
        success(source, "Phase 5: Aussenposten=" + CoreFeaturePolicy.dimensionOutpostsEnabled()
                + " | Justiz=" + CoreFeaturePolicy.advancedJusticeEnabled()
                + " | Krieg/Frieden=" + CoreFeaturePolicy.warAndPeaceEnabled()
                + " | Kultur=" + CoreFeaturePolicy.longTermCultureEnabled());
        success(source, "Gespeichert: " + data.dimensionOutposts().size() + " Aussenposten | "
                + data.legalCases().size() + " Rechtsfaelle | " + data.warCampaigns().size() + " Feldzuege");
        success(source, "Kultur: " + data.culturalTraditions().size() + " Traditionen | "
                + data.monuments().size() + " Denkmaeler | " + data.dynasties().size() + " Dynastien | "
                + data.chronicleEntries().size() + "/4096 Chronikeintraege");
        // Counts legal cases waiting on restitution review and suspended war campaigns as the two
        // figures that need attention.
        long review = data.legalCases().values().stream()
                .filter(item -> item.status() == LegalCase.Status.RESTITUTION_REVIEW_REQUIRED).count();
        long suspended = data.warCampaigns().values().stream()
                .filter(item -> item.status() == WarCampaign.Status.SUSPENDED).count();
        success(source, "Pruefbedarf: " + review + " unklare Zahlungen | " + suspended + " ausgesetzte Feldzuege");
        // Points to the server config file for the flags; this handler only reports them.
        success(source, "Schalter stehen in calbero-server.toml (Weltneustart). Gespeicherte Daten bleiben bei false lesbar.");
        return 1;
    }

    /** Lists the chronicle entries of a settlement; omitted UUID argument selects the nearest settlement. */
    private static int chronicle(CommandSourceStack source, UUID requestedId) {
        CalbeRoSavedData data = data(source);
        // An explicit UUID looks the settlement up directly in any dimension, while no argument
        // falls back to the nearest settlement in the source's dimension; an unknown UUID and no
        // nearby settlement give the same failure.
        SettlementData settlement = requestedId == null ? nearestSettlement(source, data) : data.settlements().get(requestedId);
        if (settlement == null) return failure(source, "Keine passende Siedlung gefunden.");
        success(source, "Stadtchronik: " + settlement.name() + " [" + settlement.id() + "]");
        // Indexes the history by event id once, so each chronicle entry can find its source event
        // in constant time for both sorting and printing.
        Map<UUID, HistoricalEvent> events = new HashMap<>();
        data.history().forEach(event -> events.put(event.id(), event));
        List<ChronicleEntry> entries = data.chronicleEntries().values().stream()
                .filter(entry -> settlement.id().equals(entry.settlementId()))
                .sorted(Comparator.comparingLong((ChronicleEntry entry) -> {
                    HistoricalEvent event = events.get(entry.sourceEventId());
                    return event == null ? entry.recordedAt() : event.gameTime();
                }).reversed().thenComparing(ChronicleEntry::id))
                .limit(20).toList();
        for (ChronicleEntry entry : entries) {
            HistoricalEvent event = events.get(entry.sourceEventId());
            // Entries whose source event is no longer in the history still print, with the missing
            // source id in place of tick, type and participants.
            success(source, event == null
                    ? "[Quelle fehlt: " + entry.sourceEventId() + "] " + entry.summary()
                    : "[Tick " + event.gameTime() + "] " + event.type() + " | " + entry.summary()
                    + " | Beteiligte " + event.participants().size() + " | Quelle " + event.id());
        }
        // An empty result only adds a hint and still returns 1.
        if (entries.isEmpty()) success(source, "Noch keine Chronikeintraege. Automatische Erfassung benoetigt longTermCulture=true.");
        success(source, "Anzeige: maximal 20 letzte Ereignisse. Diese Abfrage veraendert keine Welt- oder Inventardaten.");
        return 1;
    }
    private static SettlementData nearestSettlement(CommandSourceStack source, CalbeRoSavedData data) {
        // Dimensions are compared as resource location strings, the same form stored in
        // SettlementData.
        String dimension = source.getLevel().dimension().location().toString();
        double x = source.getPosition().x;
        double y = source.getPosition().y;
        double z = source.getPosition().z;
        return data.settlements().values().stream()
                .filter(settlement -> dimension.equals(settlement.dimension()))
                .min(Comparator.comparingDouble(settlement -> distanceSquared(x, y, z,
                        settlement.center().getX() + 0.5, settlement.center().getY(), settlement.center().getZ() + 0.5)))
                .orElse(null);
    }

    /**
     * Uses each citizen's last saved position and dimension, so a citizen whose entity has moved
     * since the last save is found by the older position.
     */
    private static CitizenData nearestCitizen(CommandSourceStack source, CalbeRoSavedData data) {
        String dimension = source.getLevel().dimension().location().toString();
        double x = source.getPosition().x;
        double y = source.getPosition().y;
        double z = source.getPosition().z;
        return data.citizens().values().stream()
                .filter(citizen -> !citizen.deceased() && dimension.equals(citizen.lastDimension()))
                .min(Comparator.comparingDouble(citizen -> distanceSquared(x, y, z,
                        citizen.lastX(), citizen.lastY(), citizen.lastZ())))
                .orElse(null);
    }

    /**
     * Linear search over all loaded server levels by dimension string; a null dimension or no
     * match returns null, which callers treat as not loaded.
     */
    private static ServerLevel levelFor(MinecraftServer server, String dimension) {
        if (dimension == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            if (dimension.equals(level.dimension().location().toString())) return level;
        }
        return null;
    }

    /**
     * Returns the squared Euclidean distance; e.g. points 3 apart on x and 4 apart on z give 25.
     */
    private static double distanceSquared(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Null id prints "keiner"; an id with no citizen record prints its first 8 hex characters so
     * the reference stays identifiable.
     */
    private static String citizenName(CalbeRoSavedData data, UUID id) {
        if (id == null) return "keiner";
        CitizenData citizen = data.citizens().get(id);
        return citizen == null ? shortId(id) : citizen.displayName();
    }

    /**
     * Null id and unknown id both fall back to nullableId, giving "-" or the short id.
     */
    private static String settlementName(CalbeRoSavedData data, UUID id) {
        SettlementData settlement = id == null ? null : data.settlements().get(id);
        return settlement == null ? nullableId(id) : settlement.name();
    }

    /**
     * Prints the integer block coordinates of the settlement center as "x,y,z".
     */
    private static String pos(SettlementData settlement) {
        return settlement.center().getX() + "," + settlement.center().getY() + "," + settlement.center().getZ();
    }

    /**
     * Math.floor before the cast rounds negative positions down, so -0.5 prints as -1 rather than
     * the 0 a plain cast would give.
     */
    private static String xyz(double x, double y, double z) {
        return (int) Math.floor(x) + "," + (int) Math.floor(y) + "," + (int) Math.floor(z);
    }

    private static String nullableId(UUID id) {
        return id == null ? "-" : shortId(id);
    }

    /**
     * Takes the first 8 characters of the UUID's canonical string, which is the first hyphen-free
     * group.
     */
    private static String shortId(UUID id) {
        return id == null ? "-" : id.toString().substring(0, 8);
    }

    /**
     * Locale.ROOT keeps a dot as decimal separator whatever the server's default locale is; 2.25
     * formats as "2.3" under half-up rounding.
     */
    private static String one(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Expects a fraction; 0.07 becomes "7.0%".
     */
    private static String pct(double value) {
        return String.format(Locale.ROOT, "%.1f%%", value * 100.0);
    }

    /**
     * Null becomes an empty string; longer text keeps maxLength - 3 characters plus "...", so 200
     * characters with a limit of 180 become 177 + 3 = 180.
     */
    private static String trim(String value, int maxLength) {
        return value == null ? "" : value.length() <= maxLength ? value : value.substring(0, maxLength - 3) + "...";
    }

    private static void success(CommandSourceStack source, String message) {
        // The false flag keeps the feedback with the command source instead of also broadcasting
        // it to other operators; the message is wrapped in a supplier as sendSuccess requires.
        source.sendSuccess(() -> Component.literal(message), false);
    }

    /**
     * Sends the message as an error to the source and returns 0, so every failing path reports
     * zero results to Brigadier.
     */
    private static int failure(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }
}
