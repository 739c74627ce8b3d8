// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: a merchant's list of trades.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    /** Host side: reads what createTag() wrote. */
    public MerchantOffers(CompoundTag tag) {
        ListTag recipes = tag.getList("Recipes", Tag.TAG_COMPOUND);
        for (int i = 0; i < recipes.size(); i++) {
            add(new MerchantOffer(recipes.getCompound(i)));
        }
    }

    /** Host side: {Recipes: [offer, ...]}. */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        ListTag recipes = new ListTag();
        for (MerchantOffer offer : this) {
            recipes.add(offer.createTag());
        }
        tag.put("Recipes", recipes);
        return tag;
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : this) {
            copy.add(offer.copy());
        }
        return copy;
    }
}
