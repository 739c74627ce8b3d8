// Stand-in for Minecraft's net.minecraft.server.commands.ReloadCommand: `reload` (permission 2) looks for new packs,
// then reloads the data packs (tags, recipes) with the current selection plus the new ones.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReloadCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReloadCommand");

    private ReloadCommand() {
    }

    public static void reloadPacks(Collection<String> selectedIds, CommandSourceStack source) {
        source.getServer().reloadResources(selectedIds).exceptionally(error -> {
            LOGGER.warn("Failed to execute reload", error);
            source.sendFailure(Component.literal("Reload failed, keeping old data"));
            return null;
        });
    }

    /** The selection plus every pack that turned up since the last scan. */
    private static Collection<String> discoverNewPacks(PackRepository repository) {
        List<String> selected = new ArrayList<>(repository.getSelectedIds());
        Set<String> known = new HashSet<>(repository.getAvailableIds());
        repository.reload();
        for (String id : repository.getAvailableIds()) {
            // Every newly found pack that is not yet selected is added here, unlike vanilla, which
            // skips packs that the world's data configuration lists as disabled.
            if (!known.contains(id) && !selected.contains(id)) {
                selected.add(id);
            }
        }
        return selected;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(source -> source.hasPermission(2)).executes(context -> {
            CommandSourceStack source = context.getSource();
            Collection<String> ids = discoverNewPacks(source.getServer().getPackRepository());
            source.sendSuccess(() -> Component.literal("Reloading!"), true);
            reloadPacks(ids, source);
            return 0;
        }));
    }
}
