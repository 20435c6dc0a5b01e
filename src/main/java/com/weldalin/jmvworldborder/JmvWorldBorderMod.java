/*
 * Entry point for the jmvworldborder mod. The constructor logs that the mod loaded and attaches
 * onCommonSetup to the mod event bus, so network packet setup happens during common setup rather
 * than at construction time.
 */
package com.weldalin.jmvworldborder;

import com.weldalin.jmvworldborder.network.JmvWbNetwork;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("jmvworldborder")
public final class JmvWorldBorderMod {
    public static final String MOD_ID = "jmvworldborder";
    private static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    public JmvWorldBorderMod() {
        LOGGER.info("[jmvwp] {} loaded", MOD_ID);
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        modEventBus.addListener(this::onCommonSetup);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("[jmvwp] Common setup: registering network packets");
        // JmvWbNetwork.init is handed to enqueueWork instead of being called directly, so it runs
        // as queued setup work after the event's own dispatch.
        event.enqueueWork(JmvWbNetwork::init);
    }
}
