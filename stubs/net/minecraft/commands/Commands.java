// Stand-in for Minecraft's Commands (not the real class): owns the dispatcher. The vanilla
// "say <message>" is the one host command of the stand-in.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register(m_82127_("say").requires(source -> source.m_6761_(2))
                .then(m_82129_("message", StringArgumentType.greedyString()).executes(context -> {
                    CommandSourceStack source = context.getSource();
                    // Here this broadcasts one plain system message; Minecraft's say sends a chat
                    // message bound to the say-command chat type.
                    String text = "[" + source.getTextName() + "] " + StringArgumentType.getString(context, "message");
                    source.m_81377_().m_6846_().m_240416_(Component.m_237113_(text), false);
                    return 1;
                })));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** performPrefixedCommand: a leading "/" is dropped; a syntax error goes to the source. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException exception) {
            // Minecraft sends the raw message, then the input snippet as a second line.
            source.m_81352_(Component.m_237113_(exception.getMessage()));
        } catch (RuntimeException exception) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }
}
