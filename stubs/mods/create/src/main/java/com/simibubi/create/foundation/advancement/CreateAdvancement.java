// Stand-in for Create's CreateAdvancement: one advancement with its id, title and icon item.
package com.simibubi.create.foundation.advancement;

import java.util.function.Supplier;

import net.minecraft.world.level.ItemLike;

public record CreateAdvancement(String id, String title, Supplier<? extends ItemLike> icon) {
    public static final class Builder {
        private final String id;
        private String title = "";
        private Supplier<? extends ItemLike> icon;

        Builder(String id) {
            this.id = id;
        }

        /** An icon read when needed (a registry entry that is bound later). */
        public Builder icon(Supplier<? extends ItemLike> icon) {
            this.icon = icon;
            return this;
        }

        /** An icon taken now. */
        public Builder icon(ItemLike icon) {
            this.icon = () -> icon;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        CreateAdvancement build() {
            if (icon == null) {
                throw new IllegalStateException("Advancement " + id + " has no icon");
            }
            return new CreateAdvancement("create:" + id, title, icon);
        }
    }
}
