// Stand-in for Minecraft's net.minecraft.server.ReloadableServerResources: what the server loads from its data packs
// (the pack stack as a resource manager, item and block tags, a new RecipeManager), built off the server thread and
// installed by the server (updateRegistryTags puts the tags in place).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.tags.HostTags;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReloadableServerResources {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReloadableServerResources");
    /** Tag contents from before any data pack was applied (built in by Blocks, Items and mods), per registry. */
    private static Map<TagKey<?>, Set<Object>> builtInTags;
    private final CloseableResourceManager resourceManager;
    private final Map<ResourceLocation, Set<Item>> itemTags;
    private final Map<ResourceLocation, Set<Block>> blockTags;
    private final RecipeManager recipeManager;

    private ReloadableServerResources(CloseableResourceManager resourceManager, Map<ResourceLocation, Set<Item>> itemTags,
            Map<ResourceLocation, Set<Block>> blockTags, RecipeManager recipeManager) {
        this.resourceManager = resourceManager;
        this.itemTags = itemTags;
        this.blockTags = blockTags;
        this.recipeManager = recipeManager;
    }

    /**
     * Reads the packs (lowest priority first; they are closed with the result, or at once on failure) on the
     * executor: tags/item and tags/block files, then recipe files.
     */
    public static CompletableFuture<ReloadableServerResources> loadResources(List<PackResources> packs,
            HolderLookup.Provider registries, Executor backgroundExecutor) {
        // Only item tags, block tags and recipes are read here. The game's reload also builds
        // advancements, functions and loot data, and it loads tags for every registry that has a
        // tag folder.
        captureBuiltInTags();
        return CompletableFuture.supplyAsync(() -> {
            MultiPackResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
            try {
                Map<ResourceLocation, Set<Item>> itemTags = new TagLoader<Item>(BuiltInRegistries.ITEM::getOptional, "tags/item")
                        .loadAndBuild(manager, id -> builtIn(Registries.ITEM, id));
                Map<ResourceLocation, Set<Block>> blockTags = new TagLoader<Block>(BuiltInRegistries.BLOCK::getOptional, "tags/block")
                        .loadAndBuild(manager, id -> builtIn(Registries.BLOCK, id));
                RecipeManager recipes = new RecipeManager(registries);
                recipes.load(manager, itemTags);
                LOGGER.info("Loaded {} packs: {}", packs.size(), packs.stream().map(PackResources::packId).toList());
                return new ReloadableServerResources(manager, itemTags, blockTags, recipes);
            } catch (RuntimeException exception) {
                manager.close();
                throw exception;
            }
        }, backgroundExecutor);
    }

    public CloseableResourceManager resourceManager() {
        return resourceManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** Puts this load's tags in place: built-in contents, then every tag the data packs define. */
    public void updateRegistryTags() {
        // Item and block tags start again from the contents captured before the first load. The
        // game instead rebinds each registry's tags wholly from the data packs, so there a tag
        // that no pack defines ends up empty.
        restore(Registries.ITEM);
        restore(Registries.BLOCK);
        itemTags.forEach((id, items) -> replace(TagKey.create(Registries.ITEM, id), items));
        blockTags.forEach((id, blocks) -> replace(TagKey.create(Registries.BLOCK, id), blocks));
    }

    public void close() {
        resourceManager.close();
    }

    private static synchronized void captureBuiltInTags() {
        if (builtInTags != null) {
            return;
        }
        Map<TagKey<?>, Set<Object>> captured = new LinkedHashMap<>();
        for (ResourceKey<? extends Registry<?>> registry : List.of(Registries.ITEM, Registries.BLOCK)) {
            for (TagKey<?> tag : tagsOf(registry)) {
                captured.put(tag, new java.util.LinkedHashSet<>(HostTags.values(tag)));
            }
        }
        builtInTags = captured;
    }

    @SuppressWarnings("unchecked")
    private static <T> Set<T> builtIn(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return (Set<T>) builtInTags.get(TagKey.create(registry, id));
    }

    @SuppressWarnings("unchecked")
    private static <T> void restore(ResourceKey<? extends Registry<T>> registry) {
        for (TagKey<T> tag : HostTags.tags(registry)) {
            HostTags.clear(tag);
        }
        builtInTags.forEach((tag, values) -> {
            if (tag.registry().equals(registry)) {
                HostTags.add((TagKey<T>) tag, (Set<T>) (Set<?>) values);
            }
        });
    }

    private static <T> void replace(TagKey<T> tag, Set<T> values) {
        HostTags.clear(tag);
        HostTags.add(tag, values);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<TagKey<?>> tagsOf(ResourceKey<? extends Registry<?>> registry) {
        return (List) HostTags.tags((ResourceKey) registry);
    }
}
