/*
 * Builds and registers, on the Forge bus, a brigadier command tree under the roots jwbwp and
 * jwbwp_server. Only sources passing m_6761_(2) can use it, and its subcommands ping, create
 * waypoints at a position or at entities, delete waypoints by name, and send billboards. Create
 * and delete turn arguments into JSON strings sent as JmvWaypointActionS2CPacket to each selected
 * player, while billboard commands build JmvBillboardActionS2CPacket values and hand them to
 * sendBillboardPacket. Creates also store a position under the lower-cased name in LAST_WAYPOINTS,
 * which the billboard waypoint subcommands read and delete_pos clears. Billboard text passes
 * through expandBillboardText once per target, and other handlers re-register missing roots at
 * server start and log command and chat events.
 */
package com.weldalin.jmvworldborder.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.weldalin.jmvworldborder.network.JmvWbNetwork;
import com.weldalin.jmvworldborder.network.packet.JmvBillboardActionS2CPacket;
import com.weldalin.jmvworldborder.network.packet.JmvWaypointActionS2CPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "jmvworldborder", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JmvMarkerManager {
    private static final Logger LOGGER = LogManager.getLogger("jmvworldborder");

    /**
     * Icon resource used when no icon argument is given or parseIcon cannot map the given one; the
     * aliases waypoint and default also resolve to this same path.
     */
    private static final String DEFAULT_ICON = "journeymap:ui/img/waypoint-icon.png";
    /**
     * Pure green in 0xRRGGBB form, used when no color argument is given or parseRgb fails to read
     * it.
     */
    private static final int DEFAULT_COLOR = 0x00FF00;
    /**
     * Origin written into create payloads when none is given or parseOrigin rejects it, and the
     * only origin delete_pos ever sends.
     */
    private static final String DEFAULT_ORIGIN = "external";
    /**
     * Counts every CommandEvent seen since the class loaded; onCommandEvent logs the first 50 of
     * them (indices 0 to 49) whatever their text.
     */
    private static final java.util.concurrent.atomic.AtomicInteger COMMAND_EVENT_ANY_COUNTER = new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * Counts every ServerChatEvent; the first 20 are logged even when their text is of no
     * interest.
     */
    private static final java.util.concurrent.atomic.AtomicInteger SERVER_CHAT_ANY_COUNTER = new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * Last time in milliseconds a billboard packet went to each player, keyed by player UUID;
     * entries are written on each send and no shown code removes them.
     */
    private static final Map<UUID, Long> BILLBOARD_SEND_LAST_MS = new ConcurrentHashMap<>();
    /**
     * Minimum gap between two billboard sends to one player when sendBillboardPacket is called
     * without bypass; canSendBillboardPacket compares against it.
     */
    private static final long BILLBOARD_SEND_MIN_INTERVAL_MS = 100L;

    /**
     * jmvwp and jmvwp_server are only matched as input prefixes by the event loggers; register
     * adds the tree under CMD_SAFE_ROOT and CMD_SAFE_ROOT_SERVER, which carry identical
     * subcommands.
     */
    private static final String CMD_ROOT = "jmvwp";
    private static final String CMD_ROOT_SERVER = "jmvwp_server";
    private static final String CMD_SAFE_ROOT = "jwbwp";
    private static final String CMD_SAFE_ROOT_SERVER = "jwbwp_server";


    /**
     * Default Gson, used only to turn WaypointPayload into JSON; with default settings null fields
     * are left out of the output.
     */
    private static final Gson GSON = new GsonBuilder().create();



    /**
     * Last created waypoint for each lower-cased name, written by rememberWaypoint, read by
     * findWaypointRecord and removed by executeDeletePos. A second create with the same name in
     * any letter case replaces the first entry; the map lives only in memory and starts empty when
     * the class loads.
     */
    private static final Map<String, WaypointRecord> LAST_WAYPOINTS = new ConcurrentHashMap<>();


    /**
     * No instances are made; all members are static.
     */
    private JmvMarkerManager() {
    }

    /**
     * Runs when the dispatcher is built and adds both roots, skipping any already present, then
     * logs what the jwbwp node ended up with so a missing subcommand shows in the log.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LOGGER.info("[jmvwp] RegisterCommandsEvent selection={} thread={}",
                event.getCommandSelection(),
                Thread.currentThread().getName());

        LOGGER.info("[jmvwp] Registering /{} commands", CMD_SAFE_ROOT);
        register(event.getDispatcher());

        logRegisteredJmvwpSubcommands(event.getDispatcher());
    }

    /**
     * Second chance at registration: inspects the dispatcher reached from the server and, when
     * jwbwp or jwbwp_server is not a root child, calls register. Anything thrown is logged here
     * rather than passed back to the event bus.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        try {
            CommandDispatcher<CommandSourceStack> dispatcher = event.getServer().m_129892_().m_82094_();
            boolean hasSafe = false;
            boolean hasSafeAlias = false;
            // Only the root's direct children are scanned by name; a deeper node with the same
            // name does not count.
            for (CommandNode<CommandSourceStack> child : dispatcher.getRoot().getChildren()) {
                if (CMD_SAFE_ROOT.equals(child.getName())) {
                    hasSafe = true;
                } else if (CMD_SAFE_ROOT_SERVER.equals(child.getName())) {
                    hasSafeAlias = true;
                }
            }

            LOGGER.info("[jmvwp] ServerStartingEvent thread={} has{}={} has{}={}",
                    Thread.currentThread().getName(),
                    CMD_SAFE_ROOT, hasSafe,
                    CMD_SAFE_ROOT_SERVER, hasSafeAlias);

            // register checks each root on its own, so calling it when only one is missing does
            // not add the other a second time.
            if (!hasSafe || !hasSafeAlias) {
                LOGGER.info("[jmvwp] ServerStartingEvent: registering missing commands into server dispatcher");
                register(dispatcher);
                logRegisteredJmvwpSubcommands(dispatcher);
            }
        } catch (Throwable t) {
            LOGGER.error("[jmvwp] ServerStartingEvent handler failed", t);
        }
    }

    /**
     * LOWEST priority and receiveCanceled make this run after other handlers and also for events
     * they canceled, so the logged canceled flag and exception are the final ones. It only logs
     * and never changes the event.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST, receiveCanceled = true)
    public static void onCommandEvent(CommandEvent event) {
        try {
            String input = event.getParseResults().getReader().getString();
            // Strips one leading slash so the prefix test below sees the bare command; a null
            // input stays null and is rejected by that test.
            String trimmed = (input != null && input.startsWith("/")) ? input.substring(1) : input;

            CommandSourceStack source = event.getParseResults().getContext().getSource();
            Throwable ex = event.getException();
            // Describes the parse exception as class:message, or the text null when there is none.
            String exInfo = ex == null ? "null" : (ex.getClass().getName() + ":" + ex.getMessage());

            // getAndIncrement keeps counting past 50, so after 50 events this generic line stops
            // for good while the filtered line below still logs.
            int anyIndex = COMMAND_EVENT_ANY_COUNTER.getAndIncrement();
            if (anyIndex < 50) {
                LOGGER.info(
                        "[jmvwp] CommandEvent(any #{}) canceled={} exception={} input='{}' source='{}' perm2={} perm4={}",
                        anyIndex,
                        event.isCanceled(),
                        exInfo,
                        trimmed,
                        source.m_81368_(),
                        source.m_6761_(2),
                        source.m_6761_(4));
            }

            // Plain prefix tests with no word boundary: 'jwbwp ping' passes, 'jwbwpfoo' also
            // passes, and 'say hi' returns here without the detailed log.
            if (trimmed == null || (!trimmed.startsWith(CMD_ROOT) && !trimmed.startsWith(CMD_ROOT_SERVER)
                    && !trimmed.startsWith(CMD_SAFE_ROOT) && !trimmed.startsWith(CMD_SAFE_ROOT_SERVER))) {
                return;
            }

            // Logged for every matching command, not only the first 50, and adds the reader
            // cursor, which shows how far parsing got.
            LOGGER.info(
                    "[jmvwp] CommandEvent({}*) canceled={} exception={} input='{}' cursor={} source='{}' perm2={} perm4={}",
                    CMD_ROOT,
                    event.isCanceled(),
                    exInfo,
                    trimmed,
                    event.getParseResults().getReader().getCursor(),
                    source.m_81368_(),
                    source.m_6761_(2),
                    source.m_6761_(4));
        } catch (Throwable t) {
            LOGGER.error("[jmvwp] CommandEvent logger failed", t);
        }
    }

    /**
     * Same LOWEST priority and receiveCanceled setup as onCommandEvent; it logs and never changes
     * the event.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST, receiveCanceled = true)
    public static void onServerChat(ServerChatEvent event) {
        try {
            // Numbered before the null check, so every event, including one with null text, uses
            // up one of the first 20 unconditional slots.
            int idx = SERVER_CHAT_ANY_COUNTER.getAndIncrement();
            String raw = event.getRawText();
            boolean interesting;
            String lower = null;
            if (raw == null) {
                interesting = false;
            } else {
                lower = raw.toLowerCase(Locale.ROOT);
                // A message counts when it begins with a slash or mentions any root name in any
                // case; for example 'try JWBWP ping' is logged although it is chat.
                interesting = raw.startsWith("/") || lower.contains(CMD_ROOT) || lower.contains(CMD_ROOT_SERVER)
                        || lower.contains(CMD_SAFE_ROOT) || lower.contains(CMD_SAFE_ROOT_SERVER);
            }

            // Interesting messages are logged at any count; others only while idx is below 20.
            if (interesting || idx < 20) {
                LOGGER.info(
                        "[jmvwp] ServerChatEvent(#{}): canceled={} user='{}' raw='{}'",
                        idx,
                        event.isCanceled(),
                        event.getUsername(),
                        raw);
            }
        } catch (Throwable t) {
            LOGGER.error("[jmvwp] ServerChatEvent logger failed", t);
        }
    }

    /**
     * Adds jwbwp and then jwbwp_server; each is checked and built separately, so the two roots get
     * distinct node trees of the same shape.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        registerIfMissing(dispatcher, CMD_SAFE_ROOT);
        registerIfMissing(dispatcher, CMD_SAFE_ROOT_SERVER);
    }

    /**
     * Leaves an existing root untouched, so a second call with the same dispatcher changes
     * nothing. If the lookup itself throws, the error is ignored and the root is built anyway.
     */
    private static void registerIfMissing(CommandDispatcher<CommandSourceStack> dispatcher, String rootName) {
        try {
            if (dispatcher.getRoot().getChild(rootName) != null) {
                return;
            }
        } catch (Throwable ignored) {
        }

        // The m_6761_(2) requirement sits on the root, so a source failing it sees none of the
        // subcommands; every child builder is called anew for each root.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_(rootName)
                .requires(source -> source.m_6761_(2))
                .then(buildPing())
                .then(buildCreatePos())
                .then(buildCreateEntity())
                .then(buildDeletePos())
                .then(buildBillboards());

        dispatcher.register(root);
    }

    /**
     * Diagnostic only: finds the jwbwp node, lists its direct subcommand names, reports whether
     * each root exists, and logs the package manifest version and title and the class's code
     * location. Any failure is caught and logged so it cannot break registration.
     */
    private static void logRegisteredJmvwpSubcommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        try {
            CommandNode<CommandSourceStack> jmvwp = null;
            for (CommandNode<CommandSourceStack> child : dispatcher.getRoot().getChildren()) {
                if (CMD_SAFE_ROOT.equals(child.getName())) {
                    jmvwp = child;
                    break;
                }
            }

            // Without jwbwp there is nothing to list, so the later lines, the jwbwp_server check
            // among them, are not logged.
            if (jmvwp == null) {
                LOGGER.error("[jmvwp] Could not find '{}' in dispatcher root children", CMD_SAFE_ROOT);
                return;
            }

            boolean hasSafeRoot = false;
            boolean hasSafeAlias = false;
            for (CommandNode<CommandSourceStack> child : dispatcher.getRoot().getChildren()) {
                if (CMD_SAFE_ROOT.equals(child.getName())) {
                    hasSafeRoot = true;
                } else if (CMD_SAFE_ROOT_SERVER.equals(child.getName())) {
                    hasSafeAlias = true;
                }
            }

            StringBuilder children = new StringBuilder();
            // Joins child names with ', ', e.g. 'ping, create_pos, create_entity, delete_pos,
            // billboard' for a freshly built root.
            for (CommandNode<CommandSourceStack> child : jmvwp.getChildren()) {
                if (children.length() > 0) {
                    children.append(", ");
                }
                children.append(child.getName());
            }

            // getPackage can be null and the manifest attributes can be absent, so either value
            // may be logged as null.
            String implVersion = JmvMarkerManager.class.getPackage() != null
                    ? JmvMarkerManager.class.getPackage().getImplementationVersion()
                    : null;
            String implTitle = JmvMarkerManager.class.getPackage() != null
                    ? JmvMarkerManager.class.getPackage().getImplementationTitle()
                    : null;

            String codeSource = null;
            // The code source chain is checked link by link and any exception is dropped, leaving
            // codeSource null.
            try {
                if (JmvMarkerManager.class.getProtectionDomain() != null
                        && JmvMarkerManager.class.getProtectionDomain().getCodeSource() != null
                        && JmvMarkerManager.class.getProtectionDomain().getCodeSource().getLocation() != null) {
                    codeSource = JmvMarkerManager.class.getProtectionDomain().getCodeSource().getLocation().toString();
                }
            } catch (Throwable ignored) {
            }

            LOGGER.info("[jmvwp] Registered /{} subcommands: {}", CMD_SAFE_ROOT, children);
            LOGGER.info("[jmvwp] Registered /{}: {}", CMD_SAFE_ROOT, hasSafeRoot);
            LOGGER.info("[jmvwp] Registered /{}: {}", CMD_SAFE_ROOT_SERVER, hasSafeAlias);
            LOGGER.info("[jmvwp] Build metadata: version={} title={}", implVersion, implTitle);
            LOGGER.info("[jmvwp] CodeSource: {}", codeSource);
        } catch (Throwable t) {
            LOGGER.error("[jmvwp] Failed to log registered /{} subcommands", CMD_ROOT, t);
        }
    }

    /**
     * Returns 1 for success; a ServerPlayer invoker gets a direct message in addition to the
     * m_288197_ call, which is made for every source with the same text.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildPing() {
        return Commands.m_82127_("ping").executes(ctx -> {
            LOGGER.info("[jmvwp] ping source='{}'", ctx.getSource().m_81368_());

            net.minecraft.world.entity.Entity entity = ctx.getSource().m_81373_();
            if (entity instanceof ServerPlayer invoker) {
                invoker.m_213846_(Component.m_237113_("[jmvwp] pong"));
            }

            ctx.getSource().m_288197_(() -> Component.m_237113_("[jmvwp] pong"), false);
            return 1;
        });
    }

    /**
     * Shape: create_pos <wp_name> <wp_pos> <wp_players> [optional args], plus the same pos node
     * hung straight under the root for the unnamed form, plus a keyword branch. The pos node
     * instance is shared by both parents, so anything added to it appears in both forms.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildCreatePos() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("create_pos");

        // A brigadier string: one unquoted word, or a quoted phrase when the name contains spaces,
        // such as "My Base".
        RequiredArgumentBuilder<CommandSourceStack, String> name = Commands.m_82129_("wp_name",
                StringArgumentType.string());

        RequiredArgumentBuilder<CommandSourceStack, ?> pos = Commands.m_82129_("wp_pos", Vec3Argument.m_120841_());

        RequiredArgumentBuilder<CommandSourceStack, ?> players = Commands.m_82129_("wp_players",
                EntityArgument.m_91470_());
        // Bare players form: icon, color and origin are null so defaults apply, persistent is true
        // and announce is false.
        players.executes(ctx -> executeCreatePos(ctx, null, null, null, true, false));
        attachCreatePosOptionalArgs(players);
        pos.then(players);

        name.then(pos);
        root.then(name);

        // Also supports create_pos <pos> <players> (auto-names).
        root.then(pos);

        // Keyword syntax: name <name> pos <pos> players <players>
        root.then(buildCreatePosKeywordBranch());

        return root;
    }

    /**
     * Shared executor for every create_pos path; it reads arguments by name, so positional and
     * keyword forms work as long as they use wp_name, wp_pos and wp_players. Order: resolve
     * players and stop with 0 if none, resolve position and dimension, pick a name, build one JSON
     * payload, send it to each player, store the record, report.
     */
    private static int executeCreatePos(
            CommandContext<CommandSourceStack> ctx,
            String iconArg,
            String colorArg,
            String originArg,
            boolean persistent,
            boolean announce)
            throws CommandSyntaxException {
        // wp_name is absent on the unnamed branch, where getString throws
        // IllegalArgumentException; name then stays null and an automatic name is made below.
        String name = null;
        try {
            name = StringArgumentType.getString(ctx, "wp_name");
        } catch (IllegalArgumentException ignored) {
        }

        LOGGER.info("[jmvwp] executeCreatePos ENTER name='{}' source='{}'", name,
                ctx.getSource().m_81368_());
        try {
            java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "wp_players");
            // An empty selector is reported to the source and returns 0 instead of throwing, so
            // nothing is sent and nothing is stored.
            if (players.isEmpty()) {
                ctx.getSource()
                        .m_81352_(Component.m_237113_("No target players found (your <players> selector matched nobody)."));
                return 0;
            }

            // Relative or local coordinates resolve against the command source, not against the
            // target players.
            Vec3 vec = Vec3Argument.m_120844_(ctx, "wp_pos");
            BlockPos pos = BlockPos.m_274446_(vec);
            // Dimension comes from the source's level, so a waypoint created from the overworld is
            // tagged overworld for every target, wherever they stand.
            String dim = ctx.getSource().m_81372_().m_46472_().m_135782_().toString();

            // Blank or missing names become the block coordinates, e.g. position 10.7 64 -3.2
            // gives block 10,64,-4 and the name '[10,64,-4]'.
            if (name == null || name.isBlank()) {
                name = String.format(Locale.ROOT, "[%d,%d,%d]", pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            }

            // Copy for the feedback lambda, which needs an effectively final variable since name
            // may have been reassigned.
            String finalName = name;

            // Arguments left out arrive as null and keep the defaults without parsing; given ones
            // that fail to parse fall back too.
            int rgb = colorArg != null ? parseRgb(colorArg, DEFAULT_COLOR) : DEFAULT_COLOR;
            String icon = iconArg != null ? parseIcon(iconArg, DEFAULT_ICON) : DEFAULT_ICON;
            String origin = parseOrigin(originArg);
            String json = buildCreatePayloadJson(name, pos, dim, rgb, icon, origin, persistent);
            // Every target receives the same one-element payload list.
            List<String> payloads = Collections.singletonList(json);

            LOGGER.info(
                    "[jmvwp] create_pos name='{}' pos={} dim={} targets={} icon={} colorArg={} origin={} persistent={} announce={} payload={}",
                    name,
                    pos,
                    dim,
                    players.size(),
                    icon,
                    colorArg,
                    origin,
                    persistent,
                    announce,
                    json);

            // Sent with action 'create' and the announce flag, which is false unless the
            // wp_announce argument was given.
            for (ServerPlayer target : players) {
                    JmvWbNetwork.sendToPlayer(target, new JmvWaypointActionS2CPacket(payloads, "create", announce));
            }

            // Remember the waypoint so billboards can be attached to it later.
            String bbId = cssSafe(name);
            // Billboard ids are capped at 64 characters after cssSafe. For example the auto name
            // "[10,64,-4]" gives "-10-64--4-".
            if (bbId.length() > 64) {
                bbId = bbId.substring(0, 64);
            }

            // Same dimension as above, kept as a ResourceLocation for the record.
            ResourceLocation dimRl = ctx.getSource().m_81372_().m_46472_().m_135782_();
            // Adds 0.5 on X and Z to sit at the block's center while Y stays at its floor: block
            // 10,64,-4 is stored as 10.5, 64.0, -3.5. The record keeps the unscaled block
            // position; the nether times-eight scaling applies only in the JSON payload.
            rememberWaypoint(name, bbId, dimRl, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, rgb);

            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "Created waypoint '" + finalName + "' for " + players.size() + " player(s)."), false);
            // Returns 1 whatever the number of targets.
            return 1;
        } catch (CommandSyntaxException e) {
            LOGGER.error("[jmvwp] executeCreatePos CommandSyntaxException: {}", e.getMessage());
            throw e;
        } catch (Throwable t) {
            LOGGER.error("[jmvwp] executeCreatePos unexpected error", t);
            throw t;
        }
    }

    /**
     * Same layout as create_pos with an entity selector in place of the position: create_entity
     * <wp_name> <wp_entities> <wp_players> [optional args], the unnamed entities form and a
     * keyword branch.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildCreateEntity() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("create_entity");

        RequiredArgumentBuilder<CommandSourceStack, String> name = Commands.m_82129_("wp_name",
                StringArgumentType.string());

        RequiredArgumentBuilder<CommandSourceStack, ?> entities = Commands.m_82129_("wp_entities",
                EntityArgument.m_91460_());

        RequiredArgumentBuilder<CommandSourceStack, ?> players = Commands.m_82129_("wp_players",
                EntityArgument.m_91470_());
        // Defaults as in create_pos: icon, color and origin null, persistent true, announce false.
        players.executes(ctx -> executeCreateEntity(ctx, null, null, null, true, false));
        attachCreateEntityOptionalArgs(players);
        entities.then(players);

        name.then(entities);
        root.then(name);

        // Also supports create_entity <entities> <players> (auto-name).
        root.then(entities);

        // Keyword syntax: name <name> entities <entities> players <players>
        root.then(buildCreateEntityKeywordBranch());

        return root;
    }

    /**
     * Creates one waypoint per selected entity that is on a ServerLevel, at that entity's block
     * position and dimension, and sends all of them to each target in one packet. Only the last
     * such entity is stored in LAST_WAYPOINTS, and the return value is the number of payloads
     * built.
     */
    private static int executeCreateEntity(
            CommandContext<CommandSourceStack> ctx,
            String iconArg,
            String colorArg,
            String originArg,
            boolean persistent,
            boolean announce)
            throws CommandSyntaxException {
        String name = null;
        try {
            name = StringArgumentType.getString(ctx, "wp_name");
        } catch (IllegalArgumentException ignored) {
        }

        LOGGER.info("[jmvwp] executeCreateEntity ENTER name='{}' source='{}'", name,
                ctx.getSource().m_81368_());
        try {
            java.util.Collection<? extends net.minecraft.world.entity.Entity> entities = EntityArgument.m_91461_(ctx,
                    "wp_entities");

            java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "wp_players");
            // No entities is an error thrown to the user, unlike no players, which is reported and
            // returns 0; the entities check runs first.
            if (entities.isEmpty()) {
                throw EntityArgument.f_91439_.create();
            }
            if (players.isEmpty()) {
                ctx.getSource()
                        .m_81352_(Component.m_237113_("No target players found (your <players> selector matched nobody)."));
                return 0;
            }

            int rgb = colorArg != null ? parseRgb(colorArg, DEFAULT_COLOR) : DEFAULT_COLOR;
            String icon = iconArg != null ? parseIcon(iconArg, DEFAULT_ICON) : DEFAULT_ICON;
            String origin = parseOrigin(originArg);
            List<String> payloads = new ArrayList<>(entities.size());

            // Track the last entity that produced a payload, in the selector's order; lastDimRl
            // stays null if none did.
            ResourceLocation lastDimRl = null;
            double lastX = 0.0;
            double lastY = 0.0;
            double lastZ = 0.0;

            for (net.minecraft.world.entity.Entity entity : entities) {
                // Entities whose level is not a ServerLevel are skipped with no payload and no
                // record.
                if (entity.m_9236_() instanceof ServerLevel level) {
                    BlockPos pos = entity.m_20183_();
                    String dim = level.m_46472_().m_135782_().toString();
                    // With no name each entity is named by its display name in brackets, e.g.
                    // '[Steve]'; with a name all entities share it and buildId tells their ids
                    // apart by position.
                    String eName = name;
                    if (eName == null || eName.isBlank()) {
                        eName = "[" + entity.m_5446_().getString() + "]";
                    }
                    // Each payload takes its own entity's dimension, so one command can create
                    // waypoints in several dimensions.
                    payloads.add(buildCreatePayloadJson(eName, pos, dim, rgb, icon, origin, persistent));

                    lastDimRl = level.m_46472_().m_135782_();
                    lastX = pos.m_123341_() + 0.5;
                    lastY = pos.m_123342_();
                    lastZ = pos.m_123343_() + 0.5;
                }
            }

            // Reached when every matched entity was skipped above; thrown as the same error as an
            // empty selection.
            if (payloads.isEmpty()) {
                throw EntityArgument.f_91439_.create();
            }

            LOGGER.info(
                    "[jmvwp] create_entity name='{}' entities={} targets={} icon={} colorArg={} origin={} persistent={} announce={} payloadCount={}",
                    name,
                    entities.size(),
                    players.size(),
                    icon,
                    colorArg,
                    origin,
                    persistent,
                    announce,
                    payloads.size());

            // The whole payload list goes to each target in a single packet.
            for (ServerPlayer target : players) {
                    JmvWbNetwork.sendToPlayer(target, new JmvWaypointActionS2CPacket(payloads, "create", announce));
            }

            // Remember the waypoint at the last entity's location for billboards.
            if (lastDimRl != null) {
                // Without a name the record is stored under 'Entities', so billboard waypoint
                // Entities later finds the last unnamed entity waypoint, whichever entity it came
                // from.
                String usedName = name != null ? name : "Entities";
                String bbId = cssSafe(usedName);
                // The 64-character cap matches the one in create_pos.
                if (bbId.length() > 64) {
                    bbId = bbId.substring(0, 64);
                }
                rememberWaypoint(usedName, bbId, lastDimRl, lastX, lastY, lastZ, rgb);
            }

            int count = payloads.size();
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_("Created " + count + " waypoint(s) for " + players.size() + " player(s)."),
                    false);
            // Returns the payload count, e.g. 3 for three matched entities on server levels, so a
            // caller storing the result sees how many were made.
            return count;
        } catch (CommandSyntaxException e) {
            LOGGER.error("[jmvwp] executeCreateEntity CommandSyntaxException: {}", e.getMessage());
            throw e;
        } catch (Throwable t) {
            LOGGER.error("[jmvwp] executeCreateEntity unexpected error", t);
            throw t;
        }
    }

    /**
     * Syntax: delete_pos <wp_name> [<wp_pos>] <wp_players> [<wp_announce>], or the keyword form.
     * executeDeletePos builds its payload from name and origin alone, so the position only shapes
     * the syntax.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildDeletePos() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("delete_pos");

        RequiredArgumentBuilder<CommandSourceStack, String> name = Commands.m_82129_("wp_name",
                StringArgumentType.string());

        RequiredArgumentBuilder<CommandSourceStack, ?> pos = Commands.m_82129_("wp_pos", Vec3Argument.m_120841_());

        // Two players nodes are built because they hang under different parents: one directly
        // after the name and one after the position.
        RequiredArgumentBuilder<CommandSourceStack, ?> playersNoPos = Commands.m_82129_("wp_players",
                EntityArgument.m_91470_());
        // Without the announce argument announce is false.
        playersNoPos.executes(ctx -> executeDeletePos(ctx, false));
        playersNoPos.then(Commands.m_82129_("wp_announce", BoolArgumentType.bool())
                .executes(ctx -> executeDeletePos(ctx, BoolArgumentType.getBool(ctx, "wp_announce"))));

        RequiredArgumentBuilder<CommandSourceStack, ?> playersWithPos = Commands.m_82129_("wp_players",
                EntityArgument.m_91470_());
        playersWithPos.executes(ctx -> executeDeletePos(ctx, false));
        playersWithPos.then(Commands.m_82129_("wp_announce", BoolArgumentType.bool())
                .executes(ctx -> executeDeletePos(ctx, BoolArgumentType.getBool(ctx, "wp_announce"))));
        pos.then(playersWithPos);

        // delete_pos <name> [<pos>] <players> [<announce>]
        name.then(pos);
        name.then(playersNoPos);
        root.then(name);

        // Keyword syntax:
        // delete_pos name <name> pos <pos> players <players> [announce <announce>]
        LiteralArgumentBuilder<CommandSourceStack> kw = Commands.m_82127_("name")
                .then(Commands.m_82129_("wp_name", StringArgumentType.string())
                        .then(Commands.m_82127_("pos")
                                .then(Commands.m_82129_("wp_pos", Vec3Argument.m_120841_())
                                        .then(Commands.m_82127_("players")
                                                .then(Commands.m_82129_("wp_players", EntityArgument.m_91470_())
                                                        .executes(ctx -> executeDeletePos(ctx, false))
                                                        .then(Commands.m_82127_("announce")
                                                                .then(Commands.m_82129_("wp_announce",
                                                                        BoolArgumentType.bool())
                                                                        .executes(ctx -> executeDeletePos(ctx,
                                                                                BoolArgumentType.getBool(ctx,
                                                                                        "wp_announce"))))))))));
        root.then(kw);

        return root;
    }

    /**
     * Sends a 'delete' action naming the waypoint with origin external to each target, then drops
     * the stored record for that name. Every branch includes wp_name, so getString here is
     * expected to find it.
     */
    private static int executeDeletePos(CommandContext<CommandSourceStack> ctx, boolean announce)
            throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "wp_name");

        LOGGER.info("[jmvwp] executeDeletePos ENTER name='{}' source='{}'", name,
                ctx.getSource().m_81368_());
        try {
            java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "wp_players");
            if (players.isEmpty()) {
                ctx.getSource()
                        .m_81352_(Component.m_237113_("No target players found (your <players> selector matched nobody)."));
                return 0;
            }

            // Force deletion to targeted marker (origin=external).
            String origin = DEFAULT_ORIGIN;

            // JSON built by hand; escapeJson puts a backslash before each quote and doubles each
            // backslash in the name and origin.
            String json = "{\"name\":\"" + escapeJson(name) + "\",\"origin\":\"" + escapeJson(origin) + "\"}";
            List<String> payloads = Collections.singletonList(json);
            LOGGER.info(
                    "[jmvwp] delete_pos name='{}' origin={} targets={} announce={} payload={}",
                    name,
                    origin,
                    players.size(),
                    announce,
                    json);

            // The stored record is removed below only after at least one player matched; an empty
            // selector returns earlier and keeps it.
            for (ServerPlayer target : players) {
                    JmvWbNetwork.sendToPlayer(target, new JmvWaypointActionS2CPacket(payloads, "delete", announce));
            }

            // Forget the last-known waypoint for this name
            LAST_WAYPOINTS.remove(name.toLowerCase(Locale.ROOT));

            ctx.getSource().m_288197_(
                    () -> Component.m_237113_("Deleted waypoint '" + name + "' for " + players.size() + " player(s)."),
                    false);
            return 1;
        } catch (CommandSyntaxException e) {
            LOGGER.error("[jmvwp] executeDeletePos CommandSyntaxException: {}", e.getMessage());
            throw e;
        } catch (Throwable t) {
            LOGGER.error("[jmvwp] executeDeletePos unexpected error", t);
            throw t;
        }
    }

    /**
     * Snapshot of one created waypoint used to place waypoint billboards: display name, billboard
     * id, dimension, block-centered position and an ARGB color with full alpha. Fields are final;
     * a later create replaces the whole record.
     */
    private static final class WaypointRecord {
        private final String name;
        private final String billboardId;
        private final ResourceLocation dimension;
        private final double x;
        private final double y;
        private final double z;
        private final int argb;

        private WaypointRecord(String name, String billboardId, ResourceLocation dimension, double x, double y, double z,
                int rgb) {
            this.name = name;
            this.billboardId = billboardId;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            // Forces full alpha and drops any high byte: rgb 0x00FF00 becomes 0xFF00FF00, and
            // 0x12345678 becomes 0xFF345678.
            this.argb = 0xFF000000 | (rgb & 0x00FFFFFF);
        }
    }

    /**
     * Subcommands clear, remove, remove_all, text, texture and waypoint; each executor counts the
     * players for whom sendBillboardPacket returned true and returns that count.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildBillboards() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("billboard");

        root.then(Commands.m_82127_("clear")
                .then(Commands.m_82129_("bb_players", EntityArgument.m_91470_())
                        .executes(ctx -> {
                            java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "bb_players");
                            int sentCount = 0;
                            for (ServerPlayer target : players) {
                                // bypassRateLimit is true, so the 100 ms gap never blocks these
                                // sends; the count only misses null targets or packets.
                                if (sendBillboardPacket(target, JmvBillboardActionS2CPacket.clear(), true)) {
                                    sentCount++;
                                }
                            }
                            final int sentFinal = sentCount;
                            ctx.getSource().m_288197_(() -> Component
                                    .m_237113_("Sent billboard clear to " + sentFinal + " player(s)."), false);
                            return sentFinal;
                        })));

        // bb_id is a single unquoted word, so an id with spaces or characters outside letters,
        // digits and _-.+ cannot be given here.
        root.then(Commands.m_82127_("remove")
                .then(Commands.m_82129_("bb_id", StringArgumentType.word())
                        .then(Commands.m_82129_("bb_players", EntityArgument.m_91470_())
                                .executes(ctx -> {
                                    String id = StringArgumentType.getString(ctx, "bb_id");
                                    // Matches base id plus any auto-appended suffix like ID_[x,y,z].
                                    // Example: dustbowl matches dustbowl and dustbowl_[10,64,10]
                                    String pattern = "^" + Pattern.quote(id) + "(_\\[.*\\])?$";

                                    java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "bb_players");
                                    int sentCount = 0;
                                    for (ServerPlayer target : players) {
                                        if (sendBillboardPacket(target, JmvBillboardActionS2CPacket.removeMatching(pattern), true)) {
                                            sentCount++;
                                        }
                                    }
                                    final int sentFinal = sentCount;
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "Sent billboard remove matching '" + id + "' to " + sentFinal + " player(s)."),
                                            false);
                                    return sentFinal;
                                }))));

        root.then(Commands.m_82127_("remove_all")
                .then(Commands.m_82129_("bb_name", StringArgumentType.word())
                        .then(Commands.m_82129_("bb_players", EntityArgument.m_91470_())
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "bb_name");
                                    // Case-insensitive contains match.
                                    String pattern = "(?i).*" + Pattern.quote(name) + ".*";

                                    java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "bb_players");
                                    int sentCount = 0;
                                    for (ServerPlayer target : players) {
                                        if (sendBillboardPacket(target, JmvBillboardActionS2CPacket.removeMatching(pattern), true)) {
                                            sentCount++;
                                        }
                                    }
                                    final int sentFinal = sentCount;
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "Sent billboard remove_all '" + name + "' to " + sentFinal + " player(s)."),
                                            false);
                                    return sentFinal;
                                }))));

        // text [<bb_id> [<scale>]] <pos> <players> [ttl <seconds>] <text...>
        root.then(Commands.m_82127_("text").then(buildBillboardTextIdBranch())
                .then(buildBillboardTextChain()));

        // texture [<bb_id> [<scale>]] <pos> <players> <texture> [<ttl>]
        root.then(Commands.m_82127_("texture").then(buildBillboardTextureIdBranch())
                .then(buildBillboardTextureChain()));

        // waypoint <wp_name> text [<scale>] <players> [ttl <seconds>] <text...>
        // waypoint <wp_name> texture [<scale>] <players> <texture> [<ttl>]
        root.then(Commands.m_82127_("waypoint")
                .then(Commands.m_82129_("bb_wp_name", StringArgumentType.string())
                        .then(Commands.m_82127_("text")
                                .then(buildWaypointTextChain())
                                .then(Commands.m_82129_("bb_scale", FloatArgumentType.floatArg(0.01f, 1024f))
                                        .then(buildWaypointTextChain())))

                        .then(Commands.m_82127_("texture")
                                .then(buildWaypointTextureChain())
                                .then(Commands.m_82129_("bb_scale", FloatArgumentType.floatArg(0.01f, 1024f))
                                        .then(buildWaypointTextureChain())))));

        return root;
    }

    /**
     * Subtree after 'text' when an id is given: bb_id then the text chain, or bb_id, a scale from
     * 0.01 to 1024, then the chain. A fresh chain is built for each parent.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildBillboardTextIdBranch() {
        RequiredArgumentBuilder<CommandSourceStack, String> id = Commands.m_82129_("bb_id",
                StringArgumentType.word());
        id.then(buildBillboardTextChain());
        id.then(Commands.m_82129_("bb_scale", FloatArgumentType.floatArg(0.01f, 1024f))
                .then(buildBillboardTextChain()));
        return id;
    }

    /**
     * Builds bb_pos, bb_players and then either 'ttl <0..86400> <text>' or just the greedy text,
     * which takes the rest of the input including spaces.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildBillboardTextChain() {
        RequiredArgumentBuilder<CommandSourceStack, ?> pos = Commands.m_82129_("bb_pos", Vec3Argument.m_120841_());

        RequiredArgumentBuilder<CommandSourceStack, ?> players = Commands.m_82129_("bb_players",
                EntityArgument.m_91470_());
        players.then(Commands.m_82127_("ttl")
                .then(Commands.m_82129_("bb_ttl", IntegerArgumentType.integer(0, 86400))
                        .then(Commands.m_82129_("bb_text", StringArgumentType.greedyString())
                                .executes(ctx -> executeBillboardText(ctx, IntegerArgumentType.getInteger(ctx, "bb_ttl"))))));
        // ttl 0 here lets executeBillboardText look for a ttl written at the end of the text.
        players.then(Commands.m_82129_("bb_text", StringArgumentType.greedyString())
                .executes(ctx -> executeBillboardText(ctx, 0)));

        pos.then(players);
        return pos;
    }

    /**
     * Texture counterpart of buildBillboardTextIdBranch, with the same optional scale step.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildBillboardTextureIdBranch() {
        RequiredArgumentBuilder<CommandSourceStack, String> id = Commands.m_82129_("bb_id",
                StringArgumentType.word());
        id.then(buildBillboardTextureChain());
        id.then(Commands.m_82129_("bb_scale", FloatArgumentType.floatArg(0.01f, 1024f))
                .then(buildBillboardTextureChain()));
        return id;
    }

    /**
     * bb_texture is a brigadier string, so a path with ':' or '/' must be quoted since unquoted
     * strings allow only letters, digits and _-.+; the ttl follows it as a bare number with no
     * 'ttl' keyword.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildBillboardTextureChain() {
        RequiredArgumentBuilder<CommandSourceStack, ?> pos = Commands.m_82129_("bb_pos", Vec3Argument.m_120841_());
        RequiredArgumentBuilder<CommandSourceStack, ?> players = Commands.m_82129_("bb_players",
                EntityArgument.m_91470_());
        players.then(Commands.m_82129_("bb_texture", StringArgumentType.string())
                .executes(ctx -> executeBillboardTexture(ctx, 0))
                .then(Commands.m_82129_("bb_ttl", IntegerArgumentType.integer(0, 86400))
                        .executes(ctx -> executeBillboardTexture(ctx, IntegerArgumentType.getInteger(ctx, "bb_ttl")))));
        pos.then(players);
        return pos;
    }

    /**
     * The waypoint text chain has no position: the location comes from the stored record.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildWaypointTextChain() {
        RequiredArgumentBuilder<CommandSourceStack, ?> players = Commands.m_82129_("bb_players",
                EntityArgument.m_91470_());
        players.then(Commands.m_82127_("ttl")
                .then(Commands.m_82129_("bb_ttl", IntegerArgumentType.integer(0, 86400))
                        .then(Commands.m_82129_("bb_text", StringArgumentType.greedyString())
                                .executes(ctx -> executeWaypointBillboardText(ctx,
                                        IntegerArgumentType.getInteger(ctx, "bb_ttl"))))));
        players.then(Commands.m_82129_("bb_text", StringArgumentType.greedyString())
                .executes(ctx -> executeWaypointBillboardText(ctx, 0)));
        return players;
    }

    /**
     * Texture chain for waypoints: players, quoted or plain texture string, then an optional bare
     * ttl.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildWaypointTextureChain() {
        RequiredArgumentBuilder<CommandSourceStack, ?> players = Commands.m_82129_("bb_players",
                EntityArgument.m_91470_());
        players.then(Commands.m_82129_("bb_texture", StringArgumentType.string())
                .executes(ctx -> executeWaypointBillboardTexture(ctx, 0))
                .then(Commands.m_82129_("bb_ttl", IntegerArgumentType.integer(0, 86400))
                        .executes(ctx -> executeWaypointBillboardTexture(ctx,
                                IntegerArgumentType.getInteger(ctx, "bb_ttl")))));
        return players;
    }

    /**
     * Sends a text billboard at bb_pos in the source's dimension to each target. The id is built
     * from the command, the ttl may come from the argument or from the end of the text, and the
     * text is expanded separately for each target.
     */
    private static int executeBillboardText(CommandContext<CommandSourceStack> ctx, int ttlSeconds)
            throws CommandSyntaxException {
        String id = null;
        try {
            // Absent on the branch without an id; the IllegalArgumentException is ignored and an
            // id is made below.
            id = StringArgumentType.getString(ctx, "bb_id");
        } catch (IllegalArgumentException ignored) {
        }

        // bb_pos keeps its fractional part in the packet; only the id uses the block position.
        Vec3 pos = Vec3Argument.m_120844_(ctx, "bb_pos");
        java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "bb_players");
        String text = StringArgumentType.getString(ctx, "bb_text");

        // Without an id: block coordinates plus the text's hash in hex, so the same text at the
        // same block reuses one id, e.g. '[10,64,-4]_<hex>'. With an id the block is appended:
        // 'dustbowl' at 10,64,-4 becomes 'dustbowl_[10,64,-4]', which billboard remove dustbowl
        // matches.
        if (id == null) {
            BlockPos bp = BlockPos.m_274446_(pos);
            id = String.format(Locale.ROOT, "[%d,%d,%d]", bp.m_123341_(), bp.m_123342_(), bp.m_123343_());
            if (text != null) {
                id = id + "_" + Integer.toHexString(text.hashCode());
            }
        } else {
            BlockPos bp = BlockPos.m_274446_(pos);
            id = id + String.format(Locale.ROOT, "_[%d,%d,%d]", bp.m_123341_(), bp.m_123342_(), bp.m_123343_());
        }

        // Scale stays 1.0 on branches without bb_scale, where getFloat throws.
        float scale = 1.0f;
        try {
            scale = FloatArgumentType.getFloat(ctx, "bb_scale");
        } catch (Throwable ignored) {
        }

        // Optional time-to-live suffix.
        // Supported syntaxes:
        //   <text...> (ttl <seconds>)
        //   <text...> ttl <seconds>
        int ttlParsed = ttlSeconds;
        String textParsed = text;

        // Only checked when no positive ttl argument was parsed; the explicit 'ttl <n>' form with
        // n above 0 skips this, but an explicit ttl 0 still allows a suffix.
        if (ttlParsed <= 0 && textParsed != null) {
            // Parenthesized form: 'Hello (ttl 30)' gives ttl 30 and text 'Hello'; the match must
            // end the text, trailing spaces allowed.
            Matcher mParen = Pattern
                    .compile("(?i)\\s*\\(ttl\\s+(\\d{1,5})\\)\\s*$")
                    .matcher(textParsed);
            if (mParen.find()) {
                try {
                    // At most five digits fit in an int, so parseInt cannot overflow; values above
                    // 86400 are clamped below.
                    ttlParsed = Integer.parseInt(mParen.group(1));
                    textParsed = textParsed.substring(0, mParen.start()).trim();
                } catch (Throwable ignored) {
                }
            } else {
                // The bare form needs whitespace before ttl: 'Hello ttl 30' gives ttl 30, while
                // 'Hellottl 30' is left as is.
                Matcher mTail = Pattern
                        .compile("(?i)\\s+ttl\\s+(\\d{1,5})\\s*$")
                        .matcher(textParsed);
                if (mTail.find()) {
                    try {
                        ttlParsed = Integer.parseInt(mTail.group(1));
                        textParsed = textParsed.substring(0, mTail.start()).trim();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // Clamps to 0..86400; e.g. '(ttl 99999)' becomes 86400.
        if (ttlParsed < 0) {
            ttlParsed = 0;
        } else if (ttlParsed > 86400) {
            ttlParsed = 86400;
        }

        // Checked after parsing, so with no players nothing is sent and 0 is returned.
        if (players.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No target players found (your <players> selector matched nobody)."));
            return 0;
        }

        ResourceLocation dim = ctx.getSource().m_81372_().m_46472_().m_135782_();

        int sent = 0;
        for (ServerPlayer target : players) {
            // Expanded per target since ${name}, ${uuid}, scores and selectors depend on the
            // viewing player.
            String expanded = expandBillboardText(textParsed, ctx.getSource(), target);
            // Passes color -1 and size 1.5f; the waypoint variant passes the record's argb
            // instead.
            if (sendBillboardPacket(target,
                    JmvBillboardActionS2CPacket.upsertText(id, dim, pos.f_82479_, pos.f_82480_, pos.f_82481_, expanded, -1, scale, 1.5f, ttlParsed),
                    true)) {
                sent++;
            }
        }

        final String finalId = id;
        final int sentFinal = sent;
        ctx.getSource().m_288197_(() -> Component.m_237113_("Sent billboard text '" + finalId + "' to " + sentFinal + " player(s)."),
                false);
        return sent;
    }

    /**
     * Attaches text to the waypoint stored under bb_wp_name, in any letter case, at its recorded
     * dimension and centered position, using the record's billboard id and color. ttl handling
     * matches executeBillboardText.
     */
    private static int executeWaypointBillboardText(CommandContext<CommandSourceStack> ctx, int ttlSeconds)
            throws CommandSyntaxException {
        String wpName = StringArgumentType.getString(ctx, "bb_wp_name");

        java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "bb_players");
        String text = StringArgumentType.getString(ctx, "bb_text");

        float scale = 1.0f;
        try {
            scale = FloatArgumentType.getFloat(ctx, "bb_scale");
        } catch (Throwable ignored) {
        }

        int ttlParsed = ttlSeconds;
        String textParsed = text;
        // Same suffix parsing as executeBillboardText, e.g. 'Base (ttl 60)' gives ttl 60 and text
        // 'Base'.
        if (ttlParsed <= 0 && textParsed != null) {
            Matcher mParen = Pattern
                    .compile("(?i)\\s*\\(ttl\\s+(\\d{1,5})\\)\\s*$")
                    .matcher(textParsed);
            if (mParen.find()) {
                try {
                    ttlParsed = Integer.parseInt(mParen.group(1));
                    textParsed = textParsed.substring(0, mParen.start()).trim();
                } catch (Throwable ignored) {
                }
            } else {
                Matcher mTail = Pattern
                        .compile("(?i)\\s+ttl\\s+(\\d{1,5})\\s*$")
                        .matcher(textParsed);
                if (mTail.find()) {
                    try {
                        ttlParsed = Integer.parseInt(mTail.group(1));
                        textParsed = textParsed.substring(0, mTail.start()).trim();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        if (ttlParsed < 0) {
            ttlParsed = 0;
        } else if (ttlParsed > 86400) {
            ttlParsed = 86400;
        }

        if (players.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No target players found (your <players> selector matched nobody)."));
            return 0;
        }

        // A waypoint deleted with delete_pos, or not created since the class loaded, is not found.
        WaypointRecord record = findWaypointRecord(wpName);
        if (record == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "No stored waypoint found for '" + wpName + "'. Create the waypoint first."));
            return 0;
        }

        int sent = 0;
        for (ServerPlayer target : players) {
            String expanded = expandBillboardText(textParsed, ctx.getSource(), target);
            // The id carries no position or hash, so every text sent for one waypoint uses the
            // same id, the record's billboardId.
            if (sendBillboardPacket(target,
                    JmvBillboardActionS2CPacket.upsertText(record.billboardId, record.dimension,
                            record.x, record.y, record.z, expanded,
                            record.argb, scale, 1.5f, ttlParsed),
                    true)) {
                sent++;
            }
        }

        final int sentFinal = sent;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Sent waypoint billboard text for '" + wpName + "' to " + sentFinal + " player(s)."),
                false);
        return sent;
    }

    /**
     * Texture counterpart; ttlSeconds needs no clamp since bb_ttl's type already limits it to
     * 0..86400 and the other path passes 0.
     */
    private static int executeWaypointBillboardTexture(CommandContext<CommandSourceStack> ctx, int ttlSeconds)
            throws CommandSyntaxException {
        String wpName = StringArgumentType.getString(ctx, "bb_wp_name");

        java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "bb_players");
        String texture = StringArgumentType.getString(ctx, "bb_texture");

        float scale = 1.0f;
        try {
            scale = FloatArgumentType.getFloat(ctx, "bb_scale");
        } catch (Throwable ignored) {
        }

        if (players.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No target players found (your <players> selector matched nobody)."));
            return 0;
        }

        WaypointRecord record = findWaypointRecord(wpName);
        if (record == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "No stored waypoint found for '" + wpName + "'. Create the waypoint first."));
            return 0;
        }

        int sent = 0;
        for (ServerPlayer target : players) {
            if (sendBillboardPacket(target,
                    JmvBillboardActionS2CPacket.upsertTexture(record.billboardId, record.dimension,
                            record.x, record.y, record.z, texture,
                            record.argb, scale, 1.5f, ttlSeconds),
                    true)) {
                sent++;
            }
        }

        final int sentFinal = sent;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Sent waypoint billboard texture for '" + wpName + "' to " + sentFinal + " player(s)."),
                false);
        return sent;
    }

    /**
     * Texture billboard at a position; id rules as in executeBillboardText but hashing the texture
     * string, which is never null here.
     */
    private static int executeBillboardTexture(CommandContext<CommandSourceStack> ctx, int ttlSeconds)
            throws CommandSyntaxException {
        String id = null;
        try {
            id = StringArgumentType.getString(ctx, "bb_id");
        } catch (IllegalArgumentException ignored) {
        }

        Vec3 pos = Vec3Argument.m_120844_(ctx, "bb_pos");
        java.util.Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "bb_players");
        String texture = StringArgumentType.getString(ctx, "bb_texture");

        if (id == null) {
            BlockPos bp = BlockPos.m_274446_(pos);
            id = String.format(Locale.ROOT, "[%d,%d,%d]", bp.m_123341_(), bp.m_123342_(), bp.m_123343_());
            id = id + "_" + Integer.toHexString(texture.hashCode());
        } else {
            BlockPos bp = BlockPos.m_274446_(pos);
            id = id + String.format(Locale.ROOT, "_[%d,%d,%d]", bp.m_123341_(), bp.m_123342_(), bp.m_123343_());
        }

        float scale = 1.0f;
        try {
            scale = FloatArgumentType.getFloat(ctx, "bb_scale");
        } catch (Throwable ignored) {
        }

        if (players.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No target players found (your <players> selector matched nobody)."));
            return 0;
        }

        ResourceLocation dim = ctx.getSource().m_81372_().m_46472_().m_135782_();

        int sent = 0;
        for (ServerPlayer target : players) {
            // Color -1 and size 1.5f as in the text variant; the texture string is sent as given,
            // without placeholder expansion.
            if (sendBillboardPacket(target,
                    JmvBillboardActionS2CPacket.upsertTexture(id, dim, pos.f_82479_, pos.f_82480_, pos.f_82481_, texture, -1, scale, 1.5f, ttlSeconds),
                    true)) {
                sent++;
            }
        }

        final String finalId = id;
        final int sentFinal = sent;
        ctx.getSource().m_288197_(() -> Component.m_237113_("Sent billboard texture '" + finalId + "' to " + sentFinal + " player(s)."),
                false);
        return sent;
    }

    /**
     * Single send point for billboard packets: returns false for a null target or packet, applies
     * the rate check unless bypassed, stamps the send time and sends. The stamp is written on
     * bypassed sends too, so a later checked send waits 100 ms after it.
     */
    private static boolean sendBillboardPacket(ServerPlayer target, JmvBillboardActionS2CPacket packet, boolean bypassRateLimit) {
        if (target == null || packet == null) {
            return false;
        }
        if (!bypassRateLimit && !canSendBillboardPacket(target)) {
            return false;
        }
        BILLBOARD_SEND_LAST_MS.put(target.m_20148_(), System.currentTimeMillis());
        JmvWbNetwork.sendToPlayer(target, packet);
        return true;
    }

    /**
     * Order matters: &-codes first, then ${name} and ${uuid}, then the ${score:}, ${nbt:} and
     * ${e:} passes, each on the output of the previous one, then &-codes again and a 512-character
     * cap. Each regex pass has its own catch, so a pass that throws leaves the text as it was
     * before that pass.
     */
    private static String expandBillboardText(String template, CommandSourceStack commandSource, ServerPlayer target) {
        // A null template gives an empty string, so callers never get null back.
        if (template == null) {
            return "";
        }

        // Supported placeholders:
        // ${name} -> target player name
        // ${uuid} -> target player uuid
        // ${score:objective} -> target player's score
        // ${score:objective of @selector} -> score of a specific entity
        // ${nbt:entity @selector path} -> nbt of a single entity
        // ${nbt:block x y z path} -> nbt of a block entity
        // ${nbt:storage namespace:id path} -> nbt of command storage
        // ${e:@selector} -> comma-separated list of entity names
        // Formatting:
        // &<code> uses Minecraft formatting codes (0-9a-fk-or)
        // Example: &6 = gold, &l = bold, &r = reset

        String out = template;

        // Translate &-codes to section-sign codes before substitutions.
        out = out.replaceAll("(?i)&([0-9a-fk-or])", "\u00a7$1");

        // With a null target, ${name} and ${uuid} stay in the text as written.
        if (target != null) {
            out = out.replace("${name}", target.m_36316_().getName());
            out = out.replace("${uuid}", target.m_20148_().toString());
        }

        // Selectors and relative coordinates in the later passes are evaluated against evalSource.
        // It is taken from the target when one is given, at permission level 2 so that selectors
        // resolve for a viewer who is no operator; if that throws, the command source is kept.
        CommandSourceStack evalSource = commandSource;
        try {
            if (target != null) {
                evalSource = target.m_20203_().m_81325_(2);
            }
        } catch (Throwable ignored) {
        }

        // ${score:objective} or ${score:objective of @selector}
        try {
            // Content stops at the first '}', so a selector containing braces cannot be used in a
            // score token.
            Pattern pScore = Pattern.compile("\\$\\{score:([^}]+)\\}");
            Matcher mScore = pScore.matcher(out);
            StringBuffer sbScore = new StringBuffer();
            while (mScore.find()) {
                String content = mScore.group(1).trim();
                // "-" remains when the objective is missing, the entity has no score in it or no
                // entity is resolved. A selector that fails to parse or resolve gives "".
                String replacement = "-";

                // Parse "objective of selector"
                String objName = content;
                // With a null target and no ' of ', scoreHolder is null and the token becomes '-'.
                net.minecraft.world.entity.Entity scoreHolder = target;

                // ' of ' is found in any case at an index above 0: 'kills of @p' gives objective
                // 'kills' and selector '@p'; without it the target itself holds the score.
                int ofIdx = content.toLowerCase(Locale.ROOT).indexOf(" of ");
                if (ofIdx > 0) {
                    objName = content.substring(0, ofIdx).trim();
                    String selectorStr = content.substring(ofIdx + 4).trim();

                    try {
                        // Only the text after ' of ' is parsed, and m_121139_ resolves it against
                        // evalSource.
                        EntitySelector selector = EntityArgument.m_91449_().parse(new StringReader(selectorStr));
                        scoreHolder = selector.m_121139_(evalSource);
                    } catch (Throwable t) {
                        LOGGER.warn("[jmvwp] Failed to resolve selector '{}': {}", selectorStr, t.getMessage());
                        scoreHolder = null;
                        replacement = "";
                    }
                }

                // Needs a holder, a non-empty objective name and a non-null m_81377_; otherwise
                // '-' stays.
                if (scoreHolder != null && !objName.isEmpty() && evalSource.m_81377_() != null) {
                    try {
                        Scoreboard board = evalSource.m_81377_().m_129896_();
                        Objective obj = board.m_83477_(objName);
                        if (obj != null) {
                            // Only an existing score is read, since m_83471_ creates a missing one.
                            if (board.m_83461_(scoreHolder.m_6302_(), obj)) {
                                Score score = board.m_83471_(scoreHolder.m_6302_(), obj);
                                int val = score.m_83400_();
                                LOGGER.info("[jmvwp] Resolved score for '{}' in obj '{}': {}", scoreHolder.m_6302_(), objName, val);
                                replacement = Integer.toString(val);
                            }
                        } else {
                            // Joins at most 10 entries from m_83474_ for the warning, or 'none'
                            // when there are none.
                            String available = board.m_83474_().stream()
                                    .limit(10)
                                    .reduce((a, b) -> a + ", " + b)
                                    .orElse("none");
                            LOGGER.warn("[jmvwp] Objective '{}' not found. Available: [{}]", objName, available);
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // quoteReplacement keeps '$' and backslashes in values from being read as group
                // references.
                mScore.appendReplacement(sbScore, Matcher.quoteReplacement(replacement));
            }
            // appendTail copies the text after the last token; if anything throws before this
            // point, out keeps its value from before the pass.
            mScore.appendTail(sbScore);
            out = sbScore.toString();
        } catch (Throwable ignored) {
        }

        // ${nbt:...}
        try {
            // Same brace rule as scores: nbt content ends at the first '}'.
            Pattern pNbt = Pattern.compile("\\$\\{nbt:([^}]+)\\}");
            Matcher mNbt = pNbt.matcher(out);
            StringBuffer sbNbt = new StringBuffer();
            while (mNbt.find()) {
                String content = mNbt.group(1).trim();
                // Empty is kept for unknown types, parse errors, a missing entity or block entity,
                // or a path with no match.
                String replacement = "";

                try {
                    StringReader reader = new StringReader(content);

                    // Try to read the type (block, entity, storage)
                    String type = reader.readUnquotedString();
                    reader.skipWhitespace();

                    Tag found = null;

                    if ("entity".equalsIgnoreCase(type)) {
                        EntitySelector selector = EntityArgument.m_91449_().parse(reader);
                        net.minecraft.world.entity.Entity e = selector.m_121139_(evalSource);
                        reader.skipWhitespace();
                        // The path is parsed before the null check, so a bad path fails even when
                        // no entity is found.
                        NbtPathArgument.NbtPath path = NbtPathArgument.m_99487_().parse(reader);

                        if (e != null) {
                            // The entity is written into a fresh tag and the path read from it;
                            // only the first match is used.
                            CompoundTag tag = new CompoundTag();
                            e.m_20240_(tag);
                            List<Tag> tags = path.m_99638_(tag);
                            if (!tags.isEmpty()) {
                                found = tags.get(0);
                            }
                        }
                    } else if ("block".equalsIgnoreCase(type)) {
                        Coordinates coord = BlockPosArgument.m_118239_().parse(reader);
                        // Relative coordinates such as '~ ~-1 ~' resolve against evalSource, which
                        // is the target when there is one.
                        BlockPos pos = coord.m_119568_(evalSource);
                        reader.skipWhitespace();
                        NbtPathArgument.NbtPath path = NbtPathArgument.m_99487_().parse(reader);

                        // Looked up in evalSource's level, which may differ from the command
                        // sender's level.
                        BlockEntity be = evalSource.m_81372_().m_7702_(pos);
                        if (be != null) {
                            CompoundTag tag = be.m_187480_();
                            List<Tag> tags = path.m_99638_(tag);
                            if (!tags.isEmpty()) {
                                found = tags.get(0);
                            }
                        }
                    } else if ("storage".equalsIgnoreCase(type)) {
                        // e.g. 'storage mymod:data Stats.kills' reads id mymod:data and path
                        // Stats.kills.
                        ResourceLocation id = ResourceLocationArgument.m_106984_().parse(reader);
                        reader.skipWhitespace();
                        NbtPathArgument.NbtPath path = NbtPathArgument.m_99487_().parse(reader);

                        CommandStorage storage = evalSource.m_81377_().m_129897_();
                        CompoundTag tag = storage.m_78044_(id);
                        List<Tag> tags = path.m_99638_(tag);
                        if (!tags.isEmpty()) {
                            found = tags.get(0);
                        }
                    }

                    if (found != null) {
                        replacement = found.m_7916_(); // SNBT output
                    }
                } catch (Throwable ignored) {
                }

                mNbt.appendReplacement(sbNbt, Matcher.quoteReplacement(replacement));
            }
            mNbt.appendTail(sbNbt);
            out = sbNbt.toString();
        } catch (Throwable ignored) {
        }

        // ${e:@selector} -> comma-separated list of entity names
        try {
            // Selector text is limited to 1 to 200 characters without '}'; longer tokens are left
            // unexpanded.
            Pattern pEnt = Pattern.compile("\\$\\{e:([^}]{1,200})\\}");
            Matcher mEnt = pEnt.matcher(out);
            StringBuffer sbEnt = new StringBuffer();
            int replaced = 0;
            // At most 16 tokens are expanded; once the limit is hit, appendTail copies the rest,
            // leaving later tokens as written.
            while (mEnt.find() && replaced < 16) {
                String selectorText = mEnt.group(1);
                String replacement = "";

                try {
                    // Parsed with m_91460_ and resolved with m_121160_ against evalSource; a
                    // failure leaves an empty replacement.
                    EntitySelector selector = EntityArgument.m_91460_().parse(new StringReader(selectorText));
                    java.util.Collection<? extends net.minecraft.world.entity.Entity> entities = selector.m_121160_(evalSource);

                    StringBuilder names = new StringBuilder();
                    int count = 0;
                    for (net.minecraft.world.entity.Entity e : entities) {
                        // After 10 names one '...' is added and the loop stops: 12 matches give
                        // ten names then ', ...'.
                        if (count >= 10) {
                            if (names.length() > 0) names.append(", ");
                            names.append("...");
                            break;
                        }
                        String n = e.m_7755_().getString();
                        // Each name is cut to 64 characters before joining.
                        if (n.length() > 64) {
                            n = n.substring(0, 64);
                        }
                        if (names.length() > 0) names.append(", ");
                        names.append(n);
                        count++;
                    }
                    replacement = names.toString();
                } catch (Throwable ignored) {
                }

                // The joined list is cut to 256 characters, even in the middle of a name.
                if (replacement.length() > 256) {
                    replacement = replacement.substring(0, 256);
                }

                mEnt.appendReplacement(sbEnt, Matcher.quoteReplacement(replacement));
                replaced++;
            }
            mEnt.appendTail(sbEnt);
            out = sbEnt.toString();
        } catch (Throwable ignored) {
        }

        // Expand formatting codes after token substitution.
        if (out != null) {
            // Second pass converts &-codes that arrived through substituted values, e.g. a storage
            // string '&6Gold' becomes gold text.
            out = out.replaceAll("(?i)&([0-9a-fk-or])", "\u00a7$1");
        }

        // Final length cap of 512 characters on the expanded text.
        if (out.length() > 512) {
            out = out.substring(0, 512);
        }
        return out;
    }

    /**
     * Allows a send when there is no earlier stamp or at least 100 ms have passed, and then stamps
     * now: last 1000 and now 1050 refuse, now 1100 allows. A refused call leaves the stamp
     * unchanged.
     */
    private static boolean canSendBillboardPacket(ServerPlayer target) {
        if (target == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        UUID id = target.m_20148_();
        Long last = BILLBOARD_SEND_LAST_MS.get(id);
        if (last != null && now - last.longValue() < BILLBOARD_SEND_MIN_INTERVAL_MS) {
            return false;
        }
        BILLBOARD_SEND_LAST_MS.put(id, now);
        return true;
    }

    /**
     * Ignores a null name or dimension; otherwise stores under the lower-cased name, so 'Home' and
     * 'HOME' share one entry and the latest create wins.
     */
    private static void rememberWaypoint(String name, String billboardId, ResourceLocation dimension,
            double x, double y, double z, int rgb) {
        if (name == null || dimension == null) {
            return;
        }
        String key = name.toLowerCase(Locale.ROOT);
        LAST_WAYPOINTS.put(key, new WaypointRecord(name, billboardId, dimension, x, y, z, rgb));
    }

    /**
     * Case-insensitive lookup using the same lower-casing; returns null for a null or unknown
     * name.
     */
    private static WaypointRecord findWaypointRecord(String name) {
        if (name == null) {
            return null;
        }
        return LAST_WAYPOINTS.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Immutable holder of a billboard id, a dimension and a position.
     */
    private static final class BillboardPayload {
        private final String id;
        private final ResourceLocation dimension;
        private final double x;
        private final double y;
        private final double z;

        private BillboardPayload(String id, ResourceLocation dimension, double x, double y, double z) {
            this.id = id;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Hangs wp_icon, wp_color, wp_origin, wp_persistent and wp_announce in that order under the
     * given players node, each one able to end the command, and returns that same node so callers
     * keep its type. Arguments after the last one given are not read, so their defaults apply.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, ?>> T attachCreatePosOptionalArgs(T playersArg) {
        // Note: chain uses strict left-to-right parsing.
        // Supported inputs:
        // players -> (default icon/color, persistent)
        // players <icon>
        // players <icon> <color>
        // players <icon> <color> <origin>
        // players <icon> <color> <origin> <persistent>
        // players <icon> <color> <origin> <persistent> <announce>

        RequiredArgumentBuilder<CommandSourceStack, String> icon = Commands.m_82129_("wp_icon",
                StringArgumentType.string());
        // Icon only: color and origin null, persistent true, announce false.
        icon.executes(ctx -> executeCreatePos(ctx, StringArgumentType.getString(ctx, "wp_icon"), null, null, true,
                false));

        RequiredArgumentBuilder<CommandSourceStack, String> color = Commands.m_82129_("wp_color",
                StringArgumentType.string());
        color.executes(ctx -> executeCreatePos(ctx, StringArgumentType.getString(ctx, "wp_icon"),
                StringArgumentType.getString(ctx, "wp_color"), null, true, false));

        // Origin is a single word; unknown values become external in parseOrigin.
        RequiredArgumentBuilder<CommandSourceStack, String> origin = Commands.m_82129_("wp_origin",
                StringArgumentType.word());
        origin.executes(ctx -> executeCreatePos(ctx, StringArgumentType.getString(ctx, "wp_icon"),
                StringArgumentType.getString(ctx, "wp_color"), StringArgumentType.getString(ctx, "wp_origin"), true,
                false));

        RequiredArgumentBuilder<CommandSourceStack, Boolean> persistent = Commands.m_82129_("wp_persistent",
                BoolArgumentType.bool());
        persistent.executes(ctx -> executeCreatePos(ctx, StringArgumentType.getString(ctx, "wp_icon"),
                StringArgumentType.getString(ctx, "wp_color"), StringArgumentType.getString(ctx, "wp_origin"),
                BoolArgumentType.getBool(ctx, "wp_persistent"), false));

        // Optional trailing announce toggle.
        persistent.then(Commands.m_82129_("wp_announce", BoolArgumentType.bool())
                .executes(ctx -> executeCreatePos(ctx, StringArgumentType.getString(ctx, "wp_icon"),
                        StringArgumentType.getString(ctx, "wp_color"), StringArgumentType.getString(ctx, "wp_origin"),
                        BoolArgumentType.getBool(ctx, "wp_persistent"), BoolArgumentType.getBool(ctx, "wp_announce"))));

        // Wired tail first, so each node is fully built before it is attached to its parent.
        origin.then(persistent);
        color.then(origin);
        icon.then(color);
        playersArg.then(icon);
        return playersArg;
    }

    /**
     * Same chain as attachCreatePosOptionalArgs, ending in executeCreateEntity instead.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, ?>> T attachCreateEntityOptionalArgs(
            T playersArg) {
        RequiredArgumentBuilder<CommandSourceStack, String> icon = Commands.m_82129_("wp_icon",
                StringArgumentType.string());
        icon.executes(ctx -> executeCreateEntity(ctx, StringArgumentType.getString(ctx, "wp_icon"), null, null, true, false));

        RequiredArgumentBuilder<CommandSourceStack, String> color = Commands.m_82129_("wp_color",
                StringArgumentType.string());
        color.executes(ctx -> executeCreateEntity(ctx, StringArgumentType.getString(ctx, "wp_icon"),
                StringArgumentType.getString(ctx, "wp_color"), null, true, false));

        RequiredArgumentBuilder<CommandSourceStack, String> origin = Commands.m_82129_("wp_origin",
                StringArgumentType.word());
        origin.executes(ctx -> executeCreateEntity(ctx, StringArgumentType.getString(ctx, "wp_icon"),
                StringArgumentType.getString(ctx, "wp_color"), StringArgumentType.getString(ctx, "wp_origin"), true,
                false));

        RequiredArgumentBuilder<CommandSourceStack, Boolean> persistent = Commands.m_82129_("wp_persistent",
                BoolArgumentType.bool());
        persistent.executes(ctx -> executeCreateEntity(ctx, StringArgumentType.getString(ctx, "wp_icon"),
                StringArgumentType.getString(ctx, "wp_color"), StringArgumentType.getString(ctx, "wp_origin"),
                BoolArgumentType.getBool(ctx, "wp_persistent"), false));

        // Optional trailing announce toggle.
        persistent.then(Commands.m_82129_("wp_announce", BoolArgumentType.bool())
                .executes(ctx -> executeCreateEntity(ctx, StringArgumentType.getString(ctx, "wp_icon"),
                        StringArgumentType.getString(ctx, "wp_color"), StringArgumentType.getString(ctx, "wp_origin"),
                        BoolArgumentType.getBool(ctx, "wp_persistent"), BoolArgumentType.getBool(ctx, "wp_announce"))));

        origin.then(persistent);
        color.then(origin);
        icon.then(color);
        playersArg.then(icon);
        return playersArg;
    }

    /**
     * Keyword form 'name <n> pos <p> players <sel>' uses the same argument names as the positional
     * form, so executeCreatePos serves both.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildCreatePosKeywordBranch() {
        ArgumentBuilder<CommandSourceStack, ?> playersBranch = Commands.m_82129_("wp_players",
                EntityArgument.m_91470_())
                .executes(ctx -> executeCreatePos(ctx, null, null, null, true, false));
        attachCreatePosOptionalArgs(playersBranch);
        return Commands.m_82127_("name")
                .then(Commands.m_82129_("wp_name", StringArgumentType.string())
                        .then(Commands.m_82127_("pos")
                                .then(Commands.m_82129_("wp_pos", Vec3Argument.m_120841_())
                                        .then(Commands.m_82127_("players")
                                                .then(playersBranch)))));
    }

    /**
     * Keyword form 'name <n> entities <sel> players <sel>', read by executeCreateEntity through
     * the same argument names.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildCreateEntityKeywordBranch() {
        ArgumentBuilder<CommandSourceStack, ?> playersBranch = Commands.m_82129_("wp_players",
                EntityArgument.m_91470_())
                .executes(ctx -> executeCreateEntity(ctx, null, null, null, true, false));
        attachCreateEntityOptionalArgs(playersBranch);
        return Commands.m_82127_("name")
                .then(Commands.m_82129_("wp_name", StringArgumentType.string())
                        .then(Commands.m_82127_("entities")
                                .then(Commands.m_82129_("wp_entities", EntityArgument.m_91460_())
                                        .then(Commands.m_82127_("players")
                                                .then(playersBranch)))));
    }

    /**
     * Fills a WaypointPayload and serializes it with GSON. X and Z are multiplied by 8 in the
     * nether, so nether block 10,64,-4 is sent as 80,64,-32 with dimension minecraft:the_nether; Y
     * is never scaled.
     */
    private static String buildCreatePayloadJson(String name, BlockPos pos, String dimension, int rgb, String icon,
            String origin,
            boolean persistent) {
        int storedX = pos.m_123341_();
        int storedZ = pos.m_123343_();
        if (dimension != null && "minecraft:the_nether".equalsIgnoreCase(dimension)) {
            storedX *= 8;
            storedZ *= 8;
        }

        WaypointPayload payload = new WaypointPayload();
        payload.name = name;
        payload.x = storedX;
        payload.y = pos.m_123342_();
        payload.z = storedZ;
        // The id uses the same scaled coordinates and a hash of the icon.
        payload.id = buildId(name, pos, dimension, icon);
        payload.icon = icon;
        payload.enable = true;
        payload.type = "Normal";
        payload.origin = origin;

        // Keeps the low 24 bits and also sends the channels separately: 0xFF8800 gives r 255, g
        // 136, b 0.
        int safeRgb = rgb & 0x00FFFFFF;
        payload.color = safeRgb;
        payload.r = (safeRgb >>> 16) & 0xFF;
        payload.g = (safeRgb >>> 8) & 0xFF;
        payload.b = safeRgb & 0xFF;

        payload.persistent = persistent;
        payload.dimensions = Collections.singletonList(dimension);
        return GSON.toJson(payload);
    }

    /**
     * Builds the id from the name, the stored position and a hash of the icon, so the same name at
     * the same spot with another icon gets another id. Example for overworld "Home" at 10,64,-4:
     * the raw "Home_10,64,-4_<hex>" becomes "Home_10-64--4_<hex>". cssSafe keeps the minus sign,
     * so a z of 4 yields another id, "Home_10-64-4_<hex>".
     */
    private static String buildId(String name, BlockPos pos, String dimension, String contentHashSource) {
        int storedX = pos.m_123341_();
        int storedZ = pos.m_123343_();
        if (dimension != null && "minecraft:the_nether".equalsIgnoreCase(dimension)) {
            storedX *= 8;
            storedZ *= 8;
        }

        // Example in the nether: 'Home' at 10,64,-4 gives raw 'Home_80,64,-32_<hex>' and then
        // 'Home_80-64--32_<hex>'.
        String raw = name + "_" + storedX + "," + pos.m_123342_() + "," + storedZ;
        if (contentHashSource != null) {
            raw = raw + "_" + Integer.toHexString(contentHashSource.hashCode());
        }
        return cssSafe(raw);
    }

    /**
     * Accepts '#RRGGBB', '0x' followed by hex, a bare six-digit hex string or a decimal integer,
     * keeping the low 24 bits; anything unparsable, blank or null gives fallback.
     */
    private static int parseRgb(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        String s = value.trim();
        if (s.isEmpty()) {
            return fallback;
        }

        try {
            if (s.startsWith("#")) {
                s = s.substring(1);
                // e.g. '#FF8800' gives 0xFF8800; a lone '#' leaves an empty string, which fails to
                // parse and yields fallback.
                return (int) (Long.parseLong(s, 16) & 0x00FFFFFFL);
            }
            if (s.startsWith("0x") || s.startsWith("0X")) {
                s = s.substring(2);
                return (int) (Long.parseLong(s, 16) & 0x00FFFFFFL);
            }
            // If it looks like a 6-digit hex string, treat it as hex.
            if (s.length() == 6 && s.chars().allMatch(ch -> Character.digit(ch, 16) != -1)) {
                // Six hex digits win over decimal: '123456' is read as 0x123456, not as decimal
                // 123456.
                return (int) (Long.parseLong(s, 16) & 0x00FFFFFFL);
            }
            // Otherwise treat it as a Minecraft color *integer* (RGB).
            return Integer.parseInt(s) & 0x00FFFFFF;
        } catch (Exception e) {
            // A NumberFormatException from any branch lands here and yields fallback.
            return fallback;
        }
    }

    /**
     * Trims and lower-cases; a value without ':' must be one of the aliases below, and anything
     * with ':' is parsed as a resource location, e.g. 'Minecraft:Foo' becomes 'minecraft:foo'.
     * Unknown aliases or a null from m_135820_ give fallback.
     */
    private static String parseIcon(String value, String fallback) {
        String s = (value == null) ? "" : value.trim();
        if (s.isEmpty()) {
            return fallback;
        }
        String normalized = s.toLowerCase(Locale.ROOT);

        // Allow full resource locations like "minecraft:foo" or "modid:foo".
        if (!normalized.contains(":")) {
            // e.g. 'DOT' maps to journeymap:ui/img/marker-dot-32.png; 'dot-arrow' and 'dot_arrow'
            // are the same alias.
            String mapped = switch (normalized) {
                // Classic JourneyMap waypoint
                case "waypoint", "default" -> "journeymap:ui/img/waypoint-icon.png";
                case "dot" -> "journeymap:ui/img/marker-dot-32.png";
                case "dot_arrow", "dot-arrow" -> "journeymap:ui/img/marker-dot-arrow-32.png";
                case "chevron" -> "journeymap:ui/img/marker-chevron-32.png";
                case "grid" -> "journeymap:ui/img/grid.png";
                case "grid_region", "grid-region" -> "journeymap:ui/img/grid-region.png";
                case "region" -> "journeymap:ui/img/region.png";
                case "death", "deathpoint" -> "journeymap:ui/img/waypoint-death-icon.png";
                default -> null;
            };
            if (mapped == null) {
                return fallback;
            }
            ResourceLocation mappedRl = ResourceLocation.m_135820_(mapped);
            return (mappedRl == null) ? fallback : mappedRl.toString();
        }

        ResourceLocation rl = ResourceLocation.m_135820_(normalized);
        return (rl == null) ? fallback : rl.toString();
    }

    /**
     * Only server, command, external, external-force and temp pass, after trimming and
     * lower-casing: ' SERVER ' gives 'server', 'foo' gives 'external'.
     */
    private static String parseOrigin(String originArg) {
        if (originArg == null) {
            return DEFAULT_ORIGIN;
        }
        String o = originArg.trim();
        if (o.isEmpty()) {
            return DEFAULT_ORIGIN;
        }
        o = o.toLowerCase(Locale.ROOT);
        return switch (o) {
            case "server", "command", "external", "external-force", "temp" -> o;
            default -> DEFAULT_ORIGIN;
        };
    }

    /**
     * Collapses each run of characters that are neither [A-Za-z0-9_-] nor a letter of any script
     * into one "-". A "-" itself is kept, so a minus sign stays apart from the separator before
     * it. For example "[10,64,-4]" becomes "-10-64--4-" and "My Base #2" becomes "My-Base-2".
     * Null becomes "".
     */
    private static String cssSafe(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replaceAll("[^\\w\\p{L}-]+", "-");
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again; a name with one quote gains exactly one backslash before it.
     */
    private static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        // Minimal JSON string escaping for quotes/backslashes (names are user-supplied).
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Field names are the JSON keys of the payload, so renaming one changes what is sent; Gson
     * fills the keys by reflection, and color is boxed so it is left out when null.
     */
    private static final class WaypointPayload {
        String id;
        String name;
        String icon;
        boolean enable;
        String type;
        String origin;
        int x;
        int y;
        int z;
        int r;
        int g;
        int b;
        Integer color;
        boolean persistent;
        List<String> dimensions;
    }
}
