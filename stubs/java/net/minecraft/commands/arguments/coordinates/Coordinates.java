package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's Coordinates: three numbers, each absolute or "~"/"~n" relative to the
 * source's position.
 */
public class Coordinates {
    private final double[] values;
    private final boolean[] relative;

    private Coordinates(double[] values, boolean[] relative) {
        this.values = values;
        this.relative = relative;
    }

    public static Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw reader.error("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            // Only ~ marks a relative value; Minecraft's ^ local coordinates are not supported, so
            // readDouble fails on them.
            if (reader.canRead() && reader.peek() == '~') {
                relative[i] = true;
                reader.skip();
            }
            if (!relative[i] || reader.canRead() && reader.peek() != ' ') {
                values[i] = reader.readDouble();
            }
        }
        return new Coordinates(values, relative);
    }

    public Vec3 position(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(axis(0, base.f_82479_), axis(1, base.f_82480_), axis(2, base.f_82481_));
    }

    private double axis(int i, double base) {
        return relative[i] ? base + values[i] : values[i];
    }

    public BlockPos m_119568_(CommandSourceStack source) {
        return BlockPos.m_274446_(position(source));
    }
}
