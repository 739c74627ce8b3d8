// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: a pack the repository can offer: its location
// info, how to open it, whether it is always selected and where it sits in the pack order.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final boolean required;
    private final Position defaultPosition;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, boolean required, Position defaultPosition) {
        this.location = location;
        this.resources = resources;
        this.required = required;
        this.defaultPosition = defaultPosition;
    }

    public PackLocationInfo location() {
        return location;
    }

    public String getId() {
        return location.id();
    }

    public Component getTitle() {
        return location.title();
    }

    public PackSource getPackSource() {
        return location.source();
    }

    public boolean isRequired() {
        return required;
    }

    public Position getDefaultPosition() {
        return defaultPosition;
    }

    /** Opens the pack's files; the caller closes the result. */
    public PackResources open() {
        return resources.openPrimary(location);
    }

    @Override
    public String toString() {
        return getId();
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }

    public enum Position {
        TOP,
        BOTTOM
    }
}
