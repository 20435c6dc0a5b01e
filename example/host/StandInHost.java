/*
 * Boots the mod inside a small scripted game, then drives it from text lines, one per call of run.
 * boot scans the classes beside the mod descriptor, builds the @Mod classes and runs common setup.
 * It then registers event subscribers, builds a server world with players, scores, storage and a
 * named block entity, and sets up this client's level and player. Finally it posts the command and
 * server-start events and registers the JourneyMap plugins. The static server field doubles as the
 * boot-once flag that boot and the test harness check.
 */
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import journeymap.client.api.ClientAPI;
import journeymap.client.api.ClientPlugin;
import journeymap.client.api.IClientPlugin;
import journeymap.client.api.display.Context;
import journeymap.client.api.event.DisplayUpdateEvent;
import journeymap.client.api.event.FullscreenMapEvent;
import journeymap.client.api.event.RegistryEvent;
import journeymap.client.api.option.Option;
import journeymap.client.api.util.UIState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The start: a plain stand-in for the host. It loads the mod as Forge and JourneyMap do, in one
 * game that is this machine's client (player Dev) and the server it hosts, then plays the host's
 * side from input lines (see README).
 */
public final class StandInHost {
    /**
     * Dimension keys in the default namespace; the same keys name the server's levels and the
     * client's level, so teleport can compare and look them up.
     */
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(ResourceLocation.withDefaultNamespace("the_nether"));

    /**
     * Stays null until boot has built the world, which is how boot and the test harness tell
     * whether the game exists.
     */
    public static MinecraftServer server;
    public static ClientAPI journeyMap;

    private StandInHost() {
    }

    public static void main(String[] args) throws Exception {
        // An auto-flushing UTF-8 stream makes every printed line appear at once and lets
        // characters such as § in rendered text survive.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                run(line);
            } catch (RuntimeException e) {
                // Only runtime failures of one line, such as a NumberFormatException from "tp a b
                // c", are reported and skipped; InterruptedException still ends main.
                System.out.println("[host] cannot run '" + line + "': " + e);
            }
        }
    }

    /** Loads the mod and the world, once per JVM, in the host's order. */
    public static synchronized void boot() throws Exception {
        // With synchronized, this check makes a second or concurrent call return without building
        // a second world.
        if (server != null) {
            return;
        }
        List<Class<?>> classes = modClasses();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> type : classes) {
            // Each @Mod class is built with its public no-argument constructor before any event is
            // posted, so its constructor can add listeners to the mod bus.
            if (type.isAnnotationPresent(Mod.class)) {
                type.getConstructor().newInstance();
            }
        }
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        // Work queued by setup listeners runs only after every listener has seen the event; the
        // tests expect the packet-registration line after the mod's "loaded" line.
        setup.runQueuedWork();
        // Static subscribers go on the bus their annotation names, after common setup, and so
        // receive the command, chat, tick and render events posted later.
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }

        server = new MinecraftServer();
        // Published before any server event is posted, so listeners that ask for the current
        // server find this one.
        ServerLifecycleHooks.setCurrentServer(server);
        // The sizes 1000 and 500 match the "border 1000 500" line the overlay tests use to restore
        // the default.
        ServerLevel overworld = server.addLevel(OVERWORLD, new WorldBorder(0, 0, 1000, 500));
        ServerLevel nether = server.addLevel(NETHER, new WorldBorder(0, 0, 59999968, 59999968));
        Team blue = new Team("blue");
        // Dev, Alex and Nora share team blue, Steve has none, and only Nora is in the nether;
        // billboard placeholder tests read these names and positions.
        server.m_6846_().add(new ServerPlayer("Dev", blue, overworld, 0, 64, 0, 4));
        server.m_6846_().add(new ServerPlayer("Alex", blue, overworld, 40, 64, 40, 0));
        server.m_6846_().add(new ServerPlayer("Steve", null, overworld, -30, 64, 10, 0));
        server.m_6846_().add(new ServerPlayer("Nora", blue, nether, 10, 70, -20, 0));
        overworld.entities.add(new Entity("Pig", null, overworld, 5, 64, 5));
        Scoreboard scoreboard = server.m_129896_();
        Objective kills = scoreboard.addObjective("kills");
        // Only Dev and Alex get a kills score, 3 and 5, so Steve's own ${score:kills} reads "-" in
        // the billboard tests.
        scoreboard.m_83471_("Dev", kills).set(3);
        scoreboard.m_83471_("Alex", kills).set(5);
        // Read back by ${nbt:storage jmv:test greeting} and, on the next line, ${nbt:block 1 64 1
        // CustomName}, giving "hello" and "Loot".
        server.m_129897_().set(ResourceLocation.m_135820_("jmv:test"), new CompoundTag().put("greeting", new StringTag("hello")));
        overworld.setBlockEntity(new BlockPos(1, 64, 1), new BlockEntity(new CompoundTag().put("CustomName", new StringTag("Loot"))));

        Minecraft minecraft = new Minecraft();
        // The client starts in the overworld, its level built from the overworld's m_6857_ value;
        // teleport replaces this level only on a dimension change.
        minecraft.f_91073_ = new ClientLevel(OVERWORLD, overworld.m_6857_());
        // A separate client-side Dev at the server Dev's spot; dev() finds the server copy through
        // this entity's m_20148_, and teleport moves both.
        minecraft.f_91074_ = new Entity("Dev", blue, minecraft.f_91073_, 0, 64, 0);

        // Commands are registered before the starting event, so a starting-time fallback finds
        // both roots already present.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_(), Commands.CommandSelection.INTEGRATED));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // Client commands go to a fresh dispatcher of their own, unrelated to the server's.
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(new CommandDispatcher<>()));

        journeyMap = new ClientAPI();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(ClientPlugin.class)) {
                journeyMap.register((IClientPlugin) type.getConstructor().newInstance());
            }
        }
        // Plugins declare their options here, which is why the boot log lists every option with
        // its default.
        journeyMap.post(new RegistryEvent(RegistryEvent.RegistryType.OPTIONS));
    }

    /** Every class beside the mod's descriptor, found as the loader scans a mod file. */
    private static List<Class<?>> modClasses() throws Exception {
        URL descriptor = StandInHost.class.getClassLoader().getResource("META-INF/mods.toml");
        // The descriptor's grandparent is the class-path root holding META-INF, so every class
        // file under it is scanned, not only the mod's package.
        Path root = Path.of(descriptor.toURI()).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Sorting fixes the order in which @Mod classes are built and subscribers registered
            // from run to run.
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                // Example: com/weldalin/jmvworldborder/Game.class under the root becomes
                // com.weldalin.jmvworldborder.Game.class, and the next line drops ".class".
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                // Passing false loads each class without running its static initializers, so
                // scanning alone runs no mod code.
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false,
                        StandInHost.class.getClassLoader()));
            }
        }
        return classes;
    }

    private static ServerPlayer dev() {
        // Finds the server player whose m_20148_ matches the client player's, so commands and chat
        // run as the server's Dev.
        return server.m_6846_().m_11259_(Minecraft.m_91087_().f_91074_.m_20148_());
    }

    /** Runs one input line; blank lines and lines starting with # are skipped. */
    public static void run(String line) throws InterruptedException {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        if (text.startsWith("/")) {
            // Client chat listeners see a slash line first; only if none cancels it does the
            // server run it as Dev, slash still on.
            if (!MinecraftForge.EVENT_BUS.post(new ClientChatEvent(text))) {
                server.m_129892_().performPrefixedCommand(dev().m_20203_(), text);
            }
            return;
        }
        // words[0] picks the action, and cases index words directly, so a missing argument throws
        // and main reports the line.
        String[] words = text.split("\\s+");
        Minecraft minecraft = Minecraft.m_91087_();
        switch (words[0]) {
            case "chat" -> {
                String message = text.substring(words[0].length()).trim();
                // The server chat event is posted only when the client one was not canceled, and
                // "<Dev> " plus the message reaches chat only when neither was.
                if (!MinecraftForge.EVENT_BUS.post(new ClientChatEvent(message))
                        && !MinecraftForge.EVENT_BUS.post(new ServerChatEvent(dev(), message))) {
                    minecraft.f_91065_.m_93076_().m_93785_(Component.m_237113_("<Dev> " + message));
                }
            }
            case "tp" -> teleport(words);
            // One number sets both sizes: "border 300" calls setSize(300, 300), while "border 300
            // 100" passes 300 and 100.
            case "border" -> server.getLevel(OVERWORLD).m_6857_().setSize(Double.parseDouble(words[1]),
                    Double.parseDouble(words[words.length > 2 ? 2 : 1]));
            case "option" -> {
                // Splitting into at most three parts keeps the value whole, so "option name a b"
                // passes "a b"; false means no option had that name.
                if (!Option.set(words[1], text.split("\\s+", 3)[2])) {
                    System.out.println("[host] no option " + words[1]);
                }
            }
            case "map" -> showMap(words.length > 1 && words[1].equals("fullscreen"));
            case "click" -> {
                // Modifiers come from the last word only, so "click 0 64 0 ctrl" holds Ctrl, and
                // one line cannot hold both.
                Screen.setKeysHeld(text.endsWith(" ctrl"), text.endsWith(" shift"));
                try {
                    BlockPos at = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    for (FullscreenMapEvent.Stage stage : FullscreenMapEvent.Stage.values()) {
                        journeyMap.post(new FullscreenMapEvent.ClickEvent(stage, at, minecraft.f_91073_.m_46472_(), 2));
                    }
                } finally {
                    // Releasing in finally keeps a bad coordinate from leaving Ctrl or Shift held
                    // for later lines.
                    Screen.setKeysHeld(false, false);
                }
            }
            case "tick" -> {
                // Without a count one tick runs; "tick 20" runs twenty, each posting client then
                // server for every phase.
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
                        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(phase));
                    }
                    // 50 ms is one game tick, so "tick 20" also lets about a second of wall time
                    // pass.
                    Thread.sleep(50);
                }
            }
            // Seconds may have a fraction: "wait 1.1" sleeps 1100 ms.
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            case "render" -> {
                for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                    MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack()));
                }
            }
            default -> System.out.println("[host] unknown line: " + text);
        }
    }

    /** tp x y z [yaw pitch] [dimension]: moves Dev on the server and on this client. */
    private static void teleport(String[] words) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity player = minecraft.f_91074_;
        // An odd word count means the last word is a dimension: "tp 0 64 0" (4 words) stays put,
        // while "tp 0 64 0 minecraft:the_nether" (5) and "tp 0 64 0 180 0 minecraft:overworld" (7)
        // switch.
        ResourceKey<Level> dimension = words.length % 2 == 1
                ? ResourceKey.create(ResourceLocation.m_135820_(words[words.length - 1]))
                : minecraft.f_91073_.m_46472_();
        double x = Double.parseDouble(words[1]);
        double y = Double.parseDouble(words[2]);
        double z = Double.parseDouble(words[3]);
        // Angles are read only with six or more words; "tp 0 64 0 180 0" turns to yaw 180, shorter
        // lines keep the client player's angles.
        float yaw = words.length >= 6 ? Float.parseFloat(words[4]) : player.getYaw();
        float pitch = words.length >= 6 ? Float.parseFloat(words[5]) : player.getPitch();
        ServerLevel level = server.getLevel(dimension);
        dev().moveTo(level, x, y, z, yaw, pitch);
        // A same-dimension teleport keeps the existing client level object.
        if (!minecraft.f_91073_.m_46472_().equals(dimension)) {
            minecraft.f_91073_ = new ClientLevel(dimension, level.m_6857_());
        }
        player.moveTo(minecraft.f_91073_, x, y, z, yaw, pitch);
    }

    /** Shows the minimap (128 blocks around Dev) or the fullscreen map (512); the other is inactive. */
    private static void showMap(boolean fullscreen) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity player = minecraft.f_91074_;
        // Example: with both coordinates at 0, the fullscreen bounds run from -512 to 512, the
        // minimap's from -128 to 128.
        int radius = fullscreen ? 512 : 128;
        AABB bounds = new AABB(player.m_20185_() - radius, player.m_20189_() - radius,
                player.m_20185_() + radius, player.m_20189_() + radius);
        ResourceKey<Level> dimension = minecraft.f_91073_.m_46472_();
        // Both maps get the same dimension and bounds, the shown one active, the other inactive;
        // only the shown one gets a display update event.
        UIState shown = new UIState(fullscreen ? Context.UI.Fullscreen : Context.UI.Minimap, true, dimension, bounds);
        journeyMap.setUIState(shown);
        journeyMap.setUIState(new UIState(fullscreen ? Context.UI.Minimap : Context.UI.Fullscreen, false, dimension, bounds));
        journeyMap.post(new DisplayUpdateEvent(shown));
    }
}
