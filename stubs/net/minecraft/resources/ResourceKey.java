// Stand-in for Minecraft's ResourceKey (not the real class): a named key.
package net.minecraft.resources;

public record ResourceKey<T>(String location) {
}
