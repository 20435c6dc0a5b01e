/*
 * Client-only Forge event listeners. On every end-of-tick, BillboardManager is advanced, and then,
 * once install has supplied a JourneyMap client API and overlay controller, the world-border
 * overlays are animated for the minimap and fullscreen UI states. Until install runs, only the
 * billboard tick happens. The other two listeners are diagnostics: one logs the subcommands found
 * under a "jmvwp" client command root, and one logs chat events.
 */
package com.weldalin.jmvworldborder.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.weldalin.jmvworldborder.JmvWorldBorderMod;
import com.weldalin.jmvworldborder.client.billboard.BillboardManager;
import com.weldalin.jmvworldborder.journeymap.WorldBorderOverlayController;

import java.util.concurrent.atomic.AtomicInteger;

import journeymap.client.api.IClientAPI;
import journeymap.client.api.display.Context;
import journeymap.client.api.util.UIState;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = JmvWorldBorderMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class JmvWbClientTickHandler {
	private static final Logger LOGGER = LogManager.getLogger(JmvWorldBorderMod.MOD_ID);
	/**
	 * This counter numbers chat events so that only the first ten non-jmvwp messages are logged.
	 */
	private static final AtomicInteger CLIENT_CHAT_EVENT_COUNTER = new AtomicInteger(0);

	/**
	 * Both fields are written by install and read on every tick. volatile makes a value set by
	 * install on another thread visible to the tick thread.
	 */
	private static volatile IClientAPI api;
	private static volatile WorldBorderOverlayController overlays;

	private JmvWbClientTickHandler() { }

	public static void install(IClientAPI clientApi, WorldBorderOverlayController overlayController) {
		api = clientApi;
		overlays = overlayController;
	}

	@SubscribeEvent
	public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
		try {
			final CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
			final CommandNode<CommandSourceStack> root = dispatcher.getRoot();

			CommandNode<CommandSourceStack> jmvwp = null;
			for (CommandNode<CommandSourceStack> child : root.getChildren()) {
				if ("jmvwp".equals(child.getName())) {
					jmvwp = child;
					break;
				}
			}

			if (jmvwp == null) {
				LOGGER.info("[jmvwp] Client commands: no 'jmvwp' root registered");
				return;
			}

			StringBuilder sb = new StringBuilder();
			for (CommandNode<CommandSourceStack> child : jmvwp.getChildren()) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(child.getName());
			}
			LOGGER.info("[jmvwp] Client commands: found 'jmvwp' root with subcommands: {}", sb);
		} catch (Throwable t) {
			LOGGER.error("[jmvwp] Failed to log client commands", t);
		}
	}

	/**
	 * Debug helper: always prints if message looks like /jmvwp..., otherwise samples a few early chat messages.
	 * This tells us whether the chat/command event fires and what it contains.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
public static void onClientChat(ClientChatEvent event) {
    // Running at LOWEST priority with receiveCanceled means this listener sees the message and
    // canceled state after the other listeners have acted, including on canceled events.
    try {
        // getAndIncrement hands out 0, 1, 2 and so on, so indices 0 through 9 are the ten sampled
        // events. Jmvwp messages are logged at any index.
        final int idx = CLIENT_CHAT_EVENT_COUNTER.getAndIncrement();
        final String orig = event.getOriginalMessage();
        final String msg = event.getMessage();
        final boolean isJmv = isJmvwp(orig) || isJmvwp(msg);

        if (isJmv || idx < 10) {
            LOGGER.info("[jmvwp] ClientChatEvent(#{}): canceled={} original='{}' message='{}'",
                    idx, event.isCanceled(), orig, msg);
        }
    } catch (Throwable t) {
        LOGGER.error("[jmvwp] ClientChatEvent logger failed", t);
    }
}

	
	/**
	 * Trims the text and drops one leading slash, then tests for the prefix. For example, " /jmvwp
	 * list" matches, and so does "jmvwpx", since this is only a prefix test.
	 */
	private static boolean isJmvwp(String s) {
		if (s == null) {
			return false;
		}
		String t = s.trim();
		if (t.startsWith("/")) {
			t = t.substring(1);
		}
		return t.startsWith("jmvwp");
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Client ticks fire both a START and an END phase. Only END continues, so the work runs
		// once per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		BillboardManager.onClientTick();

		// The fields are copied to locals once, so the null check and the calls below use the same
		// pair even if install runs concurrently.
		final IClientAPI clientApi = api;
		final WorldBorderOverlayController overlayController = overlays;
		if (clientApi == null || overlayController == null) {
			return;
		}

		// Each UI state is checked separately. If, say, only the minimap state is available, only
		// the minimap is animated.
		final UIState minimapState = clientApi.getUIState(Context.UI.Minimap);
		if (minimapState != null) {
			overlayController.onAnimationTick(minimapState);
		}

		final UIState fullscreenState = clientApi.getUIState(Context.UI.Fullscreen);
		if (fullscreenState != null) {
			overlayController.onAnimationTick(fullscreenState);
		}
	}
}
