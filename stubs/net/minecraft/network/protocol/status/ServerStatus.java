// Stand-in for Minecraft's ServerStatus (not the real class): what a client's server list shows.
// The players' sample is the hover text.
package net.minecraft.network.protocol.status;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/** description, players, version, favicon, enforcesSecureChat, forgeData */
public record ServerStatus(Component f_134900_, Optional<Players> f_134901_, Optional<Version> f_134902_,
        Optional<Favicon> f_134903_, boolean f_242955_, Optional<Object> forgeData) {

    /** max, online, sample */
    public record Players(int f_271503_, int f_271178_, List<GameProfile> sample) {
    }

    public record Version(String name, int protocol) {
    }

    public record Favicon(byte[] iconBytes) {
    }
}
