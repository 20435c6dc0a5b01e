package journeymap.client.api.event;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Stand-in for JourneyMap's fullscreen map events, posted at stage PRE and then POST.
 */
public class FullscreenMapEvent extends ClientEvent {
    public enum Stage {
        PRE,
        POST
    }

    private final Stage stage;

    protected FullscreenMapEvent(Type type, Stage stage) {
        super(type);
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    /** A mouse click on a block of the fullscreen map. */
    public static class ClickEvent extends FullscreenMapEvent {
        private final BlockPos location;
        private final ResourceKey<Level> level;
        private final int button;

        public ClickEvent(Stage stage, BlockPos location, ResourceKey<Level> level, int button) {
            super(Type.MAP_CLICKED, stage);
            this.location = location;
            this.level = level;
            this.button = button;
        }

        public BlockPos getLocation() {
            return location;
        }

        public ResourceKey<Level> getLevel() {
            return level;
        }

        public int getButton() {
            return button;
        }
    }
}
