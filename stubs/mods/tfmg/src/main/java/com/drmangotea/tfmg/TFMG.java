// Stand-in for TFMG's mod class: nothing to register in this stand-in beyond saying it loaded.
package com.drmangotea.tfmg;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tfmg")
public final class TFMG {
    public static final Logger LOGGER = LoggerFactory.getLogger("TFMG");

    public TFMG() {
        LOGGER.info("The Factory Must Grow loaded");
    }
}
