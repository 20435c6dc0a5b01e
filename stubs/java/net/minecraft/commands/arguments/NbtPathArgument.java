package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Stand-in for Minecraft's NBT path argument: compound keys joined by dots.
 */
public class NbtPathArgument implements ArgumentType<NbtPathArgument.NbtPath> {
    public static NbtPathArgument m_99487_() {
        return new NbtPathArgument();
    }

    @Override
    public NbtPath parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        if (start == reader.getCursor()) {
            throw reader.error("Invalid NBT path element");
        }
        // Minecraft's paths also take list indexes, quoted keys and filters; here those stay
        // inside the dot-split keys.
        return new NbtPath(reader.getString().substring(start, reader.getCursor()).split("\\."));
    }

    public static class NbtPath {
        private final String[] keys;

        private NbtPath(String[] keys) {
            this.keys = keys;
        }

        /** The tags the path matches: at most one here, none when a key is missing. */
        public List<Tag> m_99638_(Tag tag) {
            // Minecraft throws when nothing matches.
            Tag current = tag;
            for (String key : keys) {
                if (!(current instanceof CompoundTag compound) || (current = compound.get(key)) == null) {
                    return List.of();
                }
            }
            return List.of(current);
        }
    }
}
