// Stand-in for Minecraft's ChatType (not the real class): only the say-command decoration.
package net.minecraft.network.chat;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

public final class ChatType {
    /** SAY_COMMAND: decorated "[%s] %s", the bound name and then the content. */
    public static final ResourceKey<ChatType> f_237006_ = new ResourceKey<>("minecraft:say_command");

    private ChatType() {
    }

    /** bind */
    public static Bound m_240968_(ResourceKey<ChatType> type, RegistryAccess registries, Component name) {
        return new Bound(type, name);
    }

    public record Bound(ResourceKey<ChatType> type, Component name) {
        public Component decorate(Component content) {
            return Component.m_237113_("[").m_7220_(name).m_7220_(Component.m_237113_("] ")).m_7220_(content);
        }
    }
}
