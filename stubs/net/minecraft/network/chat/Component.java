// Stand-in for Minecraft's Component (not the real class).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text == null ? "" : text);
    }

    /** translatable: the stand-in has no language files, so the key is shown. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key == null ? "" : key);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The text of this component alone, without its siblings. */
    String getContents();

    /** The plain text of the component and all its siblings. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }
}
