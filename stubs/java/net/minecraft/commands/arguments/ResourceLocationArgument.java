package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's resource location argument.
 */
public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    public static ResourceLocationArgument m_106984_() {
        return new ResourceLocationArgument();
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads up to a space; Minecraft stops at the first character an ID disallows.
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        ResourceLocation location = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
        if (location == null) {
            reader.setCursor(start);
            throw reader.error("Invalid ID");
        }
        return location;
    }
}
