// Stand-in dedicated server (not Minecraft): the host's part and no more. It loads the mod as Forge
// does and reads console lines:
//   join <name> | leave <name> | op <name>      players (offline-mode UUID from the name)
//   as <name> <text>                            that player types the text: chat, or a /command
//   /<command>                                  a console command
//   status                                      the server-list status a client sees
//   objective <name>                            shows a scoreboard objective in the player-list slot
//   chapter <hex id> <file name> <visible|hidden> [raw title]   an FTB Quests chapter (stand-in)
//   quest <chapter id> <hex id> [optional|repeatable]           an FTB Quests quest (stand-in)
//   complete <name> <quest id>                                  that player completes the quest
//   level <name> <level>                                        a Mine and Slash level (stand-in)
//   stop, or the end of input                   ServerStoppingEvent, then it exits
// Usage: Main <game folder> <port> <max players> <mod class> [loaded mod ids...]
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.robertx22.mine_and_slash.uncommon.datasaving.Load;

import dev.ftb.mods.ftbquests.api.FTBQuestsAPI;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: Main <game folder> <port> <max players> <mod class> [loaded mod ids...]");
            System.exit(2);
        }
        FMLPaths.loadAbsolutePaths(Path.of(args[0]));
        ModList.get().setLoaded(Arrays.asList(args).subList(4, args.length));
        Class.forName(args[3]).getConstructor().newInstance();
        MinecraftServer server = new MinecraftServer(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        Thread thread = new Thread(server::run, "Server thread");
        thread.start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.strip().equals("stop")) {
            String command = line;
            if (!command.isBlank()) server.execute(() -> handle(server, command));
        }
        server.halt();
        thread.join();
        System.exit(0);
    }

    private static void handle(MinecraftServer server, String line) {
        if (line.startsWith("/")) {
            server.m_129892_().m_230957_(server.m_129893_(), line);
            return;
        }
        String[] words = line.strip().split(" ", 3);
        String verb = words[0];
        String name = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        ServerPlayer player = name.isEmpty() ? null : server.m_6846_().m_11259_(offlineId(name));
        switch (verb) {
            case "join" -> {
                if (player != null) return;
                ServerPlayer joined = new ServerPlayer(server, new GameProfile(offlineId(name), name));
                server.m_6846_().add(joined);
                MinecraftServer.print("server", name + " logged in");
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
            }
            case "leave" -> {
                if (player == null) return;
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.m_6846_().remove(player);
                MinecraftServer.print("server", name + " logged out");
            }
            case "op" -> server.m_6846_().op(offlineId(name));
            case "as" -> {
                if (player == null) {
                    MinecraftServer.print("server", name + " is not online");
                } else if (rest.startsWith("/")) {
                    boolean op = server.m_6846_().m_11303_(player.m_36316_());
                    server.m_129892_().m_230957_(new CommandSourceStack(server, player, name, op ? 4 : 0), rest);
                } else if (!MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, rest))) {
                    server.m_6846_().m_240416_(Component.m_237113_("<" + name + "> " + rest), false);
                }
            }
            case "status" -> {
                ServerStatus status = server.m_129928_();
                Optional<ServerStatus.Players> players = status.f_134901_();
                StringBuilder out = new StringBuilder(players.map(p -> p.f_271178_() + "/" + p.f_271503_()).orElse("?"));
                players.ifPresent(p -> p.sample().forEach(profile -> out.append(" | ").append(profile.getName())));
                MinecraftServer.print("status", out.toString());
            }
            case "objective" -> server.m_129896_().m_7136_(0, server.m_129896_().addObjective(name));
            case "chapter" -> {
                String[] parts = rest.split(" ", 3);
                questFile().addChapter(new Chapter(Long.parseUnsignedLong(name, 16), parts[0],
                        parts.length > 2 ? parts[2] : "", parts.length > 1 && parts[1].equals("hidden")));
            }
            case "quest" -> {
                Chapter chapter = (Chapter) questFile().get(Long.parseUnsignedLong(name, 16));
                String[] parts = rest.split(" ");
                chapter.getQuests().add(new Quest(Long.parseUnsignedLong(parts[0], 16), chapter,
                        rest.contains("optional"), rest.contains("repeatable"), false));
            }
            case "complete" -> questFile().getOrCreateTeamData(player).complete(Long.parseUnsignedLong(rest.strip(), 16));
            case "level" -> Load.Unit(player).setLevel(Integer.parseInt(rest.strip()));
            default -> MinecraftServer.print("server", "Unknown console line: " + line);
        }
    }

    private static QuestFile questFile() {
        return FTBQuestsAPI.api().getQuestFile(false);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
