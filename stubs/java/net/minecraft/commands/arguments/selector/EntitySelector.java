package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's entity selector: @s, @p (the nearest player in the source's level), @a,
 * @e (every entity, players first) or a player's name. An empty selection is an empty list. As in
 * the game, a source below permission level 2 may use names but no @ selector.
 */
public class EntitySelector {
    private static final SimpleCommandExceptionType SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType("Selector not allowed");

    private final String target;

    private EntitySelector(String target) {
        this.target = target;
    }

    public static EntitySelector parse(StringReader reader, boolean single) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            // Names only; Minecraft also accepts an entity UUID here.
            while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || reader.peek() == '_')) {
                reader.skip();
            }
            if (start == reader.getCursor()) {
                throw reader.error("Invalid name or UUID");
            }
            return new EntitySelector(reader.getString().substring(start, reader.getCursor()));
        }
        reader.skip();
        char kind = reader.canRead() ? reader.peek() : ' ';
        // Minecraft also has @r and bracketed selector arguments; neither is parsed here.
        if ("spae".indexOf(kind) < 0) {
            throw reader.error("Unknown selector type '@" + kind + "'");
        }
        if (single && (kind == 'a' || kind == 'e')) {
            reader.setCursor(start);
            throw reader.error("Only one entity is allowed, but the provided selector allows more than one");
        }
        reader.skip();
        return new EntitySelector("@" + kind);
    }

    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = m_121160_(source);
        if (found.isEmpty()) {
            throw EntityArgument.f_91439_.create();
        }
        return found.get(0);
    }

    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
        if (target.startsWith("@") && !source.m_6761_(2)) {
            throw SELECTORS_NOT_ALLOWED.create();
        }
        MinecraftServer server = source.m_81377_();
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        switch (target) {
            case "@s" -> {
                return source.m_81373_() == null ? List.of() : List.of(source.m_81373_());
            }
            case "@p" -> {
                Vec3 at = source.getPosition();
                return players.stream()
                        .filter(p -> p.m_9236_() == source.m_81372_())
                        .min(Comparator.comparingDouble(p -> distanceSquared(p.position(), at)))
                        .map(List::of).orElse(List.of());
            }
            case "@a" -> {
                return players;
            }
            case "@e" -> {
                List<Entity> all = new ArrayList<>(players);
                for (ServerLevel level : server.getAllLevels()) {
                    all.addAll(level.entities);
                }
                return all;
            }
            default -> {
                return players.stream().filter(p -> p.m_6302_().equalsIgnoreCase(target)).toList();
            }
        }
    }

    public List<ServerPlayer> players(CommandSourceStack source) throws CommandSyntaxException {
        return m_121160_(source).stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    private static double distanceSquared(Vec3 a, Vec3 b) {
        Vec3 d = new Vec3(a.f_82479_ - b.f_82479_, a.f_82480_ - b.f_82480_, a.f_82481_ - b.f_82481_);
        return d.m_82526_(d);
    }
}
