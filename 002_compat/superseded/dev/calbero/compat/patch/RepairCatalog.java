package dev.calbero.compat.patch;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/** Repair catalog read from the bundled livingcompat-patches.json. */
public record RepairCatalog(List<ModPatch> patches, List<MixinPatch> mixins) {
    /**
     * The catalog is parsed again on every call, and fields absent from the JSON stay null.
     */
    public static RepairCatalog load() {
        InputStream stream = RepairCatalog.class.getResourceAsStream(
                "/livingcompat-patches.json");
        if (stream == null) {
            throw new IllegalStateException("Missing repair catalog");
        }
        try (InputStreamReader reader = new InputStreamReader(
                stream, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, RepairCatalog.class);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read repair catalog", exception);
        }
    }

    /**
     * Produces lowercase hex, 64 characters for SHA-256. Catalog sha256 values must also be
     * lowercase to match with equals.
     */
    public static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is not expected to occur.
            throw new IllegalStateException(exception);
        }
    }

    public record ModPatch(String mod, String version, String sourceJar,
                           List<ResourcePatch> resources) {
    }

    /**
     * filterOnlyWhenBlockMissing is a block id. When it is set, operations are not used.
     */
    public record ResourcePatch(String resource, String sha256,
                                List<Operation> operations,
                                String filterOnlyWhenBlockMissing) {
    }

    /**
     * path lists object keys from the root, and its last element is the key acted on. old is
     * compared only for replace and remove, and value is used only for add and replace.
     */
    public record Operation(List<String> path, String op, JsonElement old,
                            JsonElement value) {
    }

    public record MixinPatch(String mixin, String mod, String version, String target,
                             String sha256, String jeiVersion,
                             List<ClassRequirement> dependencies) {
    }

    public record ClassRequirement(String mod, String version, String target,
                                   String sha256) {
    }
}
