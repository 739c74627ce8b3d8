/*
 * Holds the repair catalog, which is read from one bundled JSON resource and bound with Gson onto
 * nested records, and gives the SHA-256 fingerprint used everywhere to compare resources and
 * classes with their catalog entries.
 */
package dev.calbero.compat.patch;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

public record RepairCatalog(List<ModPatch> patches, List<MixinPatch> mixins, List<ClassBridge> bridges) {
    public record ModPatch(String mod, String version, String sourceJar, List<ResourcePatch> resources) {
    }

    public record ResourcePatch(String resource, String sha256, List<Operation> operations,
                                String filterOnlyWhenBlockMissing, boolean omit, JsonElement replacement) {
    }

    public record Operation(List<String> path, String op, JsonElement old, JsonElement value) {
    }

    public record MixinPatch(String mixin, String mod, String version, String target, String sha256,
                             String jeiVersion, List<ClassRequirement> dependencies) {
    }

    public record ClassRequirement(String mod, String version, String target, String sha256) {
    }

    public record ClassBridge(String bridge, String mod, String version, String target, String sha256) {
    }

    public static RepairCatalog load() {
        // The catalog is read again on every call; nothing is cached.
        try (var input = RepairCatalog.class.getResourceAsStream("/livingcompat-patches.json")) {
            if (input == null) throw new IllegalStateException("Missing repair catalog");
            // Gson binds JSON fields to record parts by name, so a field missing from the JSON
            // leaves a null part, or false for omit.
            return new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), RepairCatalog.class);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read repair catalog", exception);
        }
    }

    /**
     * Returns 64 lowercase hex digits, which must match catalog sha256 strings exactly; the
     * fallback branch should never run because SHA-256 is a required Java algorithm.
     */
    public static String hash(byte[] value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
