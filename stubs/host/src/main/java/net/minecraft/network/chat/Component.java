// Stand-in for Minecraft's chat Component: plain text that commands send to their source.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    static Component literal(String text) {
        return () -> text;
    }
}
