package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Stand-in for Forge's SimpleChannel, sending in-process: each packet is encoded and decoded with
 * its registered codec, then handed to its consumer (this client's) or kept on the other player's
 * stand-in connection.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, MessageBuilder<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /**
     * Forge writes the index as a discriminator and checks the direction; this stub ignores both
     * and finds codecs by class.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type);
    }

    public void sendToServer(Object message) {
        ServerPlayer sender = ServerLifecycleHooks.getCurrentServer().m_6846_()
                .m_11259_(Minecraft.m_91087_().f_91074_.m_20148_());
        handle(message, sender);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        ServerPlayer player = target.player();
        System.out.println("[net] " + message.getClass().getSimpleName() + " -> " + player.m_6302_());
        if (player.isLocalPlayer()) {
            handle(message, null);
        } else {
            // Forge sends this over the network; here it is decoded and kept, and its handler is
            // never run.
            player.connection.add(transfer(message).decoded());
        }
    }

    private void handle(Object message, ServerPlayer sender) {
        transfer(message).consume(new NetworkEvent.Context(sender));
    }

    @SuppressWarnings("unchecked")
    private <M> Delivery<M> transfer(M message) {
        MessageBuilder<M> codec = (MessageBuilder<M>) messages.get(message.getClass());
        if (codec == null) {
            throw new IllegalStateException("Packet " + message.getClass().getName() + " is not registered on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encoder.accept(message, buf);
        return new Delivery<>(codec, codec.decoder.apply(buf));
    }

    private record Delivery<M>(MessageBuilder<M> codec, M decoded) {
        void consume(NetworkEvent.Context context) {
            codec.consumer.accept(decoded, () -> context);
        }
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(Class<M> type) {
            this.type = type;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /**
         * Forge runs this consumer on the main thread; here it runs at once on the sending thread.
         */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            messages.put(type, this);
        }
    }
}
