// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient (with NeoForge's isCustom/hasNoItems): the
// items one recipe slot accepts, listed items and/or item tags (resolved against the currently loaded tags), or a
// NeoForge custom ingredient (compound / difference / intersection) read from JSON.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.HostTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);
    /** Listed items and tags, in order (vanilla ingredients). */
    private final List<Object> values;
    /** The items of a custom ingredient, or null for a vanilla one. */
    private final Supplier<Set<Item>> custom;

    private Ingredient(List<Object> values, Supplier<Set<Item>> custom) {
        this.values = values;
        this.custom = custom;
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        List<Object> values = new ArrayList<>();
        for (ItemLike item : items) {
            if (item.asItem() != Items.AIR) {
                values.add(item.asItem());
            }
        }
        return values.isEmpty() ? EMPTY : new Ingredient(List.copyOf(values), null);
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks).filter(stack -> !stack.isEmpty()).map(ItemStack::getItem).toArray(ItemLike[]::new));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(tag), null);
    }

    /** Every accepted item, one stack each (tags in their loaded order); empty for an empty tag. */
    public ItemStack[] getItems() {
        return itemSet().stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        // An empty stack never matches here, even for EMPTY. In Minecraft, a non-custom ingredient
        // with no values (such as EMPTY) matches exactly an empty stack.
        return stack != null && !stack.isEmpty() && itemSet().contains(stack.getItem());
    }

    /** True for the ingredient of an empty grid slot (no items or tags listed). */
    public boolean isEmpty() {
        return custom == null && values.isEmpty();
    }

    /** NeoForge: true for an ingredient of a custom type (e.g. neoforge:compound). */
    public boolean isCustom() {
        return custom != null;
    }

    /** NeoForge: true when no item matches, e.g. an ingredient of an empty tag. */
    public boolean hasNoItems() {
        return itemSet().isEmpty();
    }

    @SuppressWarnings("unchecked")
    private Set<Item> itemSet() {
        if (custom != null) {
            return custom.get();
        }
        Set<Item> items = new LinkedHashSet<>();
        for (Object value : values) {
            if (value instanceof Item item) {
                items.add(item);
            } else {
                items.addAll(HostTags.values((TagKey<Item>) value));
            }
        }
        return items;
    }

    // ---- JSON (1.21.1): {"item": id} | {"tag": id} | [ ... ] | {"type": "neoforge:...", ...}

    /** Host side: reads an ingredient; throws JsonSyntaxException on unknown items or malformed entries. */
    public static Ingredient fromJson(JsonElement json, boolean allowEmpty) {
        if (json == null || json.isJsonNull()) {
            throw new JsonSyntaxException("Item cannot be null");
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty()) {
                if (allowEmpty) {
                    return EMPTY;
                }
                throw new JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
            }
            List<Ingredient> parts = new ArrayList<>();
            for (JsonElement element : array) {
                parts.add(fromJson(element, false));
            }
            if (parts.stream().noneMatch(Ingredient::isCustom)) {
                return new Ingredient(parts.stream().flatMap(part -> part.values.stream()).toList(), null);
            }
            return union(parts);
        }
        JsonObject object = GsonHelper.convertToJsonObject(json, "item");
        if (object.has("type")) {
            return customFromJson(object);
        }
        if (object.has("item") && object.has("tag")) {
            throw new JsonSyntaxException("An ingredient entry is either a tag or an item, not both");
        }
        if (object.has("item")) {
            return new Ingredient(List.of(itemFromJson(GsonHelper.getAsString(object, "item"))), null);
        }
        if (object.has("tag")) {
            ResourceLocation tag = parseId(GsonHelper.getAsString(object, "tag"));
            return new Ingredient(List.of(TagKey.create(Registries.ITEM, tag)), null);
        }
        throw new JsonSyntaxException("An ingredient entry needs either a tag or an item");
    }

    private static Ingredient customFromJson(JsonObject object) {
        String type = GsonHelper.getAsString(object, "type");
        switch (type) {
            case "neoforge:compound" -> {
                return union(children(GsonHelper.getAsJsonArray(object, "children")));
            }
            case "neoforge:intersection" -> {
                List<Ingredient> children = children(GsonHelper.getAsJsonArray(object, "children"));
                return new Ingredient(List.of(), () -> {
                    Set<Item> items = new LinkedHashSet<>(children.getFirst().itemSet());
                    children.forEach(child -> items.retainAll(child.itemSet()));
                    return items;
                });
            }
            case "neoforge:difference" -> {
                Ingredient base = fromJson(object.get("base"), false);
                Ingredient subtracted = fromJson(object.get("subtracted"), false);
                return new Ingredient(List.of(), () -> {
                    Set<Item> items = new LinkedHashSet<>(base.itemSet());
                    items.removeAll(subtracted.itemSet());
                    return items;
                });
            }
            default -> throw new JsonSyntaxException("Unknown ingredient type: " + type);
        }
    }

    private static List<Ingredient> children(JsonArray array) {
        if (array.isEmpty()) {
            throw new JsonSyntaxException("Custom ingredient needs at least one child");
        }
        List<Ingredient> children = new ArrayList<>();
        for (JsonElement element : array) {
            children.add(fromJson(element, false));
        }
        return children;
    }

    private static Ingredient union(List<Ingredient> parts) {
        return new Ingredient(List.of(), () -> {
            Set<Item> items = new LinkedHashSet<>();
            parts.forEach(part -> items.addAll(part.itemSet()));
            return items;
        });
    }

    private static Item itemFromJson(String text) {
        ResourceLocation id = parseId(text);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new JsonSyntaxException("Unknown item '" + id + "'");
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            throw new JsonSyntaxException("Empty ingredient not allowed here");
        }
        return item;
    }

    private static ResourceLocation parseId(String text) {
        try {
            return ResourceLocation.parse(text);
        } catch (IllegalArgumentException exception) {
            throw new JsonSyntaxException(exception.getMessage());
        }
    }

    @Override
    public String toString() {
        return isCustom() ? "Ingredient{custom " + itemSet() + "}" : "Ingredient" + values;
    }
}
