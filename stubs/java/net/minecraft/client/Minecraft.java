package net.minecraft.client;

import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

/**
 * Stand-in for Minecraft's client: its level and player, chat, font, camera, options, resources
 * and render buffers. Nothing is drawn; see Font and VertexConsumer for what is printed.
 */
public class Minecraft {
    private static Minecraft instance;

    public ClientLevel f_91073_;
    public Entity f_91074_;
    public final Gui f_91065_ = new Gui();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer(new Camera(this));
    public final Options f_91066_ = new Options();
    private final ResourceManager resourceManager = new ResourceManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public static class Gui {
        private final ChatComponent chat = new ChatComponent();

        public ChatComponent m_93076_() {
            return chat;
        }
    }

    public static class ChatComponent {
        public void m_93785_(Component message) {
            // This prints to standard output, where Minecraft adds the message to the chat shown
            // on screen.
            System.out.println("[chat] " + message.getString());
        }
    }

    public static class GameRenderer {
        private final Camera camera;

        GameRenderer(Camera camera) {
            this.camera = camera;
        }

        public Camera m_109153_() {
            return camera;
        }
    }

    public static class Options {
        /**
         * The field of view is fixed at 70, Minecraft's default, where the real option holds
         * whatever the player set.
         */
        private final OptionInstance fov = new OptionInstance(70);

        public OptionInstance m_231837_() {
            return fov;
        }
    }

    public static class OptionInstance {
        private final int value;

        OptionInstance(int value) {
            this.value = value;
        }

        public int m_231551_() {
            return value;
        }
    }

    /** Finds assets/namespace/path on the classpath. */
    public static class ResourceManager {
        public Optional<Resource> m_213713_(ResourceLocation location) {
            // Only the classpath is searched, whereas Minecraft's resource manager also looks
            // through the enabled resource packs.
            return Optional.ofNullable(Minecraft.class.getClassLoader()
                    .getResource("assets/" + location.m_135827_() + "/" + location.m_135815_())).map(Resource::new);
        }
    }

    public static class RenderBuffers {
        private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

        public MultiBufferSource.BufferSource m_110104_() {
            return bufferSource;
        }
    }

    public class EntityRenderDispatcher {
        /** The camera's orientation: its yaw about Y, then its pitch about X. */
        public Quaternionf m_253208_() {
            return new Quaternionf().rotationYXZ((float) Math.toRadians(-f_91074_.getYaw()),
                    (float) Math.toRadians(f_91074_.getPitch()), 0f);
        }
    }
}
