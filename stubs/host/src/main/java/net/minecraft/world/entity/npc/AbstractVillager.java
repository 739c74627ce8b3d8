// Stand-in for Minecraft's AbstractVillager: a merchant mob with an 8-slot inventory and a list of offers
// (made on first use by updateTrades), a trading player, and trade bookkeeping (uses, experience).
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    private final SimpleContainer inventory = new SimpleContainer(8);
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    /** The offers, made by updateTrades the first time they are asked for. */
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    public void overrideOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    /** Adds this merchant's offers to `offers`; plain merchants have none. */
    protected void updateTrades() {
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player player) {
        this.tradingPlayer = player;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    /** A trade of the offer went through: counts the use and rewards the merchant. */
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        if (offer.shouldRewardExp()) {
            rewardTradeXp(offer);
        }
    }

    protected void rewardTradeXp(MerchantOffer offer) {
    }

    public int getVillagerXp() {
        return 0;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (offers != null && !offers.isEmpty()) {
            tag.put("Offers", offers.createTag());
        }
        tag.put("Inventory", inventory.createTag());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Offers", 10)) {
            offers = new MerchantOffers(tag.getCompound("Offers"));
        }
        inventory.fromTag(tag.getList("Inventory", 10));
    }
}
