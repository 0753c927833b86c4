// Stand-in for Minecraft's MutableComponent (not the real class): text, style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text) {
        this.text = text;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting formatting) {
        style = style.m_131157_(formatting);
        return this;
    }

    /** withStyle */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** setStyle */
    public MutableComponent m_130948_(Style next) {
        style = next;
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    /**
     * This stub gives the raw text as a String, while Minecraft's getContents gives a
     * ComponentContents object.
     */
    @Override
    public String getContents() {
        return text;
    }
}
