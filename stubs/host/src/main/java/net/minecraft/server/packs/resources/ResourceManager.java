// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the files of a stack of packs, where a
// later pack overrides an earlier one.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    /** Every pack's copy of the file, lowest priority first. */
    List<Resource> getResourceStack(ResourceLocation location);

    /** The winning copy of every file under <path>/ in every namespace whose id passes the filter, sorted by id. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);

    /** The packs, lowest priority first. */
    Stream<PackResources> listPacks();
}
