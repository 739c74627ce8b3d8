// Stand-in for Create's custom item renderer extension: the client extension naming which renderer draws an item.
package com.simibubi.create.foundation.item.render;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public record CustomRenderedItemExtension(ResourceLocation item) implements IClientItemExtensions {
}
