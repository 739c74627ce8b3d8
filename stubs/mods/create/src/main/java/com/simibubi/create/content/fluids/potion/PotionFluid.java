// Stand-in for Create's PotionFluid: the one fluid all potions share; JEI tells potions apart by subtype.
package com.simibubi.create.content.fluids.potion;

import com.simibubi.create.AllFluids;

import net.neoforged.neoforge.fluids.BaseFlowingFluid;

public class PotionFluid extends BaseFlowingFluid.Flowing {
    public PotionFluid() {
        super(new BaseFlowingFluid.Properties(PotionFluid::self, PotionFluid::self));
    }

    private static PotionFluid self() {
        return AllFluids.POTION;
    }

    @Override
    public String toString() {
        return "create:potion";
    }
}
