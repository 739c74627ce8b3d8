// Stand-in for Minecraft's kill and give commands, plus a host `player` command family that lets the person at
// the console act as a (non-operator) player: join at the world spawn, run commands as that player, attack or
// trade with an entity within reach, place a block from its inventory or break one within reach, teleport, and
// show the player's state. Players are kept per server and
// written to <world>/playerdata/<uuid>.dat by savePlayers.
package net.minecraft.server.commands;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EntityCommands {
    private static final Logger LOGGER = LoggerFactory.getLogger("EntityCommands");
    /** Extra reach over the player's interaction range, as a server allows for lag. */
    private static final double REACH_MARGIN = 1.0;
    /** A player's block interaction range (its eyes to the nearest point of the block). */
    private static final double BLOCK_REACH = 4.5;
    private static final Map<MinecraftServer, Map<String, ServerPlayer>> PLAYERS = new WeakHashMap<>();

    private EntityCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The game's kill takes an entity selector, which can match any number of targets, or the
        // source itself when none is given. This form takes exactly one UUID and looks for that
        // entity in every loaded level.
        dispatcher.register(Commands.literal("kill").requires(source -> source.hasPermission(2))
                .then(Commands.argument("target", UuidArgument.uuid()).executes(EntityCommands::kill)));
        // The game's give takes a player selector and only reaches players who are already online.
        // Here a plain name makes that player join when it is absent. The count has no upper bound
        // here, while the game refuses counts above 100 full stacks.
        dispatcher.register(Commands.literal("give").requires(source -> source.hasPermission(2))
                .then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .executes(context -> give(context, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
        dispatcher.register(Commands.literal("player").requires(source -> source.hasPermission(2))
                .then(Commands.argument("name", StringArgumentType.word())
                        .then(Commands.literal("run")
                                .then(Commands.argument("command", StringArgumentType.greedyString()).executes(EntityCommands::run)))
                        .then(Commands.literal("attack")
                                .then(Commands.argument("target", UuidArgument.uuid()).executes(EntityCommands::attack)))
                        .then(Commands.literal("trade")
                                .then(Commands.argument("target", UuidArgument.uuid()).executes(EntityCommands::trade)))
                        .then(Commands.literal("place")
                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                                        .then(Commands.argument("block", StringArgumentType.greedyString())
                                                                .executes(EntityCommands::place))))))
                        .then(Commands.literal("break")
                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                                        .executes(EntityCommands::breakBlock)))))
                        .then(Commands.literal("tp")
                                .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                                .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                        .executes(EntityCommands::teleport)))))
                        .then(Commands.literal("info").executes(EntityCommands::info))));
    }

    // ---- players

    /** The online players of the server. */
    public static synchronized Collection<ServerPlayer> getPlayers(MinecraftServer server) {
        return new ArrayList<>(PLAYERS.getOrDefault(server, Map.of()).values());
    }

    /** The player of that name, joining (or respawning) it first when needed; null when it could not join. */
    public static synchronized ServerPlayer getOrJoin(MinecraftServer server, String name) {
        Map<String, ServerPlayer> players = PLAYERS.computeIfAbsent(server, key -> new HashMap<>());
        String key = name.toLowerCase(Locale.ROOT);
        ServerPlayer existing = players.get(key);
        if (existing != null && !existing.isRemoved()) {
            return existing;
        }
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        CompoundTag saved = existing == null ? readPlayer(server, profile.getId()) : null;
        ServerLevel level = server.overworld();
        if (saved != null) {
            for (ServerLevel candidate : server.getAllLevels()) {
                if (candidate.dimension().location().toString().equals(saved.getString("Dimension"))) {
                    level = candidate;
                }
            }
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (saved != null) {
            player.load(saved);
            player.setUUID(profile.getId());
            // A player saved with no health comes back at full health where it stood. The game
            // keeps such a player dead until it respawns from the death screen.
            if (player.getHealth() <= 0.0F) {
                player.setHealth(player.getMaxHealth());
            }
        } else {
            // A new player starts on top of the column at 0, 0. A real join uses the level's
            // shared spawn position, with a random offset within the spawn radius.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
            player.moveTo(0.5, y, 0.5, 0.0F, 0.0F);
        }
        if (!level.addFreshEntity(player)) {
            return null;
        }
        players.put(key, player);
        LOGGER.info("{} joined {} at {} {} {}", name, level.dimension().location(),
                String.format("%.1f", player.getX()), String.format("%.1f", player.getY()), String.format("%.1f", player.getZ()));
        return player;
    }

    /** Writes every living player to <world>/playerdata/<uuid>.dat; the lead's save-all and stop call this. */
    public static synchronized void savePlayers(MinecraftServer server) {
        for (ServerPlayer player : PLAYERS.getOrDefault(server, Map.of()).values()) {
            if (player.isRemoved() || !player.isAlive()) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            player.saveWithoutId(tag);
            tag.putString("Dimension", player.level().dimension().location().toString());
            Path file = playerFile(server, player.getUUID());
            try {
                Files.createDirectories(file.getParent());
                // The file is written in place. The game's player data storage writes a temporary
                // file first and keeps the previous file as a .dat_old backup.
                NbtIo.writeCompressed(tag, file);
            } catch (IOException exception) {
                LOGGER.error("Could not save player {}", player.getScoreboardName(), exception);
            }
        }
    }

    private static CompoundTag readPlayer(MinecraftServer server, UUID id) {
        Path file = playerFile(server, id);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException exception) {
            LOGGER.error("Could not read player data {}", file, exception);
            return null;
        }
    }

    private static Path playerFile(MinecraftServer server, UUID id) {
        return server.getWorldPath().resolve("playerdata").resolve(id + ".dat");
    }

    private static ServerPlayer livingPlayer(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String name = StringArgumentType.getString(context, "name");
        ServerPlayer player = getOrJoin(source.getServer(), name);
        if (player == null) {
            source.sendFailure(Component.literal(name + " could not join (is the body of its last life still there?)"));
            return null;
        }
        if (!player.isAlive()) {
            source.sendFailure(Component.literal(name + " is dead; it respawns once the body is gone"));
            return null;
        }
        return player;
    }

    private static Entity findEntity(ServerLevel level, UUID id) {
        return level == null ? null : level.getEntity(id);
    }

    // ---- commands

    private static int kill(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        UUID id = UuidArgument.getUuid(context, "target");
        Entity entity = null;
        for (ServerLevel level : source.getServer().getAllLevels()) {
            entity = entity != null ? entity : level.getEntity(id);
        }
        if (entity == null || !entity.isAlive()) {
            source.sendFailure(Component.literal("No entity was found"));
            return 0;
        }
        String name = entity.getName().getString();
        entity.kill();
        source.sendSuccess(() -> Component.literal("Killed " + name), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) {
        CommandSourceStack source = context.getSource();
        ResourceLocation id = ResourceLocationArgument.getId(context, "item");
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown item '" + id + "'"));
            return 0;
        }
        String name = StringArgumentType.getString(context, "player");
        ServerPlayer player = getOrJoin(source.getServer(), name);
        if (player == null || !player.isAlive()) {
            source.sendFailure(Component.literal("No living player " + name));
            return 0;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        int given = 0;
        while (given < count) {
            ItemStack stack = new ItemStack(item, Math.min(count - given, new ItemStack(item).getMaxStackSize()));
            int before = stack.getCount();
            player.getInventory().add(stack);
            given += before - stack.getCount();
            if (!stack.isEmpty()) {
                // Whatever does not fit is only reported as a failure. The game's give drops the
                // leftover items as an item entity at the player.
                break;
            }
        }
        int total = given;
        if (total < count) {
            source.sendFailure(Component.literal("Gave " + total + " [" + id + "] to " + name + "; the inventory is full"));
        } else {
            source.sendSuccess(() -> Component.literal("Gave " + total + " [" + id + "] to " + name), true);
        }
        return total;
    }

    private static int run(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = livingPlayer(context);
        if (player == null) {
            return 0;
        }
        String command = StringArgumentType.getString(context, "command");
        context.getSource().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        return 1;
    }

    private static int attack(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = livingPlayer(context);
        if (player == null) {
            return 0;
        }
        Entity target = findEntity(player.serverLevel(), UuidArgument.getUuid(context, "target"));
        if (target == null || target == player) {
            source.sendFailure(Component.literal("No entity was found in " + player.getScoreboardName() + "'s dimension"));
            return 0;
        }
        if (!player.canInteractWithEntity(target, REACH_MARGIN)) {
            source.sendFailure(Component.literal(target.getName().getString() + " is out of reach ("
                    + String.format("%.1f", Math.sqrt(player.distanceToSqr(target))) + " blocks); use player "
                    + player.getScoreboardName() + " tp <x> <y> <z>"));
            return 0;
        }
        float before = target instanceof LivingEntity living ? living.getHealth() : 0.0F;
        player.attack(target);
        String result = target instanceof LivingEntity living
                ? "health " + before + " -> " + living.getHealth() + (living.isAlive() ? "" : " (dead)")
                : "no effect";
        source.sendSuccess(() -> Component.literal(player.getScoreboardName() + " attacked "
                + target.getName().getString() + ": " + result), false);
        return 1;
    }

    private static int trade(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = livingPlayer(context);
        if (player == null) {
            return 0;
        }
        Entity target = findEntity(player.serverLevel(), UuidArgument.getUuid(context, "target"));
        if (!(target instanceof AbstractVillager villager) || !villager.isAlive()) {
            source.sendFailure(Component.literal("No living merchant was found in " + player.getScoreboardName() + "'s dimension"));
            return 0;
        }
        if (villager.isBaby() || villager.isSleeping() || villager.isTrading()) {
            source.sendFailure(Component.literal(villager.getName().getString() + " does not trade now"));
            return 0;
        }
        if (!player.canInteractWithEntity(villager, REACH_MARGIN)) {
            source.sendFailure(Component.literal(villager.getName().getString() + " is out of reach ("
                    + String.format("%.1f", Math.sqrt(player.distanceToSqr(villager))) + " blocks)"));
            return 0;
        }
        List<MerchantOffer> offers = villager.getOffers();
        if (offers.isEmpty()) {
            source.sendFailure(Component.literal(villager.getName().getString() + " has nothing to trade"));
            return 0;
        }
        MerchantOffer offer = offers.get(0);
        if (offer.isOutOfStock()) {
            source.sendFailure(Component.literal("That offer is out of stock until the merchant restocks"));
            return 0;
        }
        Inventory inventory = player.getInventory();
        ItemStack costA = offer.getCostA();
        ItemStack costB = offer.getCostB();
        ItemStack result = offer.assemble();
        // Costs are matched and taken by item alone. A game merchant offer also checks the cost's
        // item components, so a stack with the right item but other components would be accepted
        // here and refused in the game.
        int needA = costA.getCount() + (!costB.isEmpty() && costB.is(costA.getItem()) ? costB.getCount() : 0);
        if (count(inventory.items, costA.getItem()) < needA
                || !costB.isEmpty() && count(inventory.items, costB.getItem()) < costB.getCount()) {
            source.sendFailure(Component.literal(player.getScoreboardName() + " cannot pay " + describe(costA, costB)));
            return 0;
        }
        if (!fits(inventory, result, costA, costB)) {
            source.sendFailure(Component.literal(player.getScoreboardName() + " has no room for " + describe(result, ItemStack.EMPTY)));
            return 0;
        }
        pay(inventory.items, costA);
        pay(inventory.items, costB);
        inventory.add(result.copy());
        villager.setTradingPlayer(player);
        try {
            villager.notifyTrade(offer);
            NeoForge.EVENT_BUS.post(new TradeWithVillagerEvent(player, offer, villager));
        } finally {
            villager.setTradingPlayer(null);
        }
        source.sendSuccess(() -> Component.literal(player.getScoreboardName() + " traded " + describe(costA, costB) + " for "
                + describe(result, ItemStack.EMPTY) + " with " + villager.getName().getString() + " (" + offer.getUses() + "/"
                + offer.getMaxUses() + " uses)"), false);
        return 1;
    }

    /** Whether the result fits in the main slots once the costs are taken out of them. */
    private static boolean fits(Inventory inventory, ItemStack result, ItemStack costA, ItemStack costB) {
        List<ItemStack> slots = new ArrayList<>();
        for (ItemStack stack : inventory.items) {
            slots.add(stack.copy());
        }
        pay(slots, costA);
        pay(slots, costB);
        int room = 0;
        int max = result.getMaxStackSize();
        for (ItemStack stack : slots) {
            if (stack.isEmpty()) {
                room += max;
            } else if (ItemStack.isSameItemSameComponents(stack, result)) {
                room += Math.max(0, max - stack.getCount());
            }
        }
        return room >= result.getCount();
    }

    /** Takes the cost's count of its item out of the stacks (emptied stacks stay in their slots as empty). */
    private static void pay(List<ItemStack> slots, ItemStack cost) {
        int left = cost.isEmpty() ? 0 : cost.getCount();
        for (int slot = 0; slot < slots.size() && left > 0; slot++) {
            ItemStack stack = slots.get(slot);
            if (!stack.isEmpty() && stack.is(cost.getItem())) {
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
                if (stack.isEmpty()) {
                    slots.set(slot, ItemStack.EMPTY);
                }
            }
        }
    }

    private static int count(List<ItemStack> slots, Item item) {
        int count = 0;
        for (ItemStack stack : slots) {
            if (!stack.isEmpty() && stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static String describe(ItemStack a, ItemStack b) {
        String text = a.getCount() + " " + BuiltInRegistries.ITEM.getKey(a.getItem());
        return b.isEmpty() ? text : text + " + " + b.getCount() + " " + BuiltInRegistries.ITEM.getKey(b.getItem());
    }

    /** The player places the block (taking one of its item from the inventory), as a player's click does. */
    private static int place(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = livingPlayer(context);
        if (player == null) {
            return 0;
        }
        BlockPos pos = blockPos(context);
        BlockState state;
        try {
            state = BlockStateParser.parse(StringArgumentType.getString(context, "block").trim());
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
        if (!withinBlockReach(source, player, pos)) {
            return 0;
        }
        Level level = player.level();
        if (!level.getBlockState(pos).canBeReplaced()) {
            source.sendFailure(Component.literal("The block at " + pos.toShortString() + " is in the way"));
            return 0;
        }
        Item item = state.getBlock().asItem();
        int slot = -1;
        for (int i = 0; i < player.getInventory().getContainerSize() && slot < 0; i++) {
            if (!player.getInventory().getItem(i).isEmpty() && player.getInventory().getItem(i).is(item)) {
                slot = i;
            }
        }
        if (slot < 0) {
            source.sendFailure(Component.literal(player.getScoreboardName() + " has no " + BuiltInRegistries.ITEM.getKey(item)));
            return 0;
        }
        if (!level.placeBlockByEntity(player, pos, state)) {
            source.sendFailure(Component.literal("Could not place the block at " + pos.toShortString()));
            return 0;
        }
        player.getInventory().getItem(slot).shrink(1);
        source.sendSuccess(() -> Component.literal(player.getScoreboardName() + " placed " + state + " at " + pos.toShortString()), false);
        return 1;
    }

    /** The player breaks the block (it drops its items), as a player's mining does. */
    private static int breakBlock(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = livingPlayer(context);
        if (player == null) {
            return 0;
        }
        BlockPos pos = blockPos(context);
        if (!withinBlockReach(source, player, pos)) {
            return 0;
        }
        BlockState state = player.level().getBlockState(pos);
        if (!player.level().destroyBlockByPlayer(player, pos)) {
            source.sendFailure(Component.literal("Could not break the block at " + pos.toShortString()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(player.getScoreboardName() + " broke " + state + " at " + pos.toShortString()), false);
        return 1;
    }

    private static BlockPos blockPos(CommandContext<CommandSourceStack> context) {
        return new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
    }

    /** Whether the block is within the player's reach of its eyes (else tells the source so). */
    private static boolean withinBlockReach(CommandSourceStack source, ServerPlayer player, BlockPos pos) {
        double dx = Math.max(Math.max(pos.getX() - player.getX(), 0.0), player.getX() - (pos.getX() + 1));
        double dy = Math.max(Math.max(pos.getY() - player.getEyeY(), 0.0), player.getEyeY() - (pos.getY() + 1));
        double dz = Math.max(Math.max(pos.getZ() - player.getZ(), 0.0), player.getZ() - (pos.getZ() + 1));
        // The reach is fixed at 4.5 plus the margin. The game reads the player's block interaction
        // range attribute, so modifiers that change that attribute do not change this check.
        double range = BLOCK_REACH + REACH_MARGIN;
        if (dx * dx + dy * dy + dz * dz < range * range) {
            return true;
        }
        source.sendFailure(Component.literal(pos.toShortString() + " is out of reach (" + String.format("%.1f",
                Math.sqrt(dx * dx + dy * dy + dz * dz)) + " blocks); use player " + player.getScoreboardName() + " tp <x> <y> <z>"));
        return false;
    }

    private static int teleport(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = livingPlayer(context);
        if (player == null) {
            return 0;
        }
        double x = DoubleArgumentType.getDouble(context, "x");
        double y = DoubleArgumentType.getDouble(context, "y");
        double z = DoubleArgumentType.getDouble(context, "z");
        player.teleportTo(x, y, z);
        context.getSource().sendSuccess(() -> Component.literal("Teleported " + player.getScoreboardName() + " to "
                + String.format("%.2f, %.2f, %.2f", x, y, z)), true);
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = livingPlayer(context);
        if (player == null) {
            return 0;
        }
        StringBuilder items = new StringBuilder();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                items.append(items.isEmpty() ? "" : ", ").append(slot).append(": ").append(stack.getCount()).append(' ')
                        .append(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
        }
        context.getSource().sendSuccess(() -> Component.literal(player.getScoreboardName() + " (" + player.getUUID() + ") in "
                + player.level().dimension().location() + String.format(" at %.2f, %.2f, %.2f", player.getX(), player.getY(), player.getZ())
                + ", health " + player.getHealth() + "/" + player.getMaxHealth() + ", inventory: "
                + (items.isEmpty() ? "empty" : items)), false);
        return 1;
    }
}
