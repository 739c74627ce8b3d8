/*
 * Tracks one individual's skill experience, recipe mastery, known recipes and innovations, and
 * turns them into a level per skill and a capped efficiency bonus per recipe. Experience grows
 * through addExperience, levels are derived from it on demand with a square-root curve, and
 * efficiencyFor combines skill level, recipe mastery and the best matching innovation. save and
 * load round-trip every map and set through NBT lists.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class SkillProfile {
    /**
     * load resolves saved skills by constant name, so renaming a constant drops its saved
     * experience.
     */
    public enum Skill { FARMING, WOODCUTTING, MINING, CRAFTING, COOKING, SMITHING, BUILDING, ARCHITECTURE, ENGINEERING, ROADBUILDING, FORTIFICATION, URBAN_PLANNING, LOGISTICS, TRADE, GOVERNANCE, SOCIAL, RESEARCH, SECURITY, MANAGEMENT, INFRASTRUCTURE }
    private final Map<Skill, Double> experience = new LinkedHashMap<>(); private final Map<String, Double> recipeMastery = new LinkedHashMap<>(); private final Set<String> knownRecipes = new LinkedHashSet<>(); private final Map<String, Double> innovations = new LinkedHashMap<>(); private double curiosity=0.35; private long lastStudyAt;
    public double experience(Skill s){return experience.getOrDefault(s,0.0);} public int level(Skill s){return levelFor(experience(s));} public Map<Skill, Double> experience(){return experience;} public Map<String, Double> recipeMastery(){return recipeMastery;} public Set<String> knownRecipes(){return knownRecipes;} public Map<String, Double> innovations(){return innovations;} public double curiosity(){return curiosity;} public long lastStudyAt(){return lastStudyAt;} public void setCuriosity(double value){curiosity=Math.max(.05,Math.min(1,value));} public void markStudied(long time){lastStudyAt=time;}
    /**
     * addExperience returns the number of levels gained: at 95 XP the level is 1, and adding 10
     * gives 105 XP and level 2, so it returns 1. Negative amounts count as zero.
     * discoverInnovation keeps the first impact recorded for an id, clamps it to 0.01–0.40, and
     * returns false when the id already exists.
     */
    public int addExperience(Skill s,double amount){int before=level(s);experience.merge(s,Math.max(0,amount),Double::sum);return level(s)-before;} public double addRecipeMastery(String recipe,double amount){return recipeMastery.merge(recipe,Math.max(0,amount),Double::sum);} public boolean learnRecipe(String recipe){return knownRecipes.add(recipe);} public boolean knowsRecipe(String recipe){return knownRecipes.contains(recipe);} public boolean discoverInnovation(String id,double impact){if(innovations.containsKey(id))return false;innovations.put(id,Math.max(.01,Math.min(.40,impact)));return true;}
    /**
     * Base is 1.5% per level, capped at 45% (level 30). Mastery adds mastery/2000, capped at 35%.
     * Innovation adds the strongest innovation whose id part after the last ':' appears in the
     * recipe string, and an id without ':' matches as a whole. With level 10, mastery 400 and an
     * innovation "a:bread" of 0.10 on recipe "x:bread", the result is 0.15+0.20+0.10 = 0.45. The
     * total is capped at 0.70, and a null recipe matches no innovation.
     */
    public double efficiencyFor(String recipe,Skill skill){double base=Math.min(.45,level(skill)*.015);double mastery=Math.min(.35,recipeMastery.getOrDefault(recipe,0.0)/2000.0);String key=recipe==null?"":recipe;double innovation=innovations.entrySet().stream().filter(e->{String id=e.getKey();String tail=id.substring(id.lastIndexOf(':')+1);return !tail.isBlank()&&key.contains(tail);}).mapToDouble(Map.Entry::getValue).max().orElse(0);return Math.min(.7,base+mastery+innovation);}
    /**
     * Level n needs 25·n² XP, so 100 XP gives level 2 and 225 XP gives level 3; negative XP counts
     * as 0.
     */
    private static int levelFor(double xp){return (int)Math.floor(Math.sqrt(Math.max(0,xp)/25.0));}
    public CompoundTag save(){CompoundTag t=new CompoundTag();t.putDouble("curiosity",curiosity);t.putLong("last_study_at",lastStudyAt);ListTag xp=new ListTag();experience.forEach((s,v)->{CompoundTag c=new CompoundTag();c.putString("skill",s.name());c.putDouble("value",v);xp.add(xp.size(),c);});t.put("experience",xp);ListTag mastery=new ListTag();recipeMastery.forEach((k,v)->{CompoundTag c=new CompoundTag();c.putString("recipe",k);c.putDouble("value",v);mastery.add(mastery.size(),c);});t.put("recipe_mastery",mastery);ListTag known=new ListTag();for(String recipe:knownRecipes){CompoundTag c=new CompoundTag();c.putString("recipe",recipe);known.add(known.size(),c);}t.put("known_recipes",known);ListTag innovations=new ListTag();this.innovations.forEach((id,strength)->{CompoundTag c=new CompoundTag();c.putString("id",id);c.putDouble("strength",strength);innovations.add(innovations.size(),c);});t.put("innovations",innovations);return t;}
    /**
     * Entries with unknown skill names are skipped through the caught IllegalArgumentException,
     * and the rest of the profile still loads.
     */
    public static SkillProfile load(CompoundTag t){SkillProfile p=new SkillProfile();if(t.contains("curiosity"))p.curiosity=t.getDouble("curiosity");p.lastStudyAt=t.getLong("last_study_at");ListTag xp=t.getList("experience",10);for(int i=0;i<xp.size();i++){CompoundTag c=xp.getCompound(i);try{p.experience.put(Skill.valueOf(c.getString("skill")),c.getDouble("value"));}catch(IllegalArgumentException ignored){}}ListTag mastery=t.getList("recipe_mastery",10);for(int i=0;i<mastery.size();i++){CompoundTag c=mastery.getCompound(i);p.recipeMastery.put(c.getString("recipe"),c.getDouble("value"));}ListTag known=t.getList("known_recipes",10);for(int i=0;i<known.size();i++)p.knownRecipes.add(known.getCompound(i).getString("recipe"));ListTag innovations=t.getList("innovations",10);for(int i=0;i<innovations.size();i++){CompoundTag c=innovations.getCompound(i);p.innovations.put(c.getString("id"),c.getDouble("strength"));}return p;}
}
