/*
 * Keeps institution records in line with civic-building properties and checks each one against the
 * real blocks and container contents around the property anchor. Every 600 game ticks,
 * reconcileNow gives each civic property whose building kind maps to an institution type a record,
 * creating one the first time, and sets its active flag from a physical scan. It logs a historical
 * event whenever that flag flips, then makes a second pass that deactivates records whose property
 * is gone or no longer maps to their type. The other public methods let callers look up an active
 * institution, run the physical check on demand, or take paper or medicine out of containers in
 * the same scan volume. All state lives in CalbeRoSavedData; the class itself holds only
 * constants.
 */
package dev.calbero.service;

import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class InstitutionService {
    /**
     * Game ticks between reconciliations; at the normal 20 ticks per second this is 30 seconds.
     */
    private static final long VALIDATION_INTERVAL = 600;
    /**
     * The scan volume runs x and z from -12 to 12 and y from 0 to 8 relative to the anchor, so 25
     * × 9 × 25 = 5625 positions, with the anchor's own layer as the lowest.
     */
    private static final int HORIZONTAL_SCAN_RADIUS = 12;
    private static final int VERTICAL_SCAN_RADIUS = 8;

    private InstitutionService() {
    }

    /**
     * Reconciles only when overworld game time is an exact multiple of the interval, e.g. at 1200
     * but not at 1201.
     */
    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % VALIDATION_INTERVAL != 0) {
            return;
        }

        reconcileNow(server, data, gameTime);
    }

    /**
     * Runs both passes at once, whatever the game time, and marks the saved data dirty at the end
     * even when nothing changed.
     */
    public static void reconcileNow(MinecraftServer server, CalbeRoSavedData data, long gameTime) {
        for (PropertyData property : data.properties().values()) {
            InstitutionData.Type type = typeFor(property);
            if (type == null) {
                continue;
            }

            // This is a linear search, so the loop costs properties times institutions. Only the
            // first institution found for a property and type is used.
            InstitutionData institution = data.institutions().values().stream()
                    .filter(existing -> existing.propertyId().equals(property.id()) && existing.type() == type)
                    .findFirst()
                    .orElse(null);
            if (institution == null) {
                // The new record is stored before validation, so the validate call below updates
                // the instance already held in the saved data.
                institution = new InstitutionData(UUID.randomUUID(), property.settlementId(), property.id(), type, gameTime);
                data.putInstitution(institution);
            }

            boolean wasActive = institution.active();
            // A property whose dimension has no loaded server level counts as inactive, the same
            // as a failed scan.
            ServerLevel level = PropertyService.findLevel(server, property.dimension());
            boolean active = property.active()
                    && level != null
                    && validatePhysicalInstitution(level, property, type);
            institution.validate(active, gameTime);
            // Events are written only on transitions, so an institution that stays active or
            // inactive adds nothing to history. The text turns the type name into words, e.g.
            // FIRE_STATION becomes "fire station activated after ...".
            if (active != wasActive) {
                data.addEvent(HistoricalEvent.of(
                        gameTime,
                        active ? HistoricalEvent.Type.INSTITUTION_ACTIVATED : HistoricalEvent.Type.INSTITUTION_DEACTIVATED,
                        property.settlementId(),
                        type.name().toLowerCase(Locale.ROOT).replace('_', ' ')
                                + (active ? " activated after a physical building/resource check."
                                : " deactivated after its physical building/resource check failed.")));
            }
        }

        // The first pass starts from properties, so it never reaches institutions whose property
        // was removed or whose building kind changed. This pass deactivates those. Records that
        // are already inactive are skipped, so the event is logged only once.
        for (InstitutionData institution : data.institutions().values()) {
            PropertyData property = data.properties().get(institution.propertyId());
            if (property == null || typeFor(property) != institution.type()) {
                if (!institution.active()) {
                    continue;
                }
                institution.validate(false, gameTime);
                data.addEvent(HistoricalEvent.of(
                        gameTime,
                        HistoricalEvent.Type.INSTITUTION_DEACTIVATED,
                        institution.settlementId(),
                        "Institution deactivated because its physical property is missing."));
            }
        }

        data.changed();
    }

    /**
     * Among the matching active institutions, the one with the smallest UUID wins, so the result
     * stays the same when a settlement has more than one. Returns null when none match.
     */
    public static InstitutionData findActive(UUID settlementId, InstitutionData.Type type, CalbeRoSavedData data) {
        return data.institutions().values().stream()
                .filter(institution -> institution.active()
                        && institution.settlementId().equals(settlementId)
                        && institution.type() == type)
                .min(Comparator.comparing(InstitutionData::id))
                .orElse(null);
    }

    /**
     * The anchor must be loaded and not air. Unloaded positions in the scan are skipped, so a
     * partly loaded building counts fewer blocks. The shell needs 12 non-air blocks with 6 of them
     * above the anchor layer; a flat 5×5 floor on the anchor layer gives 25 non-air but 0 above,
     * and fails.
     */
    public static boolean validatePhysicalInstitution(ServerLevel level, PropertyData property, InstitutionData.Type type) {
        BlockPos anchor = property.anchor();
        if (!level.hasChunkAt(anchor) || level.getBlockState(anchor).isAir()) {
            return false;
        }

        Scan scan = scanLoadedArea(level, anchor);
        if (scan.nonAir < 12 || scan.nonAirAboveFoundation < 6) {
            return false;
        }

        // The switch covers every type with no default. Block requirements count positions, and
        // item requirements count summed stack sizes.
        return switch (type) {
            case SCHOOL -> scan.lecterns >= 1 && scan.bookshelves >= 1;
            case UNIVERSITY -> scan.lecterns >= 1 && scan.bookshelves >= 2 && scan.containers >= 1;
            case CLINIC -> scan.brewingStands >= 1 && scan.medicineItems >= 1;
            // Either placed water (a source or a water cauldron) or a water bucket kept in any
            // container is enough.
            case FIRE_STATION -> scan.bells >= 1 && (scan.waterBlocks >= 1 || scan.waterBuckets >= 1);
            case POST_OFFICE -> scan.containers >= 1 && scan.paperItems >= 1;
            case COURT -> scan.lecterns >= 1 && scan.containers >= 1 && scan.legalItems >= 1;
        };
    }

    /**
     * Removes one paper from the first container holding any, in x, y, z and then slot order.
     * Returns false and changes nothing when none is found.
     */
    public static boolean consumePaper(ServerLevel level, PropertyData property) {
        return consumeOne(level, property.anchor(), Items.PAPER, false);
    }

    /**
     * Uses the same volume and order as consumeOne, but matches any of the four items the scan
     * counts as medicine, so a stored potion and a golden apple are interchangeable here.
     */
    public static boolean consumeMedicine(ServerLevel level, PropertyData property) {
        for (int x = -HORIZONTAL_SCAN_RADIUS; x <= HORIZONTAL_SCAN_RADIUS; x++) {
            for (int y = 0; y <= VERTICAL_SCAN_RADIUS; y++) {
                for (int z = -HORIZONTAL_SCAN_RADIUS; z <= HORIZONTAL_SCAN_RADIUS; z++) {
                    BlockPos pos = property.anchor().offset(x, y, z);
                    if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof Container container)) {
                        continue;
                    }
                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        ItemStack stack = container.getItem(slot);
                        if (stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.HONEY_BOTTLE)
                                || stack.is(Items.GOLDEN_APPLE)) {
                            // The stack from getItem is shrunk in place, and setChanged then marks
                            // the container so the change is saved.
                            stack.shrink(1);
                            container.setChanged();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * With simulate true, it only reports whether the item exists and leaves the container
     * untouched.
     */
    private static boolean consumeOne(ServerLevel level, BlockPos anchor, Item item, boolean simulate) {
        for (int x = -HORIZONTAL_SCAN_RADIUS; x <= HORIZONTAL_SCAN_RADIUS; x++) {
            for (int y = 0; y <= VERTICAL_SCAN_RADIUS; y++) {
                for (int z = -HORIZONTAL_SCAN_RADIUS; z <= HORIZONTAL_SCAN_RADIUS; z++) {
                    BlockPos pos = anchor.offset(x, y, z);
                    if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof Container container)) {
                        continue;
                    }
                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        ItemStack stack = container.getItem(slot);
                        if (stack.is(item)) {
                            if (!simulate) {
                                stack.shrink(1);
                                container.setChanged();
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Every position is tested against every category, so one block can add to several counters,
     * e.g. a placed chest adds to nonAir and containers.
     */
    private static Scan scanLoadedArea(ServerLevel level, BlockPos anchor) {
        Scan scan = new Scan();
        for (int x = -HORIZONTAL_SCAN_RADIUS; x <= HORIZONTAL_SCAN_RADIUS; x++) {
            for (int y = 0; y <= VERTICAL_SCAN_RADIUS; y++) {
                for (int z = -HORIZONTAL_SCAN_RADIUS; z <= HORIZONTAL_SCAN_RADIUS; z++) {
                    BlockPos pos = anchor.offset(x, y, z);
                    if (!level.hasChunkAt(pos)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) {
                        scan.nonAir++;
                        // y equal to 0 is the anchor layer, the foundation; only blocks above it
                        // count toward the height requirement.
                        if (y > 0) {
                            scan.nonAirAboveFoundation++;
                        }
                    }
                    if (state.is(Blocks.LECTERN)) {
                        scan.lecterns++;
                    }
                    if (state.is(Blocks.BOOKSHELF) || state.is(Blocks.CHISELED_BOOKSHELF)) {
                        scan.bookshelves++;
                    }
                    if (state.is(Blocks.BREWING_STAND)) {
                        scan.brewingStands++;
                    }
                    if (state.is(Blocks.BELL)) {
                        scan.bells++;
                    }
                    if (state.is(Blocks.WATER) || state.is(Blocks.WATER_CAULDRON)) {
                        scan.waterBlocks++;
                    }
                    // Any block entity that is a Container counts, whether or not it holds
                    // anything.
                    if (level.getBlockEntity(pos) instanceof Container container) {
                        scan.containers++;
                        for (int slot = 0; slot < container.getContainerSize(); slot++) {
                            var stack = container.getItem(slot);
                            if (stack.isEmpty()) {
                                continue;
                            }
                            if (stack.is(Items.PAPER)) {
                                scan.paperItems += stack.getCount();
                            }
                            // Paper counts both here and in paperItems, so a chest holding 3 paper
                            // gives paperItems 3 and legalItems 3 and can meet both the
                            // POST_OFFICE and the COURT item rule.
                            if (stack.is(Items.BOOK) || stack.is(Items.WRITABLE_BOOK)
                                    || stack.is(Items.WRITTEN_BOOK) || stack.is(Items.PAPER)) {
                                scan.legalItems += stack.getCount();
                            }
                            if (stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION)
                                    || stack.is(Items.HONEY_BOTTLE) || stack.is(Items.GOLDEN_APPLE)) {
                                scan.medicineItems += stack.getCount();
                            }
                            if (stack.is(Items.WATER_BUCKET)) {
                                scan.waterBuckets += stack.getCount();
                            }
                        }
                    }
                }
            }
        }
        return scan;
    }

    /**
     * Only CIVIC_BUILDING properties with an exact, case-sensitive kind string map to a type, with
     * "COURTHOUSE" giving COURT. Any other property returns null and is ignored by the first pass
     * of reconcileNow.
     */
    private static InstitutionData.Type typeFor(PropertyData property) {
        if (property.type() != PropertyData.Type.CIVIC_BUILDING || property.buildingKind() == null) {
            return null;
        }
        return switch (property.buildingKind()) {
            case "SCHOOL" -> InstitutionData.Type.SCHOOL;
            case "UNIVERSITY" -> InstitutionData.Type.UNIVERSITY;
            case "CLINIC" -> InstitutionData.Type.CLINIC;
            case "FIRE_STATION" -> InstitutionData.Type.FIRE_STATION;
            case "POST_OFFICE" -> InstitutionData.Type.POST_OFFICE;
            case "COURTHOUSE" -> InstitutionData.Type.COURT;
            default -> null;
        };
    }

    /**
     * A mutable tally filled by one scan; each counter starts at zero and only grows.
     */
    private static final class Scan {
        private int nonAir;
        private int nonAirAboveFoundation;
        private int lecterns;
        private int bookshelves;
        private int brewingStands;
        private int bells;
        private int waterBlocks;
        private int waterBuckets;
        private int containers;
        private int paperItems;
        private int legalItems;
        private int medicineItems;
    }
}
