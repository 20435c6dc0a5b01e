package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's Camera: at the local player's eyes, looking along its yaw and pitch
 * (yaw 0 looks toward +z, yaw 90 toward -x, positive pitch looks down).
 */
public class Camera {
    private static final double EYE_HEIGHT = 1.62;
    private final Minecraft minecraft;

    Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Vec3 m_90583_() {
        Vec3 feet = minecraft.f_91074_.position();
        return new Vec3(feet.f_82479_, feet.f_82480_ + EYE_HEIGHT, feet.f_82481_);
    }

    public Vector3f m_253058_() {
        Entity player = minecraft.f_91074_;
        double yaw = Math.toRadians(player.getYaw());
        double pitch = Math.toRadians(player.getPitch());
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }
}
