// Stand-in for Minecraft's FriendlyByteBuf (not the real class): writes to the netty buffer it wraps,
// and reads the same layout back for the stand-in packets. A component goes as its plain text.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {
    }

    /** writeEnumSet: a fixed bit set, one bit per constant. */
    public <E extends Enum<E>> void m_245616_(EnumSet<E> set, Class<E> type) {
        E[] constants = type.getEnumConstants();
        BitSet bits = new BitSet(constants.length);
        for (E value : set) bits.set(value.ordinal());
        byte[] raw = bits.toByteArray();
        for (int i = 0; i < (constants.length + 7) / 8; i++) source.writeByte(i < raw.length ? raw[i] : 0);
    }

    public <E extends Enum<E>> EnumSet<E> readEnumSet(Class<E> type) {
        E[] constants = type.getEnumConstants();
        byte[] raw = new byte[(constants.length + 7) / 8];
        source.readBytes(raw);
        BitSet bits = BitSet.valueOf(raw);
        EnumSet<E> set = EnumSet.noneOf(type);
        for (int i = 0; i < constants.length; i++) if (bits.get(i)) set.add(constants[i]);
        return set;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte next;
        // There is no length limit here; Minecraft throws once a VarInt passes five bytes.
        do {
            next = source.readByte();
            value |= (next & 127) << shift;
            shift += 7;
        } while ((next & 128) != 0);
        return value;
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    /** writeNullable: a boolean, then the value when present. */
    public <T> void m_236821_(T value, Writer<T> writer) {
        source.writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    public <T> T readNullable(Function<FriendlyByteBuf, T> reader) {
        return source.readBoolean() ? reader.apply(this) : null;
    }

    /** writeComponent */
    public FriendlyByteBuf m_130083_(Component component) {
        // Minecraft writes the component as JSON and keeps its style; here colours, formats and
        // events are lost.
        return m_130070_(component.getString());
    }

    public Component readComponent() {
        return Component.m_237113_(readUtf());
    }

    /** writeUtf with a maximum length */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // Minecraft throws EncoderException here and also rejects more than three UTF-8 bytes per
        // allowed character; this stub has only the character check.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + ", max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, 32767);
    }

    public String readUtf() {
        // The length is not checked here; Minecraft's readUtf rejects strings over 32767
        // characters.
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf readerIndex(int index) {
        source.readerIndex(index);
        return this;
    }
}
