// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer: one villager trade: cost A (its count
// raised by demand and special price), optional cost B, the result, uses and restock data.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final boolean rewardExp;
    private int specialPriceDiff;
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses,
            boolean rewardExp, int specialPriceDiff, int demand, float priceMultiplier, int xp) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.rewardExp = rewardExp;
        this.specialPriceDiff = specialPriceDiff;
        this.demand = demand;
        this.priceMultiplier = priceMultiplier;
        this.xp = xp;
    }

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp,
            float priceMultiplier) {
        this(baseCostA, costB, result, 0, maxUses, true, 0, 0, priceMultiplier, xp);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
            float priceMultiplier) {
        this(baseCostA, costB, result, uses, maxUses, true, 0, 0, priceMultiplier, xp);
    }

    /** Host side: reads what createTag() wrote. */
    public MerchantOffer(CompoundTag tag) {
        this(cost(tag.getCompound("buy")), tag.contains("buyB") ? Optional.of(cost(tag.getCompound("buyB"))) : Optional.empty(),
                ItemStack.parseOptional(tag.getCompound("sell")), tag.getInt("uses"), tag.getInt("maxUses"),
                !tag.contains("rewardExp") || tag.getBoolean("rewardExp"), tag.getInt("specialPrice"), tag.getInt("demand"),
                tag.getFloat("priceMultiplier"), tag.getInt("xp"));
    }

    public ItemStack getBaseCostA() {
        return baseCostA.itemStack();
    }

    /** Cost A with demand and special price applied, between 1 and the item's stack size. */
    public ItemStack getCostA() {
        return baseCostA.itemStack().copyWithCount(getModifiedCostCount(baseCostA));
    }

    private int getModifiedCostCount(ItemCost cost) {
        int base = cost.count();
        int demandDiff = Math.max(0, (int) Math.floor(base * demand * priceMultiplier));
        return Math.clamp(base + demandDiff + specialPriceDiff, 1, cost.itemStack().getMaxStackSize());
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemCost getItemCostA() {
        return baseCostA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }

    public void updateDemand() {
        demand = demand + uses - (maxUses - uses);
    }

    public ItemStack assemble() {
        return result.copy();
    }

    public int getSpecialPriceDiff() {
        return specialPriceDiff;
    }

    public void addToSpecialPriceDiff(int add) {
        specialPriceDiff += add;
    }

    public void resetSpecialPriceDiff() {
        specialPriceDiff = 0;
    }

    public void setSpecialPriceDiff(int price) {
        specialPriceDiff = price;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getUses() {
        return uses;
    }

    public void increaseUses() {
        uses++;
    }

    public int getDemand() {
        return demand;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void setToOutOfStock() {
        uses = maxUses;
    }

    public boolean needsRestock() {
        return uses > 0;
    }

    public void resetUses() {
        uses = 0;
    }

    public boolean shouldRewardExp() {
        return rewardExp;
    }

    public int getXp() {
        return xp;
    }

    /** Whether the two offered stacks pay for this trade. */
    public boolean satisfiedBy(ItemStack playerOfferA, ItemStack playerOfferB) {
        // The test on cost A (and on cost B below) compares only the item, because this stub's
        // ItemCost keeps no components; Minecraft's ItemCost.test also checks the cost's
        // data-component predicate, so stacks whose components differ can pay here but not in
        // Minecraft.
        if (!baseCostA.test(playerOfferA) || playerOfferA.getCount() < getModifiedCostCount(baseCostA)) {
            return false;
        }
        return costB.isEmpty() ? playerOfferB.isEmpty()
                : costB.get().test(playerOfferB) && playerOfferB.getCount() >= costB.get().count();
    }

    /** Takes the costs out of the offered stacks; false (nothing taken) when they do not pay. */
    public boolean take(ItemStack playerOfferA, ItemStack playerOfferB) {
        if (!satisfiedBy(playerOfferA, playerOfferB)) {
            return false;
        }
        playerOfferA.shrink(getCostA().getCount());
        costB.ifPresent(cost -> playerOfferB.shrink(cost.count()));
        return true;
    }

    public MerchantOffer copy() {
        return new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, rewardExp, specialPriceDiff, demand,
                priceMultiplier, xp);
    }

    /** Host side: {buy, buyB?, sell, uses, maxUses, rewardExp, specialPrice, demand, priceMultiplier, xp}. */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        tag.put("buy", costTag(baseCostA));
        costB.ifPresent(cost -> tag.put("buyB", costTag(cost)));
        if (!result.isEmpty()) {
            tag.put("sell", result.save(new CompoundTag()));
        }
        tag.putInt("uses", uses);
        tag.putInt("maxUses", maxUses);
        tag.putBoolean("rewardExp", rewardExp);
        tag.putInt("specialPrice", specialPriceDiff);
        tag.putInt("demand", demand);
        tag.putFloat("priceMultiplier", priceMultiplier);
        tag.putInt("xp", xp);
        return tag;
    }

    private static CompoundTag costTag(ItemCost cost) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(cost.itemStack().getItem()).toString());
        tag.putInt("count", cost.count());
        return tag;
    }

    private static ItemCost cost(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        return new ItemCost(id == null ? net.minecraft.world.item.Items.AIR : BuiltInRegistries.ITEM.get(id),
                tag.contains("count") ? tag.getInt("count") : 1);
    }
}
