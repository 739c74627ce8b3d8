// Stand-in for Minecraft's net.minecraft.server.packs.repository.KnownPack: the identity of a pack both sides know
// (namespace, id, version), e.g. the vanilla data pack.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
    public static final String VANILLA_NAMESPACE = "minecraft";

    public static KnownPack vanilla(String id) {
        return new KnownPack(VANILLA_NAMESPACE, id, "1.21.1");
    }

    public boolean isVanilla() {
        return VANILLA_NAMESPACE.equals(namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + id + ":" + version;
    }
}
