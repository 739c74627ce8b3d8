/*
 * Records how one individual regards another as five scores clamped to −100..100 plus the time of
 * their last interaction. Friendly and hostile interactions shift friendship, trust and respect,
 * and a hostile one moves them several times as far as a friendly one. politicalAffinity weighs
 * trust twice, so its result spans −400..400.
 */
package dev.calbero.world;

import net.minecraft.nbt.CompoundTag;

public final class SocialRelation { private int friendship,trust,respect,romance,envy; private long lastInteraction;
 public int friendship(){return friendship;} public int trust(){return trust;} public int respect(){return respect;} public int romance(){return romance;} public int envy(){return envy;} public long lastInteraction(){return lastInteraction;}
 /**
  * Romance and envy are not changed here; they are only saved and loaded.
  */
 public void friendlyInteraction(long t){friendship=clamp(friendship+3);trust=clamp(trust+2);respect=clamp(respect+1);lastInteraction=t;}
 public void hostileInteraction(long t){friendship=clamp(friendship-15);trust=clamp(trust-20);respect=clamp(respect-5);lastInteraction=t;}
 public int politicalAffinity(){return trust*2+respect+friendship;} private static int clamp(int v){return Math.max(-100,Math.min(100,v));}
 public CompoundTag save(){CompoundTag t=new CompoundTag();t.putInt("friendship",friendship);t.putInt("trust",trust);t.putInt("respect",respect);t.putInt("romance",romance);t.putInt("envy",envy);t.putLong("last_interaction",lastInteraction);return t;} public static SocialRelation load(CompoundTag t){SocialRelation r=new SocialRelation();r.friendship=t.getInt("friendship");r.trust=t.getInt("trust");r.respect=t.getInt("respect");r.romance=t.getInt("romance");r.envy=t.getInt("envy");r.lastInteraction=t.getLong("last_interaction");return r;}
}
