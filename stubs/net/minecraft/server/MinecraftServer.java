// Stand-in for Minecraft's MinecraftServer (not the real class): the stand-in dedicated server itself.
// A server thread ticks 20 times a second, posting ServerTickEvent START and END, and runs what
// execute queues. Main starts it and feeds it console lines.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    /**
     * Holds no registries here, unlike the real server's registry access, which carries the game's
     * registries.
     */
    private static final RegistryAccess REGISTRIES = new RegistryAccess() {
    };

    private final int port;
    private final int maxPlayers;
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimes = new long[100];
    private volatile boolean running = true;
    private volatile Thread serverThread;
    private Commands commands;
    private int ticks;
    /** status */
    private ServerStatus f_129757_;

    public MinecraftServer(int port, int maxPlayers) {
        this.port = port;
        this.maxPlayers = maxPlayers;
    }

    /** Runs on the server thread until halt(): start events, ticks, then the stopping event. */
    public void run() {
        serverThread = Thread.currentThread();
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        f_129757_ = buildStatus();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        print("server", "Done! Listening on port " + port);
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            // As the real server does, the status is built anew every 5 seconds.
            if (++ticks % 100 == 0) f_129757_ = buildStatus();
            runTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            tickTimes[ticks % tickTimes.length] = System.nanoTime() - start;
            // The target moves on 50 ms per tick however long a tick took, so after a slow stretch
            // ticks run back to back with no sleep until caught up; the real server instead warns
            // and skips the lost time once it falls more than two seconds behind.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
        }
        runTasks();
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        print("server", "Stopped");
    }

    public void halt() {
        running = false;
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    private ServerStatus buildStatus() {
        List<GameProfile> sample = new ArrayList<>();
        // The sample is the first 12 players in list order, where the real server picks up to 12
        // at random; the MOTD below is also fixed here rather than read from the server
        // properties.
        for (ServerPlayer player : playerList.m_11314_()) if (sample.size() < 12) sample.add(player.m_36316_());
        return new ServerStatus(Component.m_237113_("A Minecraft Server"),
                Optional.of(new ServerStatus.Players(maxPlayers, m_7416_(), sample)),
                Optional.of(new ServerStatus.Version("1.20.1", 763)), Optional.empty(), false, Optional.empty());
    }

    /** Prints what reaches one player (or the console) as one line. */
    public static synchronized void print(String who, String line) {
        System.out.println("[" + who + "] " + line);
    }

    /** The plain text of a component, with the target of each link after it. */
    public static String readable(Component component) {
        StringBuilder out = new StringBuilder(component.getString());
        appendLinks(component, out);
        return out.toString();
    }

    private static void appendLinks(Component component, StringBuilder out) {
        ClickEvent click = component.getStyle().getClickEvent();
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL) out.append(" <link ").append(click.value()).append('>');
        for (Component sibling : component.getSiblings()) appendLinks(sibling, out);
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getPlayerCount */
    public int m_7416_() {
        return playerList.m_11314_().size();
    }

    /** getMaxPlayers */
    public int m_7418_() {
        return maxPlayers;
    }

    /** getPort */
    public int m_7010_() {
        return port;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the console */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, null, "Server", 4);
    }

    /** getScoreboard */
    public Scoreboard m_129896_() {
        return scoreboard;
    }

    /** getAverageTickTime, in milliseconds per tick */
    public float m_129903_() {
        long sum = 0;
        for (long time : tickTimes) sum += time;
        return sum / (float) tickTimes.length / 1_000_000.0F;
    }

    /** getStatus */
    public ServerStatus m_129928_() {
        return f_129757_;
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** registryAccess */
    public RegistryAccess m_206579_() {
        return REGISTRIES;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }
}
