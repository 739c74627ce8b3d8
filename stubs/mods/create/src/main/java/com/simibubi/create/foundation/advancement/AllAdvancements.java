// Stand-in for Create's AllAdvancements: numbered advancements of its own, each built (with its icon) while the
// class initialises; the 54th, the chocolate bucket (lambda$static$53), takes its icon from the chocolate fluid's bucket.
package com.simibubi.create.foundation.advancement;

import com.simibubi.create.AllFluids;
import com.simibubi.create.AllItems;
import com.simibubi.create.Create;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;

public final class AllAdvancements {
    private static final List<CreateAdvancement> ENTRIES = new ArrayList<>();

    /**
     * These numbered steps sharing the cogwheel icon have no match in Create, whose advancements
     * each have their own id, title and icon.
     */
    public static final CreateAdvancement STEP_01 = create("step_01", b -> b.icon(AllItems.COGWHEEL).title("Step 1"));
    public static final CreateAdvancement STEP_02 = create("step_02", b -> b.icon(AllItems.COGWHEEL).title("Step 2"));
    public static final CreateAdvancement STEP_03 = create("step_03", b -> b.icon(AllItems.COGWHEEL).title("Step 3"));
    public static final CreateAdvancement STEP_04 = create("step_04", b -> b.icon(AllItems.COGWHEEL).title("Step 4"));
    public static final CreateAdvancement STEP_05 = create("step_05", b -> b.icon(AllItems.COGWHEEL).title("Step 5"));
    public static final CreateAdvancement STEP_06 = create("step_06", b -> b.icon(AllItems.COGWHEEL).title("Step 6"));
    public static final CreateAdvancement STEP_07 = create("step_07", b -> b.icon(AllItems.COGWHEEL).title("Step 7"));
    public static final CreateAdvancement STEP_08 = create("step_08", b -> b.icon(AllItems.COGWHEEL).title("Step 8"));
    public static final CreateAdvancement STEP_09 = create("step_09", b -> b.icon(AllItems.COGWHEEL).title("Step 9"));
    public static final CreateAdvancement STEP_10 = create("step_10", b -> b.icon(AllItems.COGWHEEL).title("Step 10"));
    public static final CreateAdvancement STEP_11 = create("step_11", b -> b.icon(AllItems.COGWHEEL).title("Step 11"));
    public static final CreateAdvancement STEP_12 = create("step_12", b -> b.icon(AllItems.COGWHEEL).title("Step 12"));
    public static final CreateAdvancement STEP_13 = create("step_13", b -> b.icon(AllItems.COGWHEEL).title("Step 13"));
    public static final CreateAdvancement STEP_14 = create("step_14", b -> b.icon(AllItems.COGWHEEL).title("Step 14"));
    public static final CreateAdvancement STEP_15 = create("step_15", b -> b.icon(AllItems.COGWHEEL).title("Step 15"));
    public static final CreateAdvancement STEP_16 = create("step_16", b -> b.icon(AllItems.COGWHEEL).title("Step 16"));
    public static final CreateAdvancement STEP_17 = create("step_17", b -> b.icon(AllItems.COGWHEEL).title("Step 17"));
    public static final CreateAdvancement STEP_18 = create("step_18", b -> b.icon(AllItems.COGWHEEL).title("Step 18"));
    public static final CreateAdvancement STEP_19 = create("step_19", b -> b.icon(AllItems.COGWHEEL).title("Step 19"));
    public static final CreateAdvancement STEP_20 = create("step_20", b -> b.icon(AllItems.COGWHEEL).title("Step 20"));
    public static final CreateAdvancement STEP_21 = create("step_21", b -> b.icon(AllItems.COGWHEEL).title("Step 21"));
    public static final CreateAdvancement STEP_22 = create("step_22", b -> b.icon(AllItems.COGWHEEL).title("Step 22"));
    public static final CreateAdvancement STEP_23 = create("step_23", b -> b.icon(AllItems.COGWHEEL).title("Step 23"));
    public static final CreateAdvancement STEP_24 = create("step_24", b -> b.icon(AllItems.COGWHEEL).title("Step 24"));
    public static final CreateAdvancement STEP_25 = create("step_25", b -> b.icon(AllItems.COGWHEEL).title("Step 25"));
    public static final CreateAdvancement STEP_26 = create("step_26", b -> b.icon(AllItems.COGWHEEL).title("Step 26"));
    public static final CreateAdvancement STEP_27 = create("step_27", b -> b.icon(AllItems.COGWHEEL).title("Step 27"));
    public static final CreateAdvancement STEP_28 = create("step_28", b -> b.icon(AllItems.COGWHEEL).title("Step 28"));
    public static final CreateAdvancement STEP_29 = create("step_29", b -> b.icon(AllItems.COGWHEEL).title("Step 29"));
    public static final CreateAdvancement STEP_30 = create("step_30", b -> b.icon(AllItems.COGWHEEL).title("Step 30"));
    public static final CreateAdvancement STEP_31 = create("step_31", b -> b.icon(AllItems.COGWHEEL).title("Step 31"));
    public static final CreateAdvancement STEP_32 = create("step_32", b -> b.icon(AllItems.COGWHEEL).title("Step 32"));
    public static final CreateAdvancement STEP_33 = create("step_33", b -> b.icon(AllItems.COGWHEEL).title("Step 33"));
    public static final CreateAdvancement STEP_34 = create("step_34", b -> b.icon(AllItems.COGWHEEL).title("Step 34"));
    public static final CreateAdvancement STEP_35 = create("step_35", b -> b.icon(AllItems.COGWHEEL).title("Step 35"));
    public static final CreateAdvancement STEP_36 = create("step_36", b -> b.icon(AllItems.COGWHEEL).title("Step 36"));
    public static final CreateAdvancement STEP_37 = create("step_37", b -> b.icon(AllItems.COGWHEEL).title("Step 37"));
    public static final CreateAdvancement STEP_38 = create("step_38", b -> b.icon(AllItems.COGWHEEL).title("Step 38"));
    public static final CreateAdvancement STEP_39 = create("step_39", b -> b.icon(AllItems.COGWHEEL).title("Step 39"));
    public static final CreateAdvancement STEP_40 = create("step_40", b -> b.icon(AllItems.COGWHEEL).title("Step 40"));
    public static final CreateAdvancement STEP_41 = create("step_41", b -> b.icon(AllItems.COGWHEEL).title("Step 41"));
    public static final CreateAdvancement STEP_42 = create("step_42", b -> b.icon(AllItems.COGWHEEL).title("Step 42"));
    public static final CreateAdvancement STEP_43 = create("step_43", b -> b.icon(AllItems.COGWHEEL).title("Step 43"));
    public static final CreateAdvancement STEP_44 = create("step_44", b -> b.icon(AllItems.COGWHEEL).title("Step 44"));
    public static final CreateAdvancement STEP_45 = create("step_45", b -> b.icon(AllItems.COGWHEEL).title("Step 45"));
    public static final CreateAdvancement STEP_46 = create("step_46", b -> b.icon(AllItems.COGWHEEL).title("Step 46"));
    public static final CreateAdvancement STEP_47 = create("step_47", b -> b.icon(AllItems.COGWHEEL).title("Step 47"));
    public static final CreateAdvancement STEP_48 = create("step_48", b -> b.icon(AllItems.COGWHEEL).title("Step 48"));
    public static final CreateAdvancement STEP_49 = create("step_49", b -> b.icon(AllItems.COGWHEEL).title("Step 49"));
    public static final CreateAdvancement STEP_50 = create("step_50", b -> b.icon(AllItems.COGWHEEL).title("Step 50"));
    public static final CreateAdvancement STEP_51 = create("step_51", b -> b.icon(AllItems.COGWHEEL).title("Step 51"));
    public static final CreateAdvancement STEP_52 = create("step_52", b -> b.icon(AllItems.COGWHEEL).title("Step 52"));
    public static final CreateAdvancement STEP_53 = create("step_53", b -> b.icon(AllItems.COGWHEEL).title("Step 53"));
    public static final CreateAdvancement CHOCOLATE_BUCKET = create("chocolate_bucket", b -> b.icon(AllFluids.CHOCOLATE.getBucket()).title("Chocolate bucket"));

    private AllAdvancements() {
    }

    private static CreateAdvancement create(String id, UnaryOperator<CreateAdvancement.Builder> builder) {
        CreateAdvancement advancement = builder.apply(new CreateAdvancement.Builder(id)).build();
        ENTRIES.add(advancement);
        return advancement;
    }

    /** Builds the advancements (class initialisation) and reports them. */
    public static void register() {
        Create.LOGGER.info("Built {} Create advancements; {} shows {}", ENTRIES.size(), CHOCOLATE_BUCKET.id(),
                BuiltInRegistries.ITEM.getKey(CHOCOLATE_BUCKET.icon().get().asItem()));
    }
}
