// Stand-in for NeoForge's FakePlayer: a server player that mods use to act in a level without a person;
// it never ticks, cannot be hurt and ignores messages. It is not added to the level's entities.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
    }

    @Override
    public void tick() {
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public void sendSystemMessage(Component message) {
    }
}
