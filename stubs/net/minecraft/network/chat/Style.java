// Stand-in for Minecraft's Style (not the real class): an immutable value.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class), null, null);

    private final TextColor color;
    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Set<ChatFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** withColor */
    public Style m_131140_(ChatFormatting formatting) {
        // Here a null or non-colour format leaves the style as it is; Minecraft's withColor clears
        // the colour in both cases.
        return formatting == null || !formatting.isColor() ? this : m_131148_(TextColor.m_131266_(formatting.getColor()));
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) {
        return new Style(color, formats, event, hoverEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent event) {
        return new Style(color, formats, clickEvent, event);
    }

    /** withColor */
    public Style m_131148_(TextColor textColor) {
        return new Style(textColor, formats, clickEvent, hoverEvent);
    }

    /** applyFormat: a colour replaces the colour and clears the formats, as in the client. */
    public Style m_131157_(ChatFormatting formatting) {
        if (formatting == ChatFormatting.RESET) return f_131099_;
        // Minecraft's applyFormat keeps the other formats when it sets a colour; only its
        // applyLegacyFormat clears them.
        if (formatting.isColor()) return new Style(TextColor.m_131266_(formatting.getColor()), EnumSet.noneOf(ChatFormatting.class), clickEvent, hoverEvent);
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        next.add(formatting);
        return new Style(color, next, clickEvent, hoverEvent);
    }

    /** withUnderlined */
    public Style m_131162_(Boolean underlined) {
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        if (Boolean.TRUE.equals(underlined)) next.add(ChatFormatting.UNDERLINE); else next.remove(ChatFormatting.UNDERLINE);
        return new Style(color, next, clickEvent, hoverEvent);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
