// Stand-in for Structurize's StructurePackMeta: one blueprint pack (a folder of *.blueprint files), its name,
// folder, description and whether it is disabled, as read from the folder and its optional pack.json.
package com.ldtteam.structurize.storage;

import java.nio.file.Path;

public final class StructurePackMeta {
    private final String name;
    private final Path path;
    private final String desc;
    private final boolean disabled;
    private final boolean immutable;

    public StructurePackMeta(String name, Path path, String desc, boolean disabled, boolean immutable) {
        this.name = name;
        this.path = path;
        this.desc = desc;
        this.disabled = disabled;
        this.immutable = immutable;
    }

    public String getName() {
        return name;
    }

    /** The pack's root folder; blueprints are found by walking it (a folder inside the mod jar for shipped packs). */
    public Path getPath() {
        return path;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** True for packs shipped inside the mod jar. */
    public boolean isImmutable() {
        return immutable;
    }

    @Override
    public String toString() {
        return name + " (" + path + (disabled ? ", disabled" : "") + (immutable ? ", shipped" : "") + ")";
    }
}
