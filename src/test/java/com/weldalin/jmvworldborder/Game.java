package com.weldalin.jmvworldborder;

import host.StandInHost;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Boots the stand-in host once per JVM, through the start's own code, and plays input lines,
 * returning what the game printed.
 */
final class Game {
    private static String bootLog;

    private Game() {
    }

    interface Action {
        void run() throws Exception;
    }

    static String play(String... lines) {
        return capture(() -> {
            for (String line : lines) {
                StandInHost.run(line);
            }
        });
    }

    /** Runs the action in the booted game and returns what was printed meanwhile. */
    static synchronized String capture(Action action) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            if (StandInHost.server == null) {
                StandInHost.boot();
                bootLog = out.toString(StandardCharsets.UTF_8);
                out.reset();
            }
            action.run();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String bootLog() {
        play();
        return bootLog;
    }

    static ServerPlayer player(String name) {
        play();
        return StandInHost.server.m_6846_().m_11314_().stream()
                .filter(p -> p.m_6302_().equals(name)).findFirst().orElseThrow();
    }

    /** The packets kept on another player's connection since the last call, and clears them. */
    static List<Object> received(String name) {
        List<Object> packets = List.copyOf(player(name).connection);
        player(name).connection.clear();
        return packets;
    }

    /** A packet's bytes as its own encoder writes them, read back as strings where it writes them. */
    static FriendlyByteBuf encoded(Object packet) throws Exception {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        Method encode = packet.getClass().getMethod("encode", packet.getClass(), FriendlyByteBuf.class);
        encode.invoke(null, packet, buf);
        return buf;
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
