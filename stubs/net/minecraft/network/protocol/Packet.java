// Stand-in for Minecraft's Packet (not the real class): a type only.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
