// Stand-in for Brigadier (not the real library): an argument takes the text left on the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String rest) throws CommandSyntaxException;
}
