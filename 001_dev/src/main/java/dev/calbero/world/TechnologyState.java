/*
 * Holds a settlement's accumulated knowledge of each technology as a level that grows through
 * addEvidence, and records the time each technology first reached level 1. effectiveness turns the
 * level into a bonus that rises slowly and is capped, and save and load keep both maps in one NBT
 * list.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Settlement-level technology knowledge; a technology counts as known once its level reaches 1. */
public final class TechnologyState {
    /**
     * A discovery time is recorded only when a technology's level first crosses 1.0.
     */
    private final Map<String,Double> knowledge = new LinkedHashMap<>(); private final Map<String,Long> firstDiscoveredAt = new LinkedHashMap<>();

    public Map<String,Double> knowledge(){return knowledge;}

    public double level(String technology){return knowledge.getOrDefault(technology,0.0);}

    public boolean knows(String technology){return level(technology)>=1.0;}

    /**
     * Returns true only on the call that crosses from below 1.0 to 1.0 or more. Null, blank or
     * non-positive input is ignored, and putIfAbsent keeps the earliest time.
     */
    public boolean addEvidence(String technology,double amount,long now){if(technology==null||technology.isBlank()||amount<=0.0)return false;double before=level(technology);double after=knowledge.merge(technology,amount,Double::sum);if(before<1.0&&after>=1.0){firstDiscoveredAt.putIfAbsent(technology,now);return true;}return false;}

    /**
     * Level 1 gives ln 2·0.04 ≈ 0.028, and the 0.30 cap is reached at a level of about 1807.
     */
    public double effectiveness(String technology){double level=level(technology);return level<=0?0:Math.min(.30,Math.log1p(level)*.04);}

    public CompoundTag save(){CompoundTag t=new CompoundTag();ListTag l=new ListTag();knowledge.forEach((k,v)->{CompoundTag c=new CompoundTag();c.putString("id",k);c.putDouble("value",v);if(firstDiscoveredAt.containsKey(k))c.putLong("first_discovered_at",firstDiscoveredAt.get(k));l.add(l.size(),c);});t.put("knowledge",l);return t;}

    /**
     * Negative saved levels load as 0.
     */
    public static TechnologyState load(CompoundTag t){TechnologyState s=new TechnologyState();ListTag l=t.getList("knowledge",10);for(int i=0;i<l.size();i++){CompoundTag c=l.getCompound(i);s.knowledge.put(c.getString("id"),Math.max(0,c.getDouble("value")));if(c.contains("first_discovered_at"))s.firstDiscoveredAt.put(c.getString("id"),c.getLong("first_discovered_at"));}return s;}
}
