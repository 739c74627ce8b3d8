/*
 * Keeps a villager holding usable tools by handing out a marked, unbreakable wooden tool only
 * where a hand is empty or already holds such a marked item. A real tool of the wanted kind from
 * the villager's inventory takes the main hand in preference to a marked one. ensure fills the
 * offhand with a sword and picks the main-hand kind by profession. equipForProject runs ensure
 * first and then re-picks the main-hand kind from the build plan's name. Both paths go through
 * equip, which looks for an inventory tool with takeBest and falls back to create.
 */
package dev.calbero.villages;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;

/** Gives villagers a replaceable fallback work kit while preserving their own tools. */
final class VillagerFallbackKit {
    /**
     * Key in the villager's persistent data; ensure sets it and granted reads it back.
     */
    private static final String GRANTED = "LivingVillagesFallbackKit";
    /**
     * Boolean written into each created stack's custom data; isFallback tests only this key to
     * tell fallback items from the villager's own.
     */
    private static final String ITEM_MARKER = "living_villages_fallback";

    /**
     * Each kind pairs the item tag used to find real tools in the inventory with the wooden item
     * created when none is found.
     */
    enum Kind {
        SWORD(ItemTags.SWORDS, Items.WOODEN_SWORD),
        PICKAXE(ItemTags.PICKAXES, Items.WOODEN_PICKAXE),
        AXE(ItemTags.AXES, Items.WOODEN_AXE),
        SHOVEL(ItemTags.SHOVELS, Items.WOODEN_SHOVEL),
        HOE(ItemTags.HOES, Items.WOODEN_HOE);

        final TagKey<Item> tag;
        final Item fallback;

        Kind(TagKey<Item> tag, Item fallback) {
            this.tag = tag;
            this.fallback = fallback;
        }
    }

    private VillagerFallbackKit() {}

    static void ensure(Villager villager) {
        villager.getPersistentData().putBoolean(GRANTED, true);
        ItemStack offhand = villager.getOffhandItem();
        // A marked offhand item is also replaced, so an existing fallback is swapped for a fresh
        // sword while a real offhand item is left alone.
        if (offhand.isEmpty() || isFallback(offhand)) {
            villager.setItemSlot(EquipmentSlot.OFFHAND, create(Kind.SWORD));
        }
        equip(villager, professionKind(villager));
    }

    /**
     * ensure runs first, so the profession tool may be placed and then immediately replaced by the
     * project's kind if it was only a fallback.
     */
    static void equipForProject(Villager villager, BuildPlan plan) {
        ensure(villager);
        String name = plan == null ? "" : plan.name().toLowerCase(java.util.Locale.ROOT);
        // Checks run in this order, so "farm warehouse" yields HOE. "Stone Bridge" lowercases to
        // "stone bridge" and yields SHOVEL, and a null plan gives an empty name and so PICKAXE.
        Kind kind = name.contains("farm") ? Kind.HOE
                : name.contains("road") || name.contains("bridge") ? Kind.SHOVEL
                : name.contains("cottage") || name.contains("warehouse") || name.contains("market") || name.contains("church") ? Kind.AXE
                : Kind.PICKAXE;
        equip(villager, kind);
    }

    static boolean granted(Villager villager) {
        return villager.getPersistentData().getBoolean(GRANTED);
    }

    static boolean isFallback(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBoolean(ITEM_MARKER);
    }

    static boolean unbreakable(ItemStack stack) {
        return stack.get(DataComponents.UNBREAKABLE) != null;
    }

    private static void equip(Villager villager, Kind kind) {
        ItemStack current = villager.getMainHandItem();
        // A real main-hand item is never touched; only an empty hand or a fallback is replaced.
        if (!current.isEmpty() && !isFallback(current)) return;
        ItemStack candidate = takeBest(villager.getInventory(), kind);
        // The replaced fallback is overwritten rather than moved to the inventory. A tool taken by
        // takeBest leaves its inventory slot.
        villager.setItemSlot(EquipmentSlot.MAINHAND, candidate.isEmpty() ? create(kind) : candidate);
    }

    /**
     * Picks the matching non-fallback stack with the most remaining durability, empties its slot
     * and returns it, or returns EMPTY with the inventory unchanged.
     */
    private static ItemStack takeBest(SimpleContainer inventory, Kind kind) {
        int bestSlot = -1;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || isFallback(stack) || !stack.is(kind.tag)) continue;
            // Remaining uses, for example max 60 with 10 damage scores 50 and beats max 130 with
            // 100 damage at 30. Items that cannot take damage score highest.
            int score = stack.isDamageableItem() ? stack.getMaxDamage() - stack.getDamageValue() : Integer.MAX_VALUE;
            // Strict comparison keeps the lowest slot on a tie.
            if (score > bestScore) {
                bestSlot = i;
                bestScore = score;
            }
        }
        if (bestSlot < 0) return ItemStack.EMPTY;
        ItemStack taken = inventory.getItem(bestSlot);
        inventory.setItem(bestSlot, ItemStack.EMPTY);
        return taken;
    }

    private static Kind professionKind(Villager villager) {
        VillagerProfession profession = villager.getVillagerData().getProfession();
        if (profession == VillagerProfession.FARMER) return Kind.HOE;
        if (profession == VillagerProfession.FISHERMAN || profession == VillagerProfession.LEATHERWORKER) return Kind.SHOVEL;
        if (profession == VillagerProfession.MASON || profession == VillagerProfession.ARMORER || profession == VillagerProfession.TOOLSMITH) return Kind.PICKAXE;
        // Every profession not listed, including none, gets an axe.
        return Kind.AXE;
    }

    private static ItemStack create(Kind kind) {
        ItemStack stack = new ItemStack(kind.fallback);
        // The marker also records the kind's name alongside ITEM_MARKER.
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        CompoundTag marker = new CompoundTag();
        marker.putBoolean(ITEM_MARKER, true);
        marker.putString("kind", kind.name());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
        return stack;
    }
}
