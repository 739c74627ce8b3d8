// Stand-in for NeoForge's FakePlayerFactory: one cached fake player per level and profile; getMinecraft gives
// the shared "[Minecraft]" fake player of a level.
package net.neoforged.neoforge.common.util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(
            UUID.nameUUIDFromBytes("FakePlayer:[Minecraft]".getBytes(StandardCharsets.UTF_8)), "[Minecraft]");
    private static final Map<Key, FakePlayer> FAKE_PLAYERS = new HashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile username) {
        return FAKE_PLAYERS.computeIfAbsent(new Key(level, username), key -> new FakePlayer(level, username));
    }

    /** Forgets the fake players of a level that is going away. */
    public static synchronized void unloadLevel(ServerLevel level) {
        FAKE_PLAYERS.keySet().removeIf(key -> key.level() == level);
    }

    private record Key(ServerLevel level, GameProfile profile) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.level == level && key.profile.equals(profile);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(level) * 31 + profile.hashCode();
        }
    }
}
