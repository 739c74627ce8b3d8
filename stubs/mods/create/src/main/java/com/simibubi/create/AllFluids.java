// Stand-in for Create's fluid class: the chocolate fluid (its bucket is a Create item) and the potion fluid.
package com.simibubi.create;

import com.simibubi.create.content.fluids.potion.PotionFluid;

import net.neoforged.neoforge.fluids.BaseFlowingFluid;

public final class AllFluids {
    public static final BaseFlowingFluid.Flowing CHOCOLATE = new BaseFlowingFluid.Flowing(
            new BaseFlowingFluid.Properties(() -> AllFluids.CHOCOLATE, () -> AllFluids.CHOCOLATE).bucket(AllItems.CHOCOLATE_BUCKET));
    public static final PotionFluid POTION = new PotionFluid();

    private AllFluids() {
    }
}
