/*
 * Holds the saved state of one settlement: its identity and fixed center, its citizen, property
 * and council sets, its mayor and election schedule, its economic maps, tax rates and development
 * figures, and its nested plan, ledger and technology objects. Callers read and change most of
 * this through accessors that return the live sets and maps, while a few setters clamp scalar
 * values. save writes everything into one NBT compound and load rebuilds an instance from it,
 * handing each nested object to its own save and load, so the two must agree on every key to
 * round-trip.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class SettlementData {
    /**
     * id, dimension, center and founding time are final and set only in the constructor, so a
     * settlement cannot be moved or renamed across dimensions; name is non-final but has no setter
     * here.
     */
    private final UUID id; private String name; private final String dimension; private final BlockPos center; private final long foundedAt;
    private final Set<UUID> citizens = new LinkedHashSet<>(); private final Set<UUID> properties = new LinkedHashSet<>();
    /**
     * mayorId, election and realmId may be null; save omits their keys in that case and load
     * leaves them null when the keys are absent.
     */
    private UUID mayorId; private final Set<UUID> council = new LinkedHashSet<>(); private long nextElectionAt; private ElectionData election;
    /**
     * Linked maps and sets keep insertion order, so save writes entries in a stable order and load
     * restores that same order.
     */
    private final Map<String, Long> observedStock = new LinkedHashMap<>(); private final Map<String, Long> tradeVolume = new LinkedHashMap<>(); private final Map<String, Double> priceIndex = new LinkedHashMap<>(); private final Map<String, Boolean> laws = new LinkedHashMap<>(); private final Map<String, ProductionNeed> needs = new LinkedHashMap<>();
    /**
     * Defaults used for new settlements and for tags that lack the matching key: 5% trade tax, 2%
     * food tax, level 1, radius 48.
     */
    private double tradeTax = .05, foodTax = .02; private int developmentLevel = 1; private double prosperity; private int influenceRadius = 48; private long lastDevelopmentAt;
    private UrbanPlan urbanPlan = new UrbanPlan(); private UUID realmId; private DefensePlan defensePlan = new DefensePlan(); private MunicipalPlan municipalPlan = new MunicipalPlan();
    private FiscalLedger fiscalLedger = new FiscalLedger(); private TechnologyState technologyState = new TechnologyState();
    /**
     * center.immutable() keeps a mutable position passed in from changing the center later. The
     * first election falls 1200 time units after foundedAt, and three default laws are seeded;
     * load clears these defaults before reading saved laws.
     */
    public SettlementData(UUID id,String name,String dimension,BlockPos center,long foundedAt){this.id=id;this.name=name;this.dimension=dimension;this.center=center.immutable();this.foundedAt=foundedAt;this.nextElectionAt=foundedAt+1200L;laws.put("stealing_illegal",true);laws.put("assault_illegal",true);laws.put("public_granary",false);}
    public UUID id(){return id;} public String name(){return name;} public String dimension(){return dimension;} public BlockPos center(){return center;} public long foundedAt(){return foundedAt;}
    /**
     * These getters return the fields themselves, so adding to citizens() or council() changes the
     * settlement directly; council has no add or remove method of its own.
     */
    public Set<UUID> citizens(){return citizens;} public Set<UUID> properties(){return properties;} public UUID mayorId(){return mayorId;} public Set<UUID> council(){return council;} public long nextElectionAt(){return nextElectionAt;} public ElectionData election(){return election;}
    public Map<String, Long> observedStock(){return observedStock;} public Map<String, Long> tradeVolume(){return tradeVolume;} public Map<String, Double> priceIndex(){return priceIndex;} public Map<String, Boolean> laws(){return laws;} public double tradeTax(){return tradeTax;} public double foodTax(){return foodTax;} public Map<String, ProductionNeed> needs(){return needs;}
    public int developmentLevel(){return developmentLevel;} public double prosperity(){return prosperity;} public int influenceRadius(){return influenceRadius;} public long lastDevelopmentAt(){return lastDevelopmentAt;} public UrbanPlan urbanPlan(){return urbanPlan;} public DefensePlan defensePlan(){return defensePlan;} public MunicipalPlan municipalPlan(){return municipalPlan;} public FiscalLedger fiscalLedger(){return fiscalLedger;} public TechnologyState technologyState(){return technologyState;} public UUID realmId(){return realmId;}
    /**
     * Set semantics make adding an existing citizen or property a no-op and removing an absent one
     * harmless.
     */
    public void addCitizen(UUID uuid){citizens.add(uuid);} public void addProperty(UUID uuid){properties.add(uuid);} public void removeProperty(UUID uuid){properties.remove(uuid);} public void removeCitizen(UUID uuid){citizens.remove(uuid);} public void setMayorId(UUID uuid){mayorId=uuid;} public void setNextElectionAt(long time){nextElectionAt=time;} public void setElection(ElectionData election){this.election=election;} public void clearElection(){election=null;}
    /**
     * Lower bounds used here and again in load: level at least 1, prosperity at least 0, radius at
     * least 32, so setInfluenceRadius(20) stores 32.
     */
    public void setDevelopmentLevel(int level){developmentLevel=Math.max(1,level);} public void setProsperity(double v){prosperity=Math.max(0,v);} public void setInfluenceRadius(int r){influenceRadius=Math.max(32,r);} public void markDeveloped(long time){lastDevelopmentAt=time;} public void setRealmId(UUID id){realmId=id;}
    /**
     * Nested plans, ledger and technology state are always written because they are never null;
     * only mayor, election and realm are conditional.
     */
    public CompoundTag save(){CompoundTag t=new CompoundTag();t.putUUID("id",id);t.putString("name",name);t.putString("dimension",dimension);t.putInt("center_x",center.getX());t.putInt("center_y",center.getY());t.putInt("center_z",center.getZ());t.putLong("founded_at",foundedAt);t.putLong("next_election_at",nextElectionAt);if(mayorId!=null)t.putUUID("mayor_id",mayorId);if(election!=null)t.put("election",election.save());t.putDouble("trade_tax",tradeTax);t.putDouble("food_tax",foodTax);t.putInt("development_level",developmentLevel);t.putDouble("prosperity",prosperity);t.putInt("influence_radius",influenceRadius);t.putLong("last_development_at",lastDevelopmentAt);t.put("urban_plan",urbanPlan.save());if(realmId!=null)t.putUUID("realm_id",realmId);t.put("defense_plan",defensePlan.save());t.put("municipal_plan",municipalPlan.save());t.put("fiscal_ledger",fiscalLedger.save());t.put("technology_state",technologyState.save());
        // Each UUID is wrapped in its own compound under "id", which is the shape readUuidSet
        // expects when loading.
        ListTag cl=new ListTag();for(UUID uuid:citizens){CompoundTag c=new CompoundTag();c.putUUID("id",uuid);cl.add(cl.size(),c);}t.put("citizens",cl);
        ListTag pl=new ListTag();for(UUID uuid:properties){CompoundTag p=new CompoundTag();p.putUUID("id",uuid);pl.add(pl.size(),p);}t.put("properties",pl);
        ListTag council=new ListTag();for(UUID uuid:this.council){CompoundTag c=new CompoundTag();c.putUUID("id",uuid);council.add(council.size(),c);}t.put("council",council);
        t.put("observed_stock",saveLongMap(observedStock));t.put("trade_volume",saveLongMap(tradeVolume));t.put("price_index",saveDoubleMap(priceIndex));
        // Laws are written as key/value compounds rather than as a compound keyed by law name,
        // keeping their order through a reload.
        ListTag lawList=new ListTag();laws.forEach((k,v)->{CompoundTag l=new CompoundTag();l.putString("key",k);l.putBoolean("value",v);lawList.add(lawList.size(),l);});t.put("laws",lawList);
        // Only the needs' values are saved; load rebuilds the map by each need's itemId(), so two
        // needs with the same item id collapse into the last one.
        ListTag needList=new ListTag();needs.values().forEach(n->needList.add(needList.size(),n.save()));t.put("needs",needList);return t;}
    /**
     * Scalars fall back to the field defaults when their key is missing, and the clamps from the
     * setters are applied again. The 10 passed to contains and getList selects compound-typed
     * entries, so a key of another type is treated as absent. laws.clear() removes the
     * constructor's defaults, so the saved list fully replaces them, and a tag with no laws list
     * loads with no laws at all.
     */
    public static SettlementData load(CompoundTag t){SettlementData s=new SettlementData(t.getUUID("id"),t.getString("name"),t.getString("dimension"),new BlockPos(t.getInt("center_x"),t.getInt("center_y"),t.getInt("center_z")),t.getLong("founded_at"));s.nextElectionAt=t.getLong("next_election_at");if(t.hasUUID("mayor_id"))s.mayorId=t.getUUID("mayor_id");if(t.contains("election",10))s.election=ElectionData.load(t.getCompound("election"));if(t.contains("trade_tax"))s.tradeTax=t.getDouble("trade_tax");if(t.contains("food_tax"))s.foodTax=t.getDouble("food_tax");if(t.contains("development_level"))s.developmentLevel=Math.max(1,t.getInt("development_level"));if(t.contains("prosperity"))s.prosperity=Math.max(0,t.getDouble("prosperity"));if(t.contains("influence_radius"))s.influenceRadius=Math.max(32,t.getInt("influence_radius"));s.lastDevelopmentAt=t.getLong("last_development_at");if(t.contains("urban_plan",10))s.urbanPlan=UrbanPlan.load(t.getCompound("urban_plan"));if(t.hasUUID("realm_id"))s.realmId=t.getUUID("realm_id");if(t.contains("defense_plan",10))s.defensePlan=DefensePlan.load(t.getCompound("defense_plan"));if(t.contains("municipal_plan",10))s.municipalPlan=MunicipalPlan.load(t.getCompound("municipal_plan"));if(t.contains("fiscal_ledger",10))s.fiscalLedger=FiscalLedger.load(t.getCompound("fiscal_ledger"));if(t.contains("technology_state",10))s.technologyState=TechnologyState.load(t.getCompound("technology_state"));readUuidSet(t.getList("citizens",10),s.citizens);readUuidSet(t.getList("properties",10),s.properties);readUuidSet(t.getList("council",10),s.council);s.observedStock.putAll(loadLongMap(t.getList("observed_stock",10)));s.tradeVolume.putAll(loadLongMap(t.getList("trade_volume",10)));s.priceIndex.putAll(loadDoubleMap(t.getList("price_index",10)));ListTag needs=t.getList("needs",10);for(int i=0;i<needs.size();i++){ProductionNeed n=ProductionNeed.load(needs.getCompound(i));s.needs.put(n.itemId(),n);}s.laws.clear();ListTag laws=t.getList("laws",10);for(int i=0;i<laws.size();i++){CompoundTag l=laws.getCompound(i);s.laws.put(l.getString("key"),l.getBoolean("value"));}return s;}
    /**
     * Entries are written in map order as key/value compounds, and loadLongMap reads this same
     * layout.
     */
    private static ListTag saveLongMap(Map<String,Long> values){ListTag list=new ListTag();values.forEach((key,value)->{CompoundTag t=new CompoundTag();t.putString("key",key);t.putLong("value",value);list.add(list.size(),t);});return list;}
    private static ListTag saveDoubleMap(Map<String,Double> values){ListTag list=new ListTag();values.forEach((key,value)->{CompoundTag t=new CompoundTag();t.putString("key",key);t.putDouble("value",value);list.add(list.size(),t);});return list;}
    /**
     * Uses the same layout as saveLongMap; if a key repeats, the later entry overwrites the
     * earlier one.
     */
    private static Map<String,Long> loadLongMap(ListTag list){LinkedHashMap<String,Long> out=new LinkedHashMap<>();for(int i=0;i<list.size();i++){CompoundTag t=list.getCompound(i);out.put(t.getString("key"),t.getLong("value"));}return out;}
    private static Map<String,Double> loadDoubleMap(ListTag list){LinkedHashMap<String,Double> out=new LinkedHashMap<>();for(int i=0;i<list.size();i++){CompoundTag t=list.getCompound(i);out.put(t.getString("key"),t.getDouble("value"));}return out;}
    /**
     * Adds into the given set instead of replacing it, so duplicate ids in the list collapse.
     */
    private static void readUuidSet(ListTag list, Set<UUID> out){for(int i=0;i<list.size();i++)out.add(list.getCompound(i).getUUID("id"));}
}
