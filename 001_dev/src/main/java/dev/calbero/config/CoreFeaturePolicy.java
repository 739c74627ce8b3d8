/*
 * Defines the per-world server config for the coexistence, integration and phase5 feature gates,
 * and turns those settings plus the set of loaded mods into boolean answers for the rest of the
 * mod. The static block builds SPEC and every value handle in one pass, and the public getters
 * then read those handles. For the two Mode settings, the getters combine the handle with whether
 * living_villages is loaded. The overlay gate depends on the conversion gate, so a change to
 * Mode.allows or to the conversion default shifts both. At server start, the resolved decisions
 * are written to the log.
 */
package dev.calbero.config;

import com.mojang.logging.LogUtils;

import dev.calbero.CalbeRoMod;
import dev.calbero.entity.LivingVillager;

import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = CalbeRoMod.MOD_ID)
public final class CoreFeaturePolicy {
    /**
     * Three-way setting for gates that should default to off only when living_villages is loaded.
     */
    public enum Mode {
        /** Allow the feature only when Living Villages is absent. */
        AUTO,
        /** Explicitly opt into the feature even in combined installations. */
        ENABLED,
        /** Never perform the gated operation. */
        DISABLED;

        /**
         * ENABLED gives true either way and DISABLED gives false either way. AUTO gives true only
         * when living_villages is absent, so AUTO with that mod loaded returns false.
         */
        public boolean allows(boolean livingVillagesPresent) {
            return this == ENABLED || (this == AUTO && !livingVillagesPresent);
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.EnumValue<Mode> AUTOMATIC_VANILLA_CONVERSION;
    public static final ModConfigSpec.EnumValue<Mode> LEGACY_WORLD_MUTATION;
    public static final ModConfigSpec.BooleanValue EXTERNAL_VILLAGER_OVERLAY;
    public static final ModConfigSpec.BooleanValue MINECOLONIES_AUTONOMY;
    public static final ModConfigSpec.IntValue MINECOLONIES_UPGRADE_INTERVAL;
    public static final ModConfigSpec.BooleanValue DIMENSION_OUTPOSTS;
    public static final ModConfigSpec.BooleanValue ADVANCED_JUSTICE;
    public static final ModConfigSpec.BooleanValue WAR_AND_PEACE;
    public static final ModConfigSpec.BooleanValue LONG_TERM_CULTURE;

    static {
        // Each push must be matched by a pop before build, or later sections would nest inside the
        // previous one; the three sections here are coexistence, integrations and phase5.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment(
                        "Living World server feature ownership. Existing citizens retain their identity and society simulation.",
                        "AUTO preserves standalone behavior. With Living Villages installed it leaves new vanilla villagers under that mod's control.")
                .push("coexistence");

        // Marked worldRestart, like every value in this spec, so an edited setting applies after
        // the world reloads rather than mid-session.
        AUTOMATIC_VANILLA_CONVERSION = builder
                .comment(
                        "Automatically replace newly loaded vanilla villagers with Living World citizens.",
                        "AUTO: only when Living Villages is absent. ENABLED: explicitly opt in even in combined installations.",
                        "DISABLED: never automatically convert. This does not revert or delete existing citizens.")
                .worldRestart()
                .defineEnum("automaticVanillaConversion", Mode.AUTO);

        LEGACY_WORLD_MUTATION = builder.comment(
                        "Enable legacy core block placement and terrain harvesting.",
                        "AUTO: only when Living Villages is absent. The shared territory/material adapter is not yet validated.",
                        "ENABLED: explicit experimental opt-in. DISABLED: reject these actions without consuming materials or changing blocks.",
                        "Identity, persistence, social and economic services remain active in every mode.")
                .worldRestart()
                .defineEnum("legacyWorldMutation", Mode.AUTO);

        // A plain boolean that defaults to true; whether the overlay actually applies is decided
        // in externalVillagerOverlayEnabled, not here.
        EXTERNAL_VILLAGER_OVERLAY = builder.comment(
                "Keep externally controlled vanilla villagers as Living World citizens without replacing them or steering their navigation.",
                "This is enabled by default when Living Villages, Village Roles, Metro Villagers, or another supported vanilla-villager extension is present.",
                "Living World keeps social, family, economy, history, and justice records while the external mod remains the sole owner of visible villager AI and professions.",
                "Disabled or an explicit automaticVanillaConversion=ENABLED restores the previous ownership model.")
                .worldRestart()
                .define("externalVillagerOverlay", true);

        builder.pop();

        builder.comment("Optional cooperation with installed city-management mods.")
                .push("integrations");

        MINECOLONIES_AUTONOMY = builder.comment(
                        "Enable bounded MineColonies cooperation when MineColonies is installed.",
                        "Living World enables automatic housing and job assignment at each active Town Hall,",
                        "then queues at most one safe upgrade across all active colonies per interval.",
                        "It never places a new MineColonies building, claims land, spends player items, or bypasses builder/resource requirements.")
                .worldRestart()
                .define("minecoloniesAutonomy", true);

        // Accepted range is 1200 to 24000 ticks, which at 20 ticks per second is one to twenty
        // minutes, with 6000 as the default.
        MINECOLONIES_UPGRADE_INTERVAL = builder.comment(
                        "Minimum game ticks between automatically queued MineColonies upgrades.",
                        "6000 ticks are five Minecraft minutes. A lower value grows faster but may increase builder and request-system load.")
                .worldRestart()
                .defineInRange("minecoloniesUpgradeIntervalTicks", 6_000, 1_200, 24_000);

        builder.pop();

        builder.comment("Phase 5 systems are opt-in foundations. Disabling one pauses its runtime work without deleting saved records.")
                .push("phase5");

        DIMENSION_OUTPOSTS = builder.comment("Validate and maintain physically reachable Nether/End outposts. Disabled by default.")
                .worldRestart()
                .define("dimensionOutposts", false);

        ADVANCED_JUSTICE = builder.comment("Enable witnessed crime cases, court verdicts, restitution, and local reputation. Disabled by default.")
                .worldRestart()
                .define("advancedJustice", false);

        WAR_AND_PEACE = builder.comment("Enable the supply-backed war/peace state machine. No abstract combat is simulated. Disabled by default.")
                .worldRestart()
                .define("warAndPeace", false);

        LONG_TERM_CULTURE = builder.comment("Enable traditions, monuments, dynasties, and event-backed chronicles. Disabled by default.")
                .worldRestart()
                .define("longTermCulture", false);

        builder.pop();
        // Built only after all values are defined, because the handles above are bound to this
        // spec; the mod constructor registers it as the SERVER config.
        SPEC = builder.build();
    }

    private CoreFeaturePolicy() {
    }

    /**
     * With the default AUTO, this is true in a standalone install and false once living_villages
     * is loaded.
     */
    public static boolean canAutomaticallyConvertVanilla() {
        return AUTOMATIC_VANILLA_CONVERSION.get().allows(livingVillagesPresent());
    }

    public static boolean legacyWorldMutationAllowed() {
        return LEGACY_WORLD_MUTATION.get().allows(livingVillagesPresent());
    }

    /**
     * The overlay applies only when it is configured, an external villager controller is installed,
     * and automatic vanilla conversion is not in effect.
     */
    public static boolean externalVillagerOverlayEnabled() {
        // Example: default settings with living_villages loaded give true && true && !false =
        // true. Setting automaticVanillaConversion to ENABLED flips the last term, so the overlay
        // turns off even though it is configured on.
        return EXTERNAL_VILLAGER_OVERLAY.get()
                && externalVillagerControllerPresent()
                && !canAutomaticallyConvertVanilla();
    }

    /**
     * Unlike the other gates, this reads no config value. The answer depends only on whether
     * living_villages is loaded and whether the entity is this mod's own villager subclass, so
     * plain vanilla villagers always get false.
     */
    public static boolean ownsPhysicalAutonomy(Villager villager) {
        return !livingVillagesPresent() && villager instanceof LivingVillager;
    }

    public static boolean minecoloniesAutonomyEnabled() {
        // Both the setting and a loaded minecolonies mod are required. The interval getter below
        // is not gated and returns the configured value regardless.
        return MINECOLONIES_AUTONOMY.get() && ModList.get().isLoaded("minecolonies");
    }

    public static int minecoloniesUpgradeInterval() {
        return MINECOLONIES_UPGRADE_INTERVAL.get();
    }

    public static boolean dimensionOutpostsEnabled() {
        return DIMENSION_OUTPOSTS.get();
    }

    public static boolean advancedJusticeEnabled() {
        return ADVANCED_JUSTICE.get();
    }

    public static boolean warAndPeaceEnabled() {
        return WAR_AND_PEACE.get();
    }

    public static boolean longTermCultureEnabled() {
        return LONG_TERM_CULTURE.get();
    }

    /**
     * Queried from the mod list on each call rather than cached; the loaded mod set is fixed once
     * the game has started, so repeated calls agree.
     */
    private static boolean livingVillagesPresent() {
        return ModList.get().isLoaded("living_villages");
    }

    /**
     * True if any listed mod id is loaded, living_villages included; the check stops at the first
     * match.
     */
    private static boolean externalVillagerControllerPresent() {
        return livingVillagesPresent()
                || ModList.get().isLoaded("galdalix")
                || ModList.get().isLoaded("metro_villagers")
                || ModList.get().isLoaded("villagersplus")
                || ModList.get().isLoaded("morevillagers")
                || ModList.get().isLoaded("villagerphrases")
                || ModList.get().isLoaded("villagertradingplus")
                || ModList.get().isLoaded("villagerxp")
                || ModList.get().isLoaded("slimpatch");
    }

    @SubscribeEvent
    public static void serverAboutToStart(ServerAboutToStartEvent event) {
        // Each log line prints both the resolved decision and the raw configured value, so a
        // difference caused by which mods are loaded is visible in the log.
        LOGGER.info(
                "Living World feature ownership: Living Villages present={}, automatic vanilla conversion={} ({}), legacy block placement/terrain harvesting={} ({}). Existing citizen identity and society simulation remain active.",
                livingVillagesPresent(),
                canAutomaticallyConvertVanilla(),
                AUTOMATIC_VANILLA_CONVERSION.get(),
                legacyWorldMutationAllowed(),
                LEGACY_WORLD_MUTATION.get());
        LOGGER.info(
                "Living World external-villager overlay: enabled={} (configured={}). Vanilla villagers remain under their installed village and profession controller; Living World records them without issuing physical actions.",
                externalVillagerOverlayEnabled(),
                EXTERNAL_VILLAGER_OVERLAY.get());
        LOGGER.info(
                "Living World MineColonies cooperation: available={}, enabled={} (configured={}), upgrade interval={} ticks. It only queues bounded upgrades; MineColonies retains all building, resource, worker and pathfinding ownership.",
                ModList.get().isLoaded("minecolonies"),
                minecoloniesAutonomyEnabled(),
                MINECOLONIES_AUTONOMY.get(),
                minecoloniesUpgradeInterval());
        // Printed only in the combined install, where an AUTO or DISABLED mutation setting has
        // switched block placement and harvesting off.
        if (livingVillagesPresent() && !legacyWorldMutationAllowed()) {
            LOGGER.info("Legacy core world mutation is gated until the shared territory/material adapter is validated; Living Villages retains vanilla village construction.");
        }
        // These four gates read their config values directly and do not depend on which mods are
        // loaded.
        LOGGER.info(
                "Living World Phase 5 gates: dimension outposts={}, advanced justice={}, war/peace={}, long-term culture={}. Disabled systems preserve existing save records.",
                dimensionOutpostsEnabled(),
                advancedJusticeEnabled(),
                warAndPeaceEnabled(),
                longTermCultureEnabled());
    }
}
