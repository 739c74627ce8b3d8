// Stand-in for FML's net.neoforged.fml.config.ModConfig: one registered config file of a mod; here it also
// reads the TOML file with night-config, repairs bad entries, writes defaults and binds the values to its spec.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfig.class);

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.type = Objects.requireNonNull(type);
        this.spec = Objects.requireNonNull(spec);
        this.modId = Objects.requireNonNull(modId);
        this.fileName = Objects.requireNonNull(fileName);
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return modId;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    /**
     * Host-facing: reads {@code directory/fileName}, writing it with all defaults when missing and
     * rewriting it when any entry had to be replaced; afterwards the spec's values return the file's.
     */
    public synchronized void load(Path directory) {
        Path file = directory.resolve(fileName);
        try {
            Files.createDirectories(directory);
            CommentedConfig read = null;
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    read = new TomlParser().parse(reader);
                } catch (ParsingException e) {
                    Path backup = directory.resolve(fileName + ".bak");
                    LOGGER.warn("Config file {} of mod {} is not valid TOML ({}); moving it to {} and writing defaults",
                            file, modId, e.getMessage(), backup.getFileName());
                    Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            List<String> problems = new ArrayList<>();
            CommentedConfig loaded = spec.correct(read == null ? TomlFormat.newConfig() : read, problems);
            spec.bind(this, loaded);
            if (read == null) {
                LOGGER.info("Writing default config file {} for mod {}", file, modId);
                write(file, loaded);
            } else if (!problems.isEmpty()) {
                for (String problem : problems) {
                    LOGGER.warn("Config file {} of mod {}: {}", file, modId, problem);
                }
                write(file, loaded);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load config file " + file, e);
        }
    }

    /** Host-facing: the spec's values can no longer be read until the next load. */
    public synchronized void unload() {
        spec.unbind(this);
    }

    /** The values stay loaded in memory even when the file cannot be written back. */
    private void write(Path file, CommentedConfig config) {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                new TomlWriter().write(config, writer);
                writer.write("\n");
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.error("Could not write config file {} of mod {}", file, modId, e);
        }
    }
}
