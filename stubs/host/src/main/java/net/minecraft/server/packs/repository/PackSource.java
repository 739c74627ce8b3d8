// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: where a pack comes from (built in, the
// world's datapacks folder, ...) and whether new packs of that source are enabled automatically.
package net.minecraft.server.packs.repository;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

public interface PackSource {
    PackSource DEFAULT = create(UnaryOperator.identity(), true);
    PackSource BUILT_IN = create(name -> Component.literal(name.getString() + " (built-in)"), true);
    PackSource WORLD = create(name -> Component.literal(name.getString() + " (world)"), true);
    PackSource SERVER = create(name -> Component.literal(name.getString() + " (server)"), true);

    Component decorate(Component name);

    boolean shouldAddAutomatically();

    static PackSource create(UnaryOperator<Component> decorator, boolean addAutomatically) {
        return new PackSource() {
            @Override
            public Component decorate(Component name) {
                return decorator.apply(name);
            }

            @Override
            public boolean shouldAddAutomatically() {
                return addAutomatically;
            }
        };
    }
}
