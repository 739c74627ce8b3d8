// Stand-in for FML's ModInfo: one [[mods]] entry (id, display name, version, and an optional entry class
// that the stand-in loader constructs besides the @Mod classes).
package net.neoforged.fml.loading.moddiscovery;

import com.electronwill.nightconfig.core.Config;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModInfo implements IModInfo {
    private final ModFileInfo owningFile;
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;
    private final String entryClass;

    ModInfo(ModFileInfo owningFile, Config entry) {
        this.owningFile = owningFile;
        // No check of the id is made here; FML's ModInfo rejects a missing modId or one outside
        // its lowercase id pattern.
        this.modId = entry.get("modId");
        this.displayName = entry.getOrElse("displayName", modId);
        this.version = new DefaultArtifactVersion(entry.getOrElse("version", "1"));
        this.entryClass = entry.get("entrypoint");
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public ModFileInfo getOwningFile() {
        return owningFile;
    }

    public String getEntryClass() {
        return entryClass;
    }
}
