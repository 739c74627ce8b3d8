/*
 * Holds the mod's whole persistent world state as one SavedData in the overworld's data storage:
 * many UUID-keyed maps of domain records plus an ordered list of historical events. Callers obtain
 * the shared instance through get. They read or edit records through the map accessors and
 * Optional lookups, and add or replace records through the put methods, each of which flags the
 * data dirty so the game writes it on its next save. save writes a schema version and one compound
 * list per collection, and load reads the same keys back, rebuilds property-to-settlement links
 * and marks older-schema data dirty. addEvent caps history by dropping the oldest events that no
 * other record points at, while nextChronicleCandidates hands out unscanned events in batches of
 * 64.
 */
package dev.calbero.world;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One instance exists per world, obtained through get. Every collection is a LinkedHashMap, so
 * save writes records in the order their ids were first inserted, and replacing a record under an
 * existing id keeps its original position.
 */
public final class CalbeRoSavedData extends SavedData {
    /**
     * Written as schema_version by every save; load compares the stored number against it to
     * decide whether the data must be rewritten.
     */
    public static final int CURRENT_SCHEMA_VERSION = 5;
    /**
     * Name under which the overworld data storage files this data; with a different name, get
     * would find no stored tag and create an empty instance instead of loading the existing one.
     */
    private static final String FILE_NAME = "calbero_world";
    /**
     * Used by get: the constructor builds an empty instance when nothing is stored yet, and load
     * rebuilds one from the stored tag.
     */
    private static final Factory<CalbeRoSavedData> FACTORY = new Factory<>(CalbeRoSavedData::new, CalbeRoSavedData::load);
    /**
     * Soft cap on history size enforced in addEvent; history can stay above it when every older
     * event is referenced by another record.
     */
    private static final int MAX_HISTORY = 25000;
    /**
     * Settlements must be present before their properties are put or loaded, because putProperty
     * and load only link a property into a settlement that is already in this map.
     */
    private final Map<UUID, SettlementData> settlements = new LinkedHashMap<>();
    private final Map<UUID, CitizenData> citizens = new LinkedHashMap<>();
    private final Map<UUID, PropertyData> properties = new LinkedHashMap<>();
    private final Map<UUID, ConstructionProject> constructionProjects = new LinkedHashMap<>();
    private final Map<UUID, RealmData> realms = new LinkedHashMap<>();
    private final Map<UUID, ExpansionMission> expansionMissions = new LinkedHashMap<>();
    private final Map<UUID, HouseholdData> households = new LinkedHashMap<>();
    private final Map<UUID, EnterpriseData> enterprises = new LinkedHashMap<>();
    private final Map<UUID, InfrastructureLink> infrastructureLinks = new LinkedHashMap<>();
    private final Map<UUID, EmploymentContract> employmentContracts = new LinkedHashMap<>();
    private final Map<UUID, PoliticalFaction> politicalFactions = new LinkedHashMap<>();
    private final Map<UUID, ResearchProject> researchProjects = new LinkedHashMap<>();
    // Formelle Institutionen + Nachrichtensystem + öffentliche Vorfaelle.
    private final Map<UUID, InstitutionData> institutions = new LinkedHashMap<>();
    private final Map<UUID, InformationRecord> informationRecords = new LinkedHashMap<>();
    private final Map<UUID, PostalDelivery> postalDeliveries = new LinkedHashMap<>();
    private final Map<UUID, CivicIncident> civicIncidents = new LinkedHashMap<>();
    // Expansion & Dimensionen: Landrecht, Migration, Handelskarawanen und
    // zwischenweltliche Aussenposten.
    private final Map<UUID, TerritoryClaim> territoryClaims = new LinkedHashMap<>();
    private final Map<UUID, MigrationJourney> migrationJourneys = new LinkedHashMap<>();
    private final Map<UUID, CaravanShipment> caravanShipments = new LinkedHashMap<>();
    private final Map<UUID, DiplomaticTreaty> diplomaticTreaties = new LinkedHashMap<>();
    private final Map<UUID, DimensionOutpost> dimensionOutposts = new LinkedHashMap<>();
    private final Map<UUID, LegalCase> legalCases = new LinkedHashMap<>();
    private final Map<UUID, ReputationRecord> reputationRecords = new LinkedHashMap<>();
    private final Map<UUID, WarCampaign> warCampaigns = new LinkedHashMap<>();
    private final Map<UUID, CulturalTradition> culturalTraditions = new LinkedHashMap<>();
    private final Map<UUID, MonumentRecord> monuments = new LinkedHashMap<>();
    private final Map<UUID, DynastyRecord> dynasties = new LinkedHashMap<>();
    private final Map<UUID, ChronicleEntry> chronicleEntries = new LinkedHashMap<>();
    /**
     * Events in insertion order, oldest first; addEvent trims from the front, and nothing here
     * rejects two events with the same id.
     */
    private final List<HistoricalEvent> history = new ArrayList<>();
    /**
     * Index of the next history event that nextChronicleCandidates will return. addEvent shifts it
     * down when it removes an earlier event. save does not write it, so it is zero after every
     * load.
     */
    private int chronicleScanCursor;
    /**
     * Schema version found in the tag at load time; for a fresh instance, and after any save, it
     * equals CURRENT_SCHEMA_VERSION.
     */
    private int loadedSchemaVersion = CURRENT_SCHEMA_VERSION;

    /**
     * Returns the stored instance from the overworld's data storage, loading it or creating it
     * empty on the first call; every dimension shares this single copy.
     */
    public static CalbeRoSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE_NAME);
    }

    /**
     * The accessors return the live maps, not copies. save sees edits made through them, but those
     * edits do not flag the data dirty, so callers that mutate the maps or the records inside must
     * call changed afterwards.
     */
    public Map<UUID, SettlementData> settlements() {
        return settlements;
    }

    public Map<UUID, CitizenData> citizens() {
        return citizens;
    }

    public Map<UUID, PropertyData> properties() {
        return properties;
    }

    public Map<UUID, ConstructionProject> constructionProjects() {
        return constructionProjects;
    }

    public Map<UUID, RealmData> realms() {
        return realms;
    }

    public Map<UUID, ExpansionMission> expansionMissions() {
        return expansionMissions;
    }

    public Map<UUID, HouseholdData> households() {
        return households;
    }

    public Map<UUID, EnterpriseData> enterprises() {
        return enterprises;
    }

    public Map<UUID, InfrastructureLink> infrastructureLinks() {
        return infrastructureLinks;
    }

    public Map<UUID, EmploymentContract> employmentContracts() {
        return employmentContracts;
    }

    public Map<UUID, PoliticalFaction> politicalFactions() {
        return politicalFactions;
    }

    public Map<UUID, ResearchProject> researchProjects() {
        return researchProjects;
    }

    public Map<UUID, InstitutionData> institutions() { return institutions; }
    public Map<UUID, InformationRecord> informationRecords() { return informationRecords; }
    public Map<UUID, PostalDelivery> postalDeliveries() { return postalDeliveries; }
    public Map<UUID, CivicIncident> civicIncidents() { return civicIncidents; }

    /**
     * These collections have no Optional lookup; callers read them through the returned maps.
     */
    public Map<UUID, TerritoryClaim> territoryClaims() { return territoryClaims; }
    public Map<UUID, MigrationJourney> migrationJourneys() { return migrationJourneys; }
    public Map<UUID, CaravanShipment> caravanShipments() { return caravanShipments; }
    public Map<UUID, DiplomaticTreaty> diplomaticTreaties() { return diplomaticTreaties; }
    public Map<UUID, DimensionOutpost> dimensionOutposts() { return dimensionOutposts; }
    public Map<UUID, LegalCase> legalCases() { return legalCases; }
    public Map<UUID, ReputationRecord> reputationRecords() { return reputationRecords; }
    public Map<UUID, WarCampaign> warCampaigns() { return warCampaigns; }
    public Map<UUID, CulturalTradition> culturalTraditions() { return culturalTraditions; }
    public Map<UUID, MonumentRecord> monuments() { return monuments; }
    public Map<UUID, DynastyRecord> dynasties() { return dynasties; }
    public Map<UUID, ChronicleEntry> chronicleEntries() { return chronicleEntries; }
    /**
     * Reports which schema the world was read with, until the next save resets it to the current
     * version.
     */
    public int loadedSchemaVersion() { return loadedSchemaVersion; }

    /**
     * Live list, so adding to it directly bypasses the cap, the cursor bookkeeping and the dirty
     * flag that addEvent handles.
     */
    public List<HistoricalEvent> history() {
        return history;
    }

    /**
     * Returns the next batch of up to 64 unscanned events as an immutable copy and advances the
     * cursor past them, so repeated calls walk the history once. An empty list means every event
     * has been handed out. Example: with 150 events and the cursor at 128, the batch holds events
     * 128 to 149 and the cursor becomes 150.
     */
    public List<HistoricalEvent> nextChronicleCandidates() {
        // Clamps the cursor so subList never starts beyond the end; a cursor equal to the size
        // yields an empty batch.
        chronicleScanCursor = Math.min(chronicleScanCursor, history.size());
        int end = Math.min(history.size(), chronicleScanCursor + 64);
        // Copies the slice because subList is a view into history that later adds or trims would
        // invalidate.
        List<HistoricalEvent> batch = List.copyOf(history.subList(chronicleScanCursor, end));
        chronicleScanCursor = end;
        return batch;
    }

    /**
     * Each lookup wraps a plain get, so an unknown id gives an empty Optional rather than null.
     */
    public Optional<SettlementData> settlement(UUID id) {
        return Optional.ofNullable(settlements.get(id));
    }

    public Optional<CitizenData> citizen(UUID id) {
        return Optional.ofNullable(citizens.get(id));
    }

    public Optional<PropertyData> property(UUID id) {
        return Optional.ofNullable(properties.get(id));
    }

    public Optional<ConstructionProject> constructionProject(UUID id) {
        return Optional.ofNullable(constructionProjects.get(id));
    }

    public Optional<RealmData> realm(UUID id) {
        return Optional.ofNullable(realms.get(id));
    }

    public Optional<ExpansionMission> expansionMission(UUID id) {
        return Optional.ofNullable(expansionMissions.get(id));
    }

    public Optional<HouseholdData> household(UUID id) {
        return Optional.ofNullable(households.get(id));
    }

    public Optional<EnterpriseData> enterprise(UUID id) {
        return Optional.ofNullable(enterprises.get(id));
    }

    public Optional<InfrastructureLink> infrastructureLink(UUID id) {
        return Optional.ofNullable(infrastructureLinks.get(id));
    }

    public Optional<EmploymentContract> employmentContract(UUID id) {
        return Optional.ofNullable(employmentContracts.get(id));
    }

    public Optional<PoliticalFaction> politicalFaction(UUID id) {
        return Optional.ofNullable(politicalFactions.get(id));
    }

    public Optional<ResearchProject> researchProject(UUID id) {
        return Optional.ofNullable(researchProjects.get(id));
    }

    public Optional<InstitutionData> institution(UUID id) { return Optional.ofNullable(institutions.get(id)); }
    public Optional<InformationRecord> informationRecord(UUID id) { return Optional.ofNullable(informationRecords.get(id)); }
    public Optional<PostalDelivery> postalDelivery(UUID id) { return Optional.ofNullable(postalDeliveries.get(id)); }
    public Optional<CivicIncident> civicIncident(UUID id) { return Optional.ofNullable(civicIncidents.get(id)); }

    /**
     * Each put method inserts the record under its id or replaces the one already there, then
     * flags the data dirty.
     */
    public void putSettlement(SettlementData data) {
        settlements.put(data.id(), data);
        setDirty();
    }

    /**
     * Keyed by citizenId rather than id, matching how load indexes citizens.
     */
    public void putCitizen(CitizenData data) {
        citizens.put(data.citizenId(), data);
        setDirty();
    }

    /**
     * Besides storing the property, registers its id with its owning settlement when that
     * settlement is already stored; if there is no such settlement, the property is stored but
     * unlinked.
     */
    public void putProperty(PropertyData data) {
        properties.put(data.id(), data);
        // A repeated put for the same property calls addProperty again with the same id, so
        // SettlementData.addProperty decides how repeats are handled.
        SettlementData settlement = settlements.get(data.settlementId());
        if (settlement != null) {
            settlement.addProperty(data.id());
        }
        setDirty();
    }

    public void putConstructionProject(ConstructionProject project) {
        constructionProjects.put(project.id(), project);
        setDirty();
    }

    public void putRealm(RealmData data) {
        realms.put(data.id(), data);
        setDirty();
    }

    public void putExpansionMission(ExpansionMission mission) {
        expansionMissions.put(mission.id(), mission);
        setDirty();
    }

    public void putHousehold(HouseholdData data) {
        households.put(data.id(), data);
        setDirty();
    }

    public void putEnterprise(EnterpriseData data) {
        enterprises.put(data.id(), data);
        setDirty();
    }

    public void putInfrastructureLink(InfrastructureLink data) {
        infrastructureLinks.put(data.id(), data);
        setDirty();
    }

    public void putEmploymentContract(EmploymentContract data) {
        employmentContracts.put(data.id(), data);
        setDirty();
    }

    public void putPoliticalFaction(PoliticalFaction data) {
        politicalFactions.put(data.id(), data);
        setDirty();
    }

    public void putResearchProject(ResearchProject data) {
        researchProjects.put(data.id(), data);
        setDirty();
    }

    public void putInstitution(InstitutionData data) {
        institutions.put(data.id(), data);
        setDirty();
    }

    public void putInformationRecord(InformationRecord data) {
        informationRecords.put(data.id(), data);
        setDirty();
    }

    public void putPostalDelivery(PostalDelivery data) {
        postalDeliveries.put(data.id(), data);
        setDirty();
    }

    public void putCivicIncident(CivicIncident data) {
        civicIncidents.put(data.id(), data);
        setDirty();
    }

    /**
     * Same insert-or-replace rule as the methods above; unlike putProperty, none of these maintain
     * links between records.
     */
    public void putTerritoryClaim(TerritoryClaim data) { territoryClaims.put(data.id(), data); setDirty(); }
    public void putMigrationJourney(MigrationJourney data) { migrationJourneys.put(data.id(), data); setDirty(); }
    public void putCaravanShipment(CaravanShipment data) { caravanShipments.put(data.id(), data); setDirty(); }
    public void putDiplomaticTreaty(DiplomaticTreaty data) { diplomaticTreaties.put(data.id(), data); setDirty(); }
    public void putDimensionOutpost(DimensionOutpost data) { dimensionOutposts.put(data.id(), data); setDirty(); }
    public void putLegalCase(LegalCase value) { legalCases.put(value.id(), value); setDirty(); }
    public void putReputationRecord(ReputationRecord value) { reputationRecords.put(value.id(), value); setDirty(); }
    public void putWarCampaign(WarCampaign value) { warCampaigns.put(value.id(), value); setDirty(); }
    public void putCulturalTradition(CulturalTradition value) { culturalTraditions.put(value.id(), value); setDirty(); }
    public void putMonument(MonumentRecord value) { monuments.put(value.id(), value); setDirty(); }
    public void putDynasty(DynastyRecord value) { dynasties.put(value.id(), value); setDirty(); }
    public void putChronicleEntry(ChronicleEntry value) { chronicleEntries.put(value.id(), value); setDirty(); }

    /**
     * Appends an event. Once history exceeds MAX_HISTORY, it removes the oldest events that no
     * other record references until the cap holds again or only referenced events remain. Example:
     * at 25000 events, adding one gives 25001; if the first two are referenced, the third is
     * removed and the size is back to 25000.
     */
    public void addEvent(HistoricalEvent event) {
        history.add(event);
        // The referenced ids are gathered once, and only when trimming is needed; the loop changes
        // history but not the records that point into it, so the set stays valid.
        Set<UUID> referenced = history.size() > MAX_HISTORY ? referencedEventIds() : Set.of();
        while (history.size() > MAX_HISTORY) {
            int removable = -1;
            // Scans from the front so the oldest unreferenced event goes first.
            for (int i = 0; i < history.size(); i++) if (!referenced.contains(history.get(i).id())) { removable = i; break; }
            // Every remaining event is referenced, so the loop stops and history stays above the
            // cap rather than dropping an event another record points at.
            if (removable < 0) break;
            history.remove(removable);
            // Keeps the cursor on the same next event: removing index 3 with the cursor at 10
            // shifts that event to index 9, so the cursor becomes 9.
            if (removable < chronicleScanCursor) chronicleScanCursor--;
        }
        setDirty();
    }

    /**
     * Collects the event ids that traditions, chronicle entries, treaties, legal cases, war
     * campaigns and reputation records point at; addEvent never trims these from history.
     */
    private Set<UUID> referencedEventIds() {
        Set<UUID> ids = new HashSet<>();
        culturalTraditions.values().forEach(value -> ids.add(value.sourceEventId()));
        chronicleEntries.values().forEach(value -> ids.add(value.sourceEventId()));
        diplomaticTreaties.values().forEach(value -> ids.add(value.lastEventId()));
        legalCases.values().forEach(value -> ids.add(value.verdictEventId()));
        warCampaigns.values().forEach(value -> ids.add(value.peaceEventId()));
        reputationRecords.values().forEach(value -> ids.addAll(value.appliedEventIds()));
        return ids;
    }

    /**
     * Public hook for callers that edited maps or records in place, because those edits do not
     * flag the data dirty on their own.
     */
    public void changed() {
        setDirty();
    }

    /**
     * Writes every collection as a compound list under a fixed key, in each map's iteration order.
     * load reads the same keys, so renaming one here without the same change in load would make
     * that collection load empty.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // The data is about to be written in the current format, so the version read at load time
        // no longer applies.
        loadedSchemaVersion = CURRENT_SCHEMA_VERSION;
        tag.putInt("schema_version", CURRENT_SCHEMA_VERSION);
        ListTag settlementList = new ListTag();
        // Adding at index size appends, so list order matches map order.
        settlements.values().forEach(data -> settlementList.add(settlementList.size(), data.save()));
        tag.put("settlements", settlementList);
        ListTag citizenList = new ListTag();
        citizens.values().forEach(data -> citizenList.add(citizenList.size(), data.save()));
        tag.put("citizens", citizenList);
        ListTag propertyList = new ListTag();
        properties.values().forEach(data -> propertyList.add(propertyList.size(), data.save()));
        tag.put("properties", propertyList);
        ListTag projectList = new ListTag();
        constructionProjects.values().forEach(data -> projectList.add(projectList.size(), data.save()));
        tag.put("construction_projects", projectList);
        ListTag realmList = new ListTag();
        realms.values().forEach(data -> realmList.add(realmList.size(), data.save()));
        tag.put("realms", realmList);
        ListTag missionList = new ListTag();
        expansionMissions.values().forEach(data -> missionList.add(missionList.size(), data.save()));
        tag.put("expansion_missions", missionList);
        ListTag householdList = new ListTag();
        households.values().forEach(data -> householdList.add(householdList.size(), data.save()));
        tag.put("households", householdList);
        ListTag enterpriseList = new ListTag();
        enterprises.values().forEach(data -> enterpriseList.add(enterpriseList.size(), data.save()));
        tag.put("enterprises", enterpriseList);
        ListTag infrastructureList = new ListTag();
        infrastructureLinks.values().forEach(data -> infrastructureList.add(infrastructureList.size(), data.save()));
        tag.put("infrastructure_links", infrastructureList);
        ListTag contractList = new ListTag();
        employmentContracts.values().forEach(data -> contractList.add(contractList.size(), data.save()));
        tag.put("employment_contracts", contractList);
        ListTag factionList = new ListTag();
        politicalFactions.values().forEach(data -> factionList.add(factionList.size(), data.save()));
        tag.put("political_factions", factionList);
        ListTag researchList = new ListTag();
        researchProjects.values().forEach(data -> researchList.add(researchList.size(), data.save()));
        tag.put("research_projects", researchList);
        ListTag institutionList = new ListTag();
        institutions.values().forEach(data -> institutionList.add(institutionList.size(), data.save()));
        tag.put("institutions", institutionList);
        ListTag informationList = new ListTag();
        informationRecords.values().forEach(data -> informationList.add(informationList.size(), data.save()));
        tag.put("information_records", informationList);
        ListTag postalList = new ListTag();
        postalDeliveries.values().forEach(data -> postalList.add(postalList.size(), data.save()));
        tag.put("postal_deliveries", postalList);
        ListTag incidentList = new ListTag();
        civicIncidents.values().forEach(data -> incidentList.add(incidentList.size(), data.save()));
        tag.put("civic_incidents", incidentList);
        // History is written in list order, so the oldest-first order that addEvent relies on
        // survives a reload.
        ListTag historyList = new ListTag();
        history.forEach(event -> historyList.add(historyList.size(), event.save()));
        tag.put("history", historyList);
        ListTag claimList = new ListTag();
        territoryClaims.values().forEach(data -> claimList.add(claimList.size(), data.save()));
        tag.put("territory_claims", claimList);
        ListTag migrationList = new ListTag();
        migrationJourneys.values().forEach(data -> migrationList.add(migrationList.size(), data.save()));
        tag.put("migration_journeys", migrationList);
        ListTag shipmentList = new ListTag();
        caravanShipments.values().forEach(data -> shipmentList.add(shipmentList.size(), data.save()));
        tag.put("caravan_shipments", shipmentList);
        ListTag treatyList = new ListTag();
        diplomaticTreaties.values().forEach(data -> treatyList.add(treatyList.size(), data.save()));
        tag.put("diplomatic_treaties", treatyList);
        ListTag outpostList = new ListTag();
        dimensionOutposts.values().forEach(data -> outpostList.add(outpostList.size(), data.save()));
        tag.put("dimension_outposts", outpostList);
        ListTag caseList = new ListTag();
        legalCases.values().forEach(data -> caseList.add(caseList.size(), data.save()));
        tag.put("legal_cases", caseList);
        ListTag reputationList = new ListTag();
        reputationRecords.values().forEach(data -> reputationList.add(reputationList.size(), data.save()));
        tag.put("reputation_records", reputationList);
        ListTag campaignList = new ListTag();
        warCampaigns.values().forEach(data -> campaignList.add(campaignList.size(), data.save()));
        tag.put("war_campaigns", campaignList);
        ListTag traditionList = new ListTag();
        culturalTraditions.values().forEach(data -> traditionList.add(traditionList.size(), data.save()));
        tag.put("cultural_traditions", traditionList);
        ListTag monumentList = new ListTag();
        monuments.values().forEach(data -> monumentList.add(monumentList.size(), data.save()));
        tag.put("monuments", monumentList);
        ListTag dynastyList = new ListTag();
        dynasties.values().forEach(data -> dynastyList.add(dynastyList.size(), data.save()));
        tag.put("dynasties", dynastyList);
        ListTag chronicleList = new ListTag();
        chronicleEntries.values().forEach(data -> chronicleList.add(chronicleList.size(), data.save()));
        tag.put("chronicle_entries", chronicleList);
        return tag;
    }

    /**
     * Rebuilds an instance from a tag written by save. getList with the compound element type
     * gives an empty list when a key is missing, so any collection absent from an older save loads
     * empty. Where two entries share an id, the later one replaces the earlier.
     */
    public static CalbeRoSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        // Starting from an empty instance leaves the chronicle cursor at zero, so
        // nextChronicleCandidates hands out the loaded history again from its first event.
        CalbeRoSavedData data = new CalbeRoSavedData();
        // A missing version is treated as legacy data (version 0).
        data.loadedSchemaVersion = tag.contains("schema_version") ? tag.getInt("schema_version") : 0;
        // Settlements load before properties so the property loop below can find each owning
        // settlement.
        ListTag settlementList = tag.getList("settlements", Tag.TAG_COMPOUND);
        for (int i = 0; i < settlementList.size(); i++) {
            SettlementData settlement = SettlementData.load(settlementList.getCompound(i));
            data.settlements.put(settlement.id(), settlement);
        }
        // Citizens are indexed by citizenId, as in putCitizen.
        ListTag citizenList = tag.getList("citizens", Tag.TAG_COMPOUND);
        for (int i = 0; i < citizenList.size(); i++) {
            CitizenData citizen = CitizenData.load(citizenList.getCompound(i));
            data.citizens.put(citizen.citizenId(), citizen);
        }
        // Mirrors putProperty without setDirty: each property is linked into its settlement if
        // that settlement was loaded above, and properties whose settlement is missing stay
        // unlinked.
        ListTag propertyList = tag.getList("properties", Tag.TAG_COMPOUND);
        for (int i = 0; i < propertyList.size(); i++) {
            PropertyData property = PropertyData.load(propertyList.getCompound(i));
            data.properties.put(property.id(), property);
            SettlementData settlement = data.settlements.get(property.settlementId());
            if (settlement != null) {
                settlement.addProperty(property.id());
            }
        }
        ListTag projectList = tag.getList("construction_projects", Tag.TAG_COMPOUND);
        for (int i = 0; i < projectList.size(); i++) {
            ConstructionProject project = ConstructionProject.load(projectList.getCompound(i));
            data.constructionProjects.put(project.id(), project);
        }
        ListTag realmList = tag.getList("realms", Tag.TAG_COMPOUND);
        for (int i = 0; i < realmList.size(); i++) {
            RealmData realm = RealmData.load(realmList.getCompound(i));
            data.realms.put(realm.id(), realm);
        }
        ListTag missionList = tag.getList("expansion_missions", Tag.TAG_COMPOUND);
        for (int i = 0; i < missionList.size(); i++) {
            ExpansionMission mission = ExpansionMission.load(missionList.getCompound(i));
            data.expansionMissions.put(mission.id(), mission);
        }
        ListTag householdList = tag.getList("households", Tag.TAG_COMPOUND);
        for (int i = 0; i < householdList.size(); i++) {
            HouseholdData household = HouseholdData.load(householdList.getCompound(i));
            data.households.put(household.id(), household);
        }
        ListTag enterpriseList = tag.getList("enterprises", Tag.TAG_COMPOUND);
        for (int i = 0; i < enterpriseList.size(); i++) {
            EnterpriseData enterprise = EnterpriseData.load(enterpriseList.getCompound(i));
            data.enterprises.put(enterprise.id(), enterprise);
        }
        ListTag infrastructureList = tag.getList("infrastructure_links", Tag.TAG_COMPOUND);
        for (int i = 0; i < infrastructureList.size(); i++) {
            InfrastructureLink link = InfrastructureLink.load(infrastructureList.getCompound(i));
            data.infrastructureLinks.put(link.id(), link);
        }
        ListTag contractList = tag.getList("employment_contracts", Tag.TAG_COMPOUND);
        for (int i = 0; i < contractList.size(); i++) {
            EmploymentContract contract = EmploymentContract.load(contractList.getCompound(i));
            data.employmentContracts.put(contract.id(), contract);
        }
        ListTag factionList = tag.getList("political_factions", Tag.TAG_COMPOUND);
        for (int i = 0; i < factionList.size(); i++) {
            PoliticalFaction faction = PoliticalFaction.load(factionList.getCompound(i));
            data.politicalFactions.put(faction.id(), faction);
        }
        ListTag researchList = tag.getList("research_projects", Tag.TAG_COMPOUND);
        for (int i = 0; i < researchList.size(); i++) {
            ResearchProject research = ResearchProject.load(researchList.getCompound(i));
            data.researchProjects.put(research.id(), research);
        }
        ListTag institutionList = tag.getList("institutions", Tag.TAG_COMPOUND);
        for (int i = 0; i < institutionList.size(); i++) {
            InstitutionData institution = InstitutionData.load(institutionList.getCompound(i));
            data.institutions.put(institution.id(), institution);
        }
        ListTag informationList = tag.getList("information_records", Tag.TAG_COMPOUND);
        for (int i = 0; i < informationList.size(); i++) {
            InformationRecord record = InformationRecord.load(informationList.getCompound(i));
            data.informationRecords.put(record.id(), record);
        }
        ListTag postalList = tag.getList("postal_deliveries", Tag.TAG_COMPOUND);
        for (int i = 0; i < postalList.size(); i++) {
            PostalDelivery delivery = PostalDelivery.load(postalList.getCompound(i));
            data.postalDeliveries.put(delivery.id(), delivery);
        }
        ListTag incidentList = tag.getList("civic_incidents", Tag.TAG_COMPOUND);
        for (int i = 0; i < incidentList.size(); i++) {
            CivicIncident incident = CivicIncident.load(incidentList.getCompound(i));
            data.civicIncidents.put(incident.id(), incident);
        }
        // Events are appended in stored order with no trimming, so a tag holding more than
        // MAX_HISTORY events keeps them all until the next addEvent trims them.
        ListTag historyList = tag.getList("history", Tag.TAG_COMPOUND);
        for (int i = 0; i < historyList.size(); i++) {
            data.history.add(HistoricalEvent.load(historyList.getCompound(i)));
        }
        ListTag claimList = tag.getList("territory_claims", Tag.TAG_COMPOUND);
        for (int i = 0; i < claimList.size(); i++) {
            TerritoryClaim claim = TerritoryClaim.load(claimList.getCompound(i));
            data.territoryClaims.put(claim.id(), claim);
        }
        ListTag migrationList = tag.getList("migration_journeys", Tag.TAG_COMPOUND);
        for (int i = 0; i < migrationList.size(); i++) {
            MigrationJourney journey = MigrationJourney.load(migrationList.getCompound(i));
            data.migrationJourneys.put(journey.id(), journey);
        }
        ListTag shipmentList = tag.getList("caravan_shipments", Tag.TAG_COMPOUND);
        for (int i = 0; i < shipmentList.size(); i++) {
            CaravanShipment shipment = CaravanShipment.load(shipmentList.getCompound(i));
            data.caravanShipments.put(shipment.id(), shipment);
        }
        ListTag treatyList = tag.getList("diplomatic_treaties", Tag.TAG_COMPOUND);
        for (int i = 0; i < treatyList.size(); i++) {
            DiplomaticTreaty treaty = DiplomaticTreaty.load(treatyList.getCompound(i));
            data.diplomaticTreaties.put(treaty.id(), treaty);
        }
        ListTag outpostList = tag.getList("dimension_outposts", Tag.TAG_COMPOUND);
        for (int i = 0; i < outpostList.size(); i++) {
            DimensionOutpost outpost = DimensionOutpost.load(outpostList.getCompound(i));
            data.dimensionOutposts.put(outpost.id(), outpost);
        }
        ListTag caseList = tag.getList("legal_cases", Tag.TAG_COMPOUND);
        for (int i = 0; i < caseList.size(); i++) {
            LegalCase value = LegalCase.load(caseList.getCompound(i));
            data.legalCases.put(value.id(), value);
        }
        ListTag reputationList = tag.getList("reputation_records", Tag.TAG_COMPOUND);
        for (int i = 0; i < reputationList.size(); i++) {
            ReputationRecord value = ReputationRecord.load(reputationList.getCompound(i));
            data.reputationRecords.put(value.id(), value);
        }
        ListTag campaignList = tag.getList("war_campaigns", Tag.TAG_COMPOUND);
        for (int i = 0; i < campaignList.size(); i++) {
            WarCampaign value = WarCampaign.load(campaignList.getCompound(i));
            data.warCampaigns.put(value.id(), value);
        }
        ListTag traditionList = tag.getList("cultural_traditions", Tag.TAG_COMPOUND);
        for (int i = 0; i < traditionList.size(); i++) {
            CulturalTradition value = CulturalTradition.load(traditionList.getCompound(i));
            data.culturalTraditions.put(value.id(), value);
        }
        ListTag monumentList = tag.getList("monuments", Tag.TAG_COMPOUND);
        for (int i = 0; i < monumentList.size(); i++) {
            MonumentRecord value = MonumentRecord.load(monumentList.getCompound(i));
            data.monuments.put(value.id(), value);
        }
        ListTag dynastyList = tag.getList("dynasties", Tag.TAG_COMPOUND);
        for (int i = 0; i < dynastyList.size(); i++) {
            DynastyRecord value = DynastyRecord.load(dynastyList.getCompound(i));
            data.dynasties.put(value.id(), value);
        }
        ListTag chronicleList = tag.getList("chronicle_entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < chronicleList.size(); i++) {
            ChronicleEntry value = ChronicleEntry.load(chronicleList.getCompound(i));
            data.chronicleEntries.put(value.id(), value);
        }
        // Older schemas are marked dirty so they get rewritten with the current version.
        if (data.loadedSchemaVersion < CURRENT_SCHEMA_VERSION) {
            data.setDirty();
        }
        // A stored version higher than CURRENT_SCHEMA_VERSION is not marked dirty here, but the
        // next save still writes the current version.
        return data;
    }
}
