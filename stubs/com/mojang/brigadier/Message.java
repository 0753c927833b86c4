// Stand-in for Brigadier (not the real library): only what the mod and the stand-in server call.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
