/*
 * Tests mod loading and the two command roots through the boot log and played command lines: load
 * and setup order, subcommand registration, the server-start fallback, permission checks and the
 * diagnostic logging of chat and command events.
 */
package com.weldalin.jmvworldborder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StandInHost;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;

import org.junit.jupiter.api.Test;

class ModLoadingAndCommandsTest {
    @Test
    void modLoadsAndRegistersItsPacketsInCommonSetup() {
        String log = Game.bootLog();
        assertTrue(log.contains("[jmvwp] jmvworldborder loaded"));
        // Setup's packet registration must log after the mod's constructor reports loading.
        assertTrue(log.indexOf("Common setup: registering network packets") > log.indexOf("loaded"));
    }

    @Test
    void commandRegistrationListsSubcommandsOfBothRoots() {
        String log = Game.bootLog();
        assertTrue(log.contains("Registered /jwbwp subcommands: ping, create_pos, create_entity, delete_pos, billboard"));
        assertTrue(log.contains("Registered /jwbwp_server: true"));
    }

    @Test
    void serverStartFallbackAddsNothingWhenBothRootsExist() {
        String log = Game.bootLog();
        // Both roots already exist at the starting event, since boot registers commands first.
        assertTrue(log.contains("hasjwbwp=true hasjwbwp_server=true"));
        assertFalse(log.contains("registering missing commands"));
    }

    @Test
    void serverStartFallbackRegistersMissingRoots() {
        // Boots the game if needed, so the mod's listeners are on the Forge bus.
        Game.play();
        // A server whose dispatcher has no roots, so the fallback must add both.
        MinecraftServer bare = new MinecraftServer();
        bare.addLevel(StandInHost.OVERWORLD, new WorldBorder(0, 0, 100, 100));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(bare));
        assertNotNull(bare.m_129892_().m_82094_().getRoot().getChild("jwbwp"));
        assertNotNull(bare.m_129892_().m_82094_().getRoot().getChild("jwbwp_server"));
    }

    @Test
    void clientCommandRegistrationFindsNoJmvwpRoot() {
        // Client commands use their own empty dispatcher, so no client root exists.
        assertTrue(Game.bootLog().contains("Client commands: no 'jmvwp' root registered"));
    }

    @Test
    void pingAnswersPongTwiceOnBothRoots() {
        // Each root answers ping with two pong lines.
        assertEquals(2, Game.count(Game.play("/jwbwp ping"), "[chat] [jmvwp] pong"));
        assertEquals(2, Game.count(Game.play("/jwbwp_server ping"), "[chat] [jmvwp] pong"));
    }

    @Test
    void misspelledSubcommandIsASyntaxErrorInChat() {
        String out = Game.play("/jwbwp pingg");
        // Position 6 is just past "jwbwp ", where the bad word starts.
        assertTrue(out.contains("[chat] Incorrect argument for command at position 6"));
        assertFalse(out.contains("pong"));
    }

    @Test
    void sourceBelowPermissionTwoCannotUseEitherRoot() {
        String out = Game.capture(() -> {
            for (String root : new String[] {"jwbwp", "jwbwp_server"}) {
                // Runs as Alex directly on the server, bypassing client chat.
                StandInHost.server.m_129892_().performPrefixedCommand(Game.player("Alex").m_20203_(), root + " ping");
            }
        });
        // The roots' requirement hides them from Alex, so both read as unknown.
        assertEquals(2, Game.count(out, "[to Alex] Unknown command"));
        assertFalse(out.contains("pong"));
    }

    /** Past the first few events only lines naming the mod's roots are logged, so these name them. */
    @Test
    void diagnosticsLogChatAndCommandEvents() {
        // /jmvwp is not a registered root, yet its chat event is still logged; the plain chat line
        // passes both chat events and is echoed.
        String out = Game.play("/jmvwp ping", "/jwbwp ping", "chat try jwbwp ping");
        assertTrue(out.contains("ClientChatEvent(#") && out.contains("original='/jmvwp ping'"));
        assertTrue(out.contains("CommandEvent(jmvwp*) canceled=false exception=null input='jwbwp ping'"));
        assertTrue(out.contains("ServerChatEvent(#") && out.contains("user='Dev' raw='try jwbwp ping'"));
        assertTrue(out.contains("[chat] <Dev> try jwbwp ping"));
    }
}
