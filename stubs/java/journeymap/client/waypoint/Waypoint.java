package journeymap.client.waypoint;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JourneyMap's client Waypoint, read from its JSON form with Gson.
 */
public class Waypoint {
    private static final Gson GSON = new Gson();

    private String id;
    private String name;
    private String icon;
    private String origin;
    private int x;
    private int y;
    private int z;
    private boolean persistent = true;
    private List<String> dimensions;

    public static Waypoint fromString(String json) {
        return GSON.fromJson(json, Waypoint.class);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrettyName() {
        return name;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public String getOrigin() {
        return origin;
    }

    public ResourceLocation getIcon() {
        return icon == null ? null : ResourceLocation.m_135820_(icon);
    }

    public void setIcon(ResourceLocation icon) {
        this.icon = icon.toString();
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** Where a waypoint came from. */
    public enum Origin {
        SERVER("server"),
        COMMAND("command"),
        EXTERNAL("external"),
        EXTERNAL_FORCE("external-force"),
        TEMP("temp");

        private final String value;

        Origin(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static List<String> getValues() {
            return Arrays.stream(values()).map(Origin::getValue).toList();
        }
    }
}
