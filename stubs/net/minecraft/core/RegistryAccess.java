// Stand-in for Minecraft's RegistryAccess (not the real class): a type only.
package net.minecraft.core;

public interface RegistryAccess {
}
