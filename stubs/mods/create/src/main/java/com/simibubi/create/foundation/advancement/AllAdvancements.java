// Stand-in for Create's AllAdvancements: every Create advancement, each built (with its icon) while the class
// initialises; the chocolate bucket advancement takes its icon from the chocolate fluid's bucket.
package com.simibubi.create.foundation.advancement;

import com.simibubi.create.AllFluids;
import com.simibubi.create.AllItems;
import com.simibubi.create.Create;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;

public final class AllAdvancements {
    private static final List<CreateAdvancement> ENTRIES = new ArrayList<>();

    public static final CreateAdvancement ROOT = create("root", b -> b.icon(AllItems.ANDESITE_ALLOY).title("Welcome to Create"));
    public static final CreateAdvancement ANDESITE_ALLOY = create("andesite_alloy", b -> b.icon(AllItems.ANDESITE_ALLOY).title("Alloys Galore"));
    public static final CreateAdvancement ANDESITE_CASING = create("andesite_casing", b -> b.icon(AllItems.ANDESITE_ALLOY).title("The Andesite Age"));
    public static final CreateAdvancement MECHANICAL_PRESS = create("mechanical_press", b -> b.icon(AllItems.STURDY_SHEET).title("Bonk!"));
    public static final CreateAdvancement ENCASED_FAN = create("encased_fan", b -> b.icon(AllItems.COGWHEEL).title("Wind Maker"));
    public static final CreateAdvancement FAN_PROCESSING = create("fan_processing", b -> b.icon(AllItems.COGWHEEL).title("Processing by Particle"));
    public static final CreateAdvancement SAW_PROCESSING = create("saw_processing", b -> b.icon(AllItems.COGWHEEL).title("Workshop's Most Feared"));
    public static final CreateAdvancement COMPACTING = create("compacting", b -> b.icon(AllItems.STURDY_SHEET).title("Compactification"));
    public static final CreateAdvancement BELT = create("belt", b -> b.icon(AllItems.BELT_CONNECTOR).title("Kelp Drive"));
    public static final CreateAdvancement TUNNEL = create("tunnel", b -> b.icon(AllItems.BELT_CONNECTOR).title("Take Cover!"));
    public static final CreateAdvancement SPLITTER_TUNNEL = create("splitter_tunnel", b -> b.icon(AllItems.BELT_CONNECTOR).title("Divide and Conquer"));
    public static final CreateAdvancement CHUTE = create("chute", b -> b.icon(AllItems.BELT_CONNECTOR).title("Vertical Logistics"));
    public static final CreateAdvancement UPWARD_CHUTE = create("upward_chute", b -> b.icon(AllItems.BELT_CONNECTOR).title("Airborne Abduction"));
    public static final CreateAdvancement BELT_FUNNEL_KISS = create("belt_funnel_kiss", b -> b.icon(AllItems.BELT_CONNECTOR).title("The Parrots and the Flaps"));
    public static final CreateAdvancement BRASS = create("brass", b -> b.icon(AllItems.BRASS_INGOT).title("Real Alloys"));
    public static final CreateAdvancement BRASS_CASING = create("brass_casing", b -> b.icon(AllItems.BRASS_INGOT).title("The Brass Age"));
    public static final CreateAdvancement COPPER_CASING = create("copper_casing", b -> b.icon(AllItems.BRASS_INGOT).title("The Copper Age"));
    public static final CreateAdvancement SPOUT = create("spout", b -> b.icon(AllItems.COGWHEEL).title("Sploosh"));
    public static final CreateAdvancement SPOUT_POTION = create("spout_potion", b -> b.icon(AllItems.COGWHEEL).title("Global Brewery"));
    public static final CreateAdvancement HONEY_DRAIN = create("honey_drain", b -> b.icon(AllItems.COGWHEEL).title("Autonomous Bee-Keeping"));
    public static final CreateAdvancement HOSE_PULLEY = create("hose_pulley", b -> b.icon(AllItems.COGWHEEL).title("Industrial Spillage"));
    public static final CreateAdvancement INFINITE_WATER = create("infinite_water", b -> b.icon(AllItems.COGWHEEL).title("Drain the Ocean"));
    public static final CreateAdvancement INFINITE_LAVA = create("infinite_lava", b -> b.icon(AllItems.COGWHEEL).title("Drain the Core"));
    public static final CreateAdvancement INFINITE_CHOCOLATE = create("infinite_chocolate", b -> b.icon(AllItems.COGWHEEL).title("Drowning in Imagination"));
    public static final CreateAdvancement CRAFTER_LAZY_000 = create("crafter_lazy_000", b -> b.icon(AllItems.COGWHEEL).title("Desperate Measures"));
    public static final CreateAdvancement CUCKOO_CLOCK = create("cuckoo_clock", b -> b.icon(AllItems.COGWHEEL).title("Is it Time?"));
    public static final CreateAdvancement WINDMILL = create("windmill", b -> b.icon(AllItems.COGWHEEL).title("A Mild Breeze"));
    public static final CreateAdvancement WINDMILL_MAXED = create("windmill_maxed", b -> b.icon(AllItems.COGWHEEL).title("A Strong Breeze"));
    public static final CreateAdvancement WATER_WHEEL = create("water_wheel", b -> b.icon(AllItems.COGWHEEL).title("Harnessed Hydraulics"));
    public static final CreateAdvancement LARGE_WATER_WHEEL = create("large_water_wheel", b -> b.icon(AllItems.COGWHEEL).title("Hydraulic Excess"));
    public static final CreateAdvancement STEAM_ENGINE = create("steam_engine", b -> b.icon(AllItems.COGWHEEL).title("The Powerhouse"));
    public static final CreateAdvancement STEAM_WHISTLE = create("steam_whistle", b -> b.icon(AllItems.COGWHEEL).title("Voice of an Angel"));
    public static final CreateAdvancement BACKTANK = create("backtank", b -> b.icon(AllItems.STURDY_SHEET).title("Pressure to Go"));
    public static final CreateAdvancement DIVING_SUIT = create("diving_suit", b -> b.icon(AllItems.STURDY_SHEET).title("Ready for the Depths"));
    public static final CreateAdvancement MECHANICAL_ARM = create("mechanical_arm", b -> b.icon(AllItems.BRASS_INGOT).title("Busy Hands"));
    public static final CreateAdvancement MUSICAL_ARM = create("musical_arm", b -> b.icon(AllItems.BRASS_INGOT).title("DJ Mechanico"));
    public static final CreateAdvancement ARM_MANY_TARGETS = create("arm_many_targets", b -> b.icon(AllItems.BRASS_INGOT).title("Organize-o-Tron"));
    public static final CreateAdvancement ARM_BLAZE_BURNER = create("arm_blaze_burner", b -> b.icon(AllItems.BRASS_INGOT).title("Combust-o-Tron"));
    public static final CreateAdvancement DEPLOYER = create("deployer", b -> b.icon(AllItems.BRASS_INGOT).title("Artificial Intelligence"));
    public static final CreateAdvancement PRECISION_MECHANISM = create("precision_mechanism", b -> b.icon(AllItems.BRASS_INGOT).title("Complex Curiosities"));
    public static final CreateAdvancement SPEED_CONTROLLER = create("speed_controller", b -> b.icon(AllItems.BRASS_INGOT).title("Engineers Hate Him!"));
    public static final CreateAdvancement MECHANICAL_CRAFTER = create("mechanical_crafter", b -> b.icon(AllItems.BRASS_INGOT).title("Automated Assembly"));
    public static final CreateAdvancement WRENCH_GOGGLES = create("wrench_goggles", b -> b.icon(AllItems.WRENCH).title("Kitted Out"));
    public static final CreateAdvancement GOGGLES = create("goggles", b -> b.icon(AllItems.GOGGLES).title("Stress-o-Vision"));
    public static final CreateAdvancement SUPER_GLUE = create("super_glue", b -> b.icon(AllItems.SUPER_GLUE).title("Area of Connect"));
    public static final CreateAdvancement CONTRAPTION_ACTORS = create("contraption_actors", b -> b.icon(AllItems.SUPER_GLUE).title("Moving with Purpose"));
    public static final CreateAdvancement PORTABLE_STORAGE_INTERFACE = create("portable_storage_interface", b -> b.icon(AllItems.SUPER_GLUE).title("Drive-By Exchange"));
    public static final CreateAdvancement WRENCH_CONTRAPTION = create("wrench_contraption", b -> b.icon(AllItems.WRENCH).title("Pivot Point"));
    public static final CreateAdvancement TRAIN = create("train", b -> b.icon(AllItems.BRASS_INGOT).title("All Aboard!"));
    public static final CreateAdvancement TRAIN_CASING = create("train_casing", b -> b.icon(AllItems.BRASS_INGOT).title("The Logistical Age"));
    public static final CreateAdvancement POTATO_CANNON = create("potato_cannon", b -> b.icon(AllItems.POTATO_CANNON).title("Fwoomp!"));
    public static final CreateAdvancement POTATO_CANNON_COLLIDE = create("potato_cannon_collide", b -> b.icon(AllItems.POTATO_CANNON).title("Veggie Fireworks"));
    public static final CreateAdvancement SELF_DEPLOYING = create("self_deploying", b -> b.icon(AllItems.BRASS_INGOT).title("Self-Driving Cart"));
    public static final CreateAdvancement CHOCOLATE_BUCKET = create("chocolate_bucket", b -> b.icon(AllFluids.CHOCOLATE.getBucket()).title("A World of Imagination"));
    public static final CreateAdvancement HONEY_DRAIN_FULL = create("honey_drain_full", b -> b.icon(AllItems.COGWHEEL).title("Sweet Automation"));
    public static final CreateAdvancement GLASS_PIPE = create("glass_pipe", b -> b.icon(AllItems.COGWHEEL).title("Flow Discovery"));
    public static final CreateAdvancement LAVA_WHEEL_00000 = create("lava_wheel_00000", b -> b.icon(AllItems.COGWHEEL).title("Lava Wheel"));

    private AllAdvancements() {
    }

    private static CreateAdvancement create(String id, UnaryOperator<CreateAdvancement.Builder> builder) {
        CreateAdvancement advancement = builder.apply(new CreateAdvancement.Builder(id)).build();
        ENTRIES.add(advancement);
        return advancement;
    }

    public static List<CreateAdvancement> all() {
        return Collections.unmodifiableList(ENTRIES);
    }

    /** Builds the advancements (class initialisation) and reports them. */
    public static void register() {
        Create.LOGGER.info("Built {} Create advancements; {} shows {}", ENTRIES.size(), CHOCOLATE_BUCKET.id(),
                BuiltInRegistries.ITEM.getKey(CHOCOLATE_BUCKET.icon().get().asItem()));
    }
}
