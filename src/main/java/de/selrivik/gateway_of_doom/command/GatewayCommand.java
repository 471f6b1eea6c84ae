/*
 * Registers the operator-only "/doom" command tree and a separate "/gateway test" tree with
 * Brigadier, and implements each branch as a static handler that returns the command's result
 * count. Handlers read the singleton GatewayConfig, open and close gateways through GatewayApi,
 * and report back with translatable chat messages. The config-changing handlers (reload and the
 * defaults actions) share one order of steps after a successful load or save: rebuild the mob drop
 * index, reload the automatic scheduler, reload server resources, then sync the config to clients.
 * The cleanup handlers discard tagged mobs level by level and force-close active portals.
 */
package de.selrivik.gateway_of_doom.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.api.GatewaySpawnFailure;
import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;
import de.selrivik.gateway_of_doom.api.GatewaySpawnResult;
import de.selrivik.gateway_of_doom.automation.GatewayAutomaticScheduler;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.diagnostic.GatewayDiagnosticTest;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.item.ModItems;
import de.selrivik.gateway_of_doom.network.OpenConfigS2CPayload;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless holder of the command tree and its handlers; every member is static and the class is
 * used only through register.
 */
public class GatewayCommand {

    /**
     * Gamemaster permission check placed on the whole /doom root, so every subcommand below needs
     * it; the test branches add a stricter owner check on top.
     */
    private static final Predicate<CommandSourceStack> ADMIN =
            s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    /**
     * Tab completion for profile arguments: a profile is offered when its lowercased id starts
     * with the lowercased typed text, and every profile is offered while nothing is typed yet. For
     * example, typing "Ha" becomes "ha" and matches an id "hard". Matching looks only at ids,
     * while the translated display name is shown as the suggestion's tooltip.
     */
    private static final SuggestionProvider<CommandSourceStack> PROFILE_SUGGESTIONS =
            (ctx, builder) -> {
                String remaining = builder.getRemaining().toLowerCase();
                for (GatewayConfig.DifficultyConfig p : GatewayConfig.getInstance().getProfiles().values()) {
                    // The display name is resolved for every profile, including those the check
                    // below then skips.
                    String name = Component.translatable(p.getDisplayName()).getString();
                    if (p.getId().toLowerCase().startsWith(remaining) || remaining.isEmpty()) {
                        builder.suggest(p.getId(), Component.literal(name));
                    }
                }
                return builder.buildFuture();
            };

    /**
     * Brigadier checks argument ranges before any handler runs, so eyeGive only ever receives a
     * count between 1 and 64. The "key" branch is a second spelling that reuses the "eye" argument
     * name, so both call eyeGive in the same way. Gateway forms without coordinates use the
     * source's own position, and every "force" literal passes respectPortalLimits as false.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("doom")
                .requires(ADMIN)

                // /doom
                .executes(GatewayCommand::openMenu)

                // /doom menu
                .then(Commands.literal("menu")
                    .executes(GatewayCommand::openMenu))

                // /doom config
                .then(Commands.literal("config")
                    .executes(GatewayCommand::openMenu))

                // /doom eye give <profile> [count]
                .then(Commands.literal("eye")
                    .then(Commands.literal("give")
                        .then(Commands.argument("eye", StringArgumentType.word())
                            .suggests(PROFILE_SUGGESTIONS)
                            .executes(ctx -> eyeGive(ctx, StringArgumentType.getString(ctx, "eye"), 1))
                            .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> eyeGive(ctx,
                                    StringArgumentType.getString(ctx, "eye"),
                                    IntegerArgumentType.getInteger(ctx, "count"))))))) 

                // /doom key give <profile> [count] (alias for eye give)
                .then(Commands.literal("key")
                    .then(Commands.literal("give")
                        .then(Commands.argument("eye", StringArgumentType.word())
                            .suggests(PROFILE_SUGGESTIONS)
                            .executes(ctx -> eyeGive(ctx, StringArgumentType.getString(ctx, "eye"), 1))
                            .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> eyeGive(ctx,
                                    StringArgumentType.getString(ctx, "eye"),
                                    IntegerArgumentType.getInteger(ctx, "count"))))))) 

                // /doom gateway open <profile> [x y z] [force]
                // /doom gateway open <profile> <x y z> exact [force]
                // /doom gateway list
                // /doom gateway close nearest
                // /doom gateway close <uuid>
                .then(Commands.literal("gateway")
                    .then(Commands.literal("open")
                        .then(Commands.argument("profile", StringArgumentType.word())
                            .suggests(PROFILE_SUGGESTIONS)
                            .executes(ctx -> openGateway(ctx,
                                    StringArgumentType.getString(ctx, "profile"),
                                    ctx.getSource().getPosition(), GatewaySpawnRequest.Placement.SAFE_GROUND))
                            .then(Commands.literal("force")
                                .executes(ctx -> openGateway(ctx,
                                        StringArgumentType.getString(ctx, "profile"),
                                        ctx.getSource().getPosition(), GatewaySpawnRequest.Placement.SAFE_GROUND, false)))
                            .then(Commands.argument("position", Vec3Argument.vec3())
                                .executes(ctx -> openGateway(ctx,
                                        StringArgumentType.getString(ctx, "profile"),
                                        Vec3Argument.getVec3(ctx, "position"), GatewaySpawnRequest.Placement.SAFE_GROUND))
                                .then(Commands.literal("force")
                                    .executes(ctx -> openGateway(ctx,
                                            StringArgumentType.getString(ctx, "profile"),
                                            Vec3Argument.getVec3(ctx, "position"), GatewaySpawnRequest.Placement.SAFE_GROUND, false)))
                                .then(Commands.literal("exact")
                                    .executes(ctx -> openGateway(ctx,
                                            StringArgumentType.getString(ctx, "profile"),
                                            Vec3Argument.getVec3(ctx, "position"), GatewaySpawnRequest.Placement.EXACT))
                                    .then(Commands.literal("force")
                                        .executes(ctx -> openGateway(ctx,
                                                StringArgumentType.getString(ctx, "profile"),
                                                Vec3Argument.getVec3(ctx, "position"), GatewaySpawnRequest.Placement.EXACT, false)))))))
                    .then(Commands.literal("list")
                        .executes(GatewayCommand::listGateways))
                    .then(Commands.literal("close")
                        .then(Commands.literal("nearest")
                            .executes(GatewayCommand::closeNearestGateway))
                        .then(Commands.argument("uuid", StringArgumentType.word())
                            .executes(GatewayCommand::closeGatewayById)))) 

                // /doom reload
                .then(Commands.literal("reload")
                    .executes(GatewayCommand::reload))

                // /doom reset (alias for defaults restore)
                .then(Commands.literal("reset")
                    .executes(GatewayCommand::reset))

                // /doom portals vanilla|custom
                .then(Commands.literal("portals")
                    .then(Commands.literal("vanilla")
                        .executes(ctx -> defaultsAction(ctx, GatewayConfig.DefaultsAction.VANILLA)))
                    .then(Commands.literal("custom")
                        .executes(ctx -> defaultsAction(ctx, GatewayConfig.DefaultsAction.CUSTOM))))

                // /doom defaults keep|add|switch|restore
                .then(Commands.literal("defaults")
                    .then(Commands.literal("keep")
                        .executes(ctx -> defaultsAction(ctx, GatewayConfig.DefaultsAction.KEEP)))
                    .then(Commands.literal("add")
                        .executes(ctx -> defaultsAction(ctx, GatewayConfig.DefaultsAction.ADD)))
                    .then(Commands.literal("switch")
                        .executes(ctx -> defaultsAction(ctx, GatewayConfig.DefaultsAction.SWITCH)))
                    .then(Commands.literal("restore")
                        .executes(ctx -> defaultsAction(ctx, GatewayConfig.DefaultsAction.RESTORE))))

                // /doom cleanup
                .then(Commands.literal("cleanup")
                    .executes(GatewayCommand::cleanupAll)
                    .then(Commands.literal("mobs")
                        .executes(GatewayCommand::cleanupMobs)))

                // /doom test [status|stop]
                .then(Commands.literal("test")
                    .requires(GatewayCommand::testCommandAvailable)
                    .executes(context -> GatewayDiagnosticTest.start(context.getSource()))
                    .then(Commands.literal("status")
                        .executes(context -> GatewayDiagnosticTest.status(context.getSource())))
                    .then(Commands.literal("stop")
                        .executes(context -> GatewayDiagnosticTest.stop(context.getSource())))));

        // Second root that exposes only the diagnostic test commands. The whole root is hidden
        // from sources that fail testCommandAvailable, and unlike /doom it has no gamemaster check
        // of its own.
        dispatcher.register(Commands.literal("gateway")
                .requires(GatewayCommand::testCommandAvailable)
                .then(Commands.literal("test")
                    .executes(context -> GatewayDiagnosticTest.start(context.getSource()))
                    .then(Commands.literal("status")
                        .executes(context -> GatewayDiagnosticTest.status(context.getSource())))
                    .then(Commands.literal("stop")
                        .executes(context -> GatewayDiagnosticTest.stop(context.getSource())))));
    }

    /**
     * Needs owner permission, and then either the config flag or a test that is already running.
     * Because a running test is enough, status and stop stay available while a test runs even
     * after the flag is switched off.
     */
    private static boolean testCommandAvailable(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_OWNER)
                && (GatewayConfig.getInstance().isDiagnosticTestCommandsEnabled()
                || GatewayDiagnosticTest.isRunning(source.getServer()));
    }

    // ── /doom – open menu ──────────────────────────────────────────────

    private static int openMenu(CommandContext<CommandSourceStack> ctx) {
        // getPlayer returns null for sources that are not players, such as the server console, so
        // the menu is refused for them with result 0.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("doom.menu.players_only").withStyle(ChatFormatting.RED), false);
            return 0;
        }
        // Sends the whole editable config export to the player's client in one payload; nothing on
        // the server changes here.
        ServerPlayNetworking.send(player, new OpenConfigS2CPayload(GatewayConfig.getInstance().exportForEditing()));
        return 1;
    }

    // ── Profile lookup helper ──────────────────────────────────────────

    private static GatewayConfig.DifficultyConfig resolveProfile(String input) {
        // Lookup runs in two stages. The first is an exact id lookup on the input lowercased with
        // Locale.ROOT, so "HARD" finds id "hard".
        GatewayConfig cfg = GatewayConfig.getInstance();
        GatewayConfig.DifficultyConfig byId = cfg.getProfile(input.toLowerCase(Locale.ROOT));
        if (byId != null) return byId;
        // Second stage: scan every profile and match the input either case-insensitively against
        // the translated display name or exactly against the raw display-name key. The first match
        // in the map's iteration order wins, and null means nothing matched in either stage.
        for (GatewayConfig.DifficultyConfig c : cfg.getProfiles().values()) {
            String resolved = Component.translatable(c.getDisplayName()).getString();
            if (input.equalsIgnoreCase(resolved) || input.equals(c.getDisplayName())) return c;
        }
        return null;
    }

    // ── /doom key give / eye give ──────────────────────────────────────

    private static int eyeGive(CommandContext<CommandSourceStack> ctx, String input, int count) {
        // Trimmed before lookup, and the trimmed text is also what the not-found message echoes.
        String q = input.trim();
        GatewayConfig.DifficultyConfig p = resolveProfile(q);
        if (p == null) {
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("doom.cmd.eye.not_found", q).withStyle(ChatFormatting.RED), false);
            return 0;
        }
        // The profile is checked before the player, so a console sender with a bad profile name
        // gets the not-found message rather than the players-only one.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("doom.menu.players_only").withStyle(ChatFormatting.RED), false);
            return 0;
        }
        // The stack holds the requested count, from 1 to 64, of the profile's eye item.
        ItemStack stack = ModItems.createEyeStack(p, count);
        // When addItem cannot store the stack, the stack left after the attempt is dropped at the
        // player's feet instead, and the command still counts as a success.
        if (!player.addItem(stack)) {
            // Inventory full - drop on ground.
            player.drop(stack, false, Prediction.SERVER_ONLY);
        }
        // The true flag also broadcasts the message to other operators, and the message reports
        // the requested count, not how many items reached the inventory.
        ctx.getSource().sendSuccess(
                () -> Component.translatable("doom.cmd.eye.given",
                        count, Component.translatable(p.getDisplayName())).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ── /doom gateway open ─────────────────────────────────────────────

    private static int openGateway(CommandContext<CommandSourceStack> ctx, String profileId,
                                    Vec3 position, GatewaySpawnRequest.Placement placement) {
        // Non-force overload: it always respects portal limits, so only the "force" branches reach
        // the five-argument form with false.
        return openGateway(ctx, profileId, position, placement, true);
    }

    private static int openGateway(CommandContext<CommandSourceStack> ctx, String profileId,
                                    Vec3 position, GatewaySpawnRequest.Placement placement,
                                    boolean respectPortalLimits) {
        // The owner is the sender's UUID, or null for a source that is not a player. The source is
        // tagged COMMAND, with the sender's text name as its id, so GatewayApi can tell command
        // spawns apart from others.
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = source.getPlayer();
        GatewaySpawnRequest request = GatewaySpawnRequest
                .builder(source.getLevel(), position, profileId)
                .owner(player == null ? null : player.getUUID())
                .placement(placement)
                .source(GatewaySpawnRequest.Source.COMMAND)
                .sourceId(source.getTextName())
                .respectPortalLimits(respectPortalLimits)
                .build();
        // GatewayApi decides whether and where the gateway opens; with SAFE_GROUND placement the
        // final position can differ from the requested one.
        GatewaySpawnResult result = GatewayApi.open(request);
        if (!result.succeeded()) {
            source.sendFailure(Component.translatable("doom.cmd.gateway.open_failed",
                    spawnFailureText(result.failure())).withStyle(ChatFormatting.RED));
            return 0;
        }
        // The success message reports the position the API returned, formatted to one decimal with
        // Locale.ROOT so the decimal separator is always a dot; for example 12.345 becomes "12.3".
        Vec3 spawned = result.position();
        source.sendSuccess(
                () -> Component.translatable("doom.cmd.gateway.opened",
                        profileId,
                        String.format(Locale.ROOT, "%.1f", spawned.x),
                        String.format(Locale.ROOT, "%.1f", spawned.y),
                        String.format(Locale.ROOT, "%.1f", spawned.z))
                        .withStyle(ChatFormatting.GREEN),
                true);
        return 1;
    }

    /**
     * Builds the translation key from the failure constant's lowercased name, so a constant
     * SOME_REASON maps to "doom.spawn.failure.some_reason". Every constant therefore needs a
     * matching language entry, or the raw key is shown.
     */
    private static Component spawnFailureText(GatewaySpawnFailure failure) {
        return Component.translatable("doom.spawn.failure."
                + failure.name().toLowerCase(Locale.ROOT));
    }

    // ── /doom gateway list ─────────────────────────────────────────────

    private static int listGateways(CommandContext<CommandSourceStack> ctx) {
        // The header count and the return value both use the full list size, which also counts any
        // entries that the loop below skips because they are already removed.
        List<GatewayPortalEntity> gateways = GatewayApi.activeGateways();
        ctx.getSource().sendSuccess(
                () -> Component.translatable("doom.cmd.gateway.list", gateways.size())
                        .withStyle(ChatFormatting.YELLOW), false);
        for (GatewayPortalEntity gateway : gateways) {
            if (gateway.isRemoved()) continue;
            // Each line shows the UUID, profile id, block coordinates and dimension id; the UUID
            // printed here is the form that "close <uuid>" accepts.
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("doom.cmd.gateway.list_entry",
                            gateway.getUUID().toString(),
                            gateway.getProfileId(),
                            gateway.blockPosition().getX(),
                            gateway.blockPosition().getY(),
                            gateway.blockPosition().getZ(),
                            gateway.level().dimension().identifier().toString()),
                    false);
        }
        return gateways.size();
    }

    // ── /doom gateway close ────────────────────────────────────────────

    private static int closeNearestGateway(CommandContext<CommandSourceStack> ctx) {
        // Only gateways in the sender's own level are candidates, since distances across
        // dimensions are meaningless.
        CommandSourceStack source = ctx.getSource();
        GatewayPortalEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (GatewayPortalEntity gateway : GatewayApi.activeGateways()) {
            if (gateway.isRemoved() || gateway.level() != source.getLevel()) continue;
            // Squared distance is enough for comparison and avoids a square root. The strict "<"
            // keeps the first gateway found when two are equally close.
            double distance = gateway.position().distanceToSqr(source.getPosition());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = gateway;
            }
        }
        if (nearest == null) {
            source.sendFailure(Component.translatable("doom.cmd.gateway.none")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The UUID is read before forceClose so the confirmation can name the gateway that was
        // closed.
        UUID id = nearest.getUUID();
        nearest.forceClose();
        source.sendSuccess(
                () -> Component.translatable("doom.cmd.gateway.closed", id.toString())
                        .withStyle(ChatFormatting.YELLOW),
                true);
        return 1;
    }

    /**
     * A malformed string makes UUID.fromString throw IllegalArgumentException. That exception is
     * swallowed, so a malformed id and an unknown id both fall through to the same not-found
     * message, which echoes the raw input.
     */
    private static int closeGatewayById(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "uuid");
        try {
            UUID id = UUID.fromString(raw);
            // GatewayApi.close returning false, meaning no such gateway, also falls through to the
            // not-found reply below.
            if (GatewayApi.close(id)) {
                ctx.getSource().sendSuccess(
                        () -> Component.translatable("doom.cmd.gateway.closed", raw)
                                .withStyle(ChatFormatting.YELLOW),
                        true);
                return 1;
            }
        } catch (IllegalArgumentException ignored) {
        }
        ctx.getSource().sendFailure(Component.translatable("doom.cmd.gateway.not_found", raw)
                .withStyle(ChatFormatting.RED));
        return 0;
    }

    // ── /doom reload ───────────────────────────────────────────────────

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // Reloads the config from storage with the server's registries. On failure it reports an
        // error and stops before any of the follow-up steps run.
        if (!GatewayConfig.getInstance().loadWithRegistry(ctx.getSource().getServer().registryAccess())) {
            ctx.getSource().sendFailure(Component.translatable("doom.menu.save_error")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Same follow-up order as in defaultsAction: mob drop index, scheduler, server resources,
        // then the client sync last, so clients receive the config that everything else was
        // rebuilt from.
        Gateway_of_doom.rebuildMobDropIndex();
        GatewayAutomaticScheduler.reload(ctx.getSource().getServer());
        Gateway_of_doom.reloadServerResources(ctx.getSource().getServer());
        Gateway_of_doom.syncConfig(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(
                () -> Component.translatable("doom.cmd.reloaded").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ── /doom reset ────────────────────────────────────────────────────

    private static int reset(CommandContext<CommandSourceStack> ctx) {
        // Alias kept on the RESTORE path, so reset gets the same backup, save and resync as "/doom
        // defaults restore".
        return defaultsAction(ctx, GatewayConfig.DefaultsAction.RESTORE);
    }

    /**
     * Works on a candidate copy parsed from the current config's JSON export, so the live config
     * stays untouched until the candidate has both applied the action and been saved.
     */
    private static int defaultsAction(CommandContext<CommandSourceStack> ctx,
                                      GatewayConfig.DefaultsAction action) {
        GatewayConfig current = GatewayConfig.getInstance();
        GatewayConfig candidate = GatewayConfig.parse(current.exportToJson());
        try {
            // The backup is taken of the current config before the action runs. Any exception from
            // the backup or the action is reported with its message and returns 0, and nothing is
            // saved.
            current.backupBeforeDefaultsChange();
            candidate.applyDefaultsAction(action);
        } catch (Exception error) {
            ctx.getSource().sendFailure(Component.translatable(
                    "doom.defaults.failed", error.getMessage()));
            return 0;
        }
        // A save failure also returns 0 before replaceWith, so the live config keeps its old
        // values.
        if (!candidate.saveWithRegistry(ctx.getSource().getServer().registryAccess())) {
            ctx.getSource().sendFailure(Component.translatable("doom.menu.save_error")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Only after a successful save is the candidate copied into the live singleton; then the
        // same rebuild and sync steps as reload follow.
        GatewayConfig.getInstance().replaceWith(candidate);
        Gateway_of_doom.rebuildMobDropIndex();
        GatewayAutomaticScheduler.reload(ctx.getSource().getServer());
        Gateway_of_doom.reloadServerResources(ctx.getSource().getServer());
        Gateway_of_doom.syncConfig(ctx.getSource().getServer());
        // The VANILLA and CUSTOM portal-content actions get the "content applied" message, and
        // KEEP, ADD, SWITCH and RESTORE get the "defaults applied" one.
        ctx.getSource().sendSuccess(
                () -> Component.translatable(
                        action == GatewayConfig.DefaultsAction.VANILLA
                                || action == GatewayConfig.DefaultsAction.CUSTOM
                                ? "doom.content.applied" : "doom.defaults.applied")
                        .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    // ── /doom cleanup ──────────────────────────────────────────────────

    private static int cleanupAll(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int portalCount = 0;
        int mobCount = 0;

        // 1) Collect every active gateway.
        List<GatewayPortalEntity> portals = Gateway_of_doom.activePortals();
        portalCount = portals.size();

        // 2) Kill all tagged mobs across the entire server.
        mobCount = killTaggedMobs(src.getServer());

        // Force-close every gateway that is still present.
        for (GatewayPortalEntity portal : portals) {
            // Portals that have already been removed are skipped, but they still count in
            // portalCount, which was taken from the list size.
            if (!portal.isRemoved()) portal.forceClose();
        }

        // 3) Summary
        int p = portalCount, m = mobCount;
        if (p == 0 && m == 0) {
            src.sendSuccess(
                    () -> Component.translatable("doom.cmd.cleanup.none_at_all")
                            .withStyle(ChatFormatting.YELLOW),
                    false);
        } else {
            src.sendSuccess(
                    () -> Component.translatable("doom.cmd.cleanup.all_removed", p, m)
                            .withStyle(ChatFormatting.GREEN),
                    true);
        }
        // The result is the sum of both counts; for example 2 portals and 5 mobs return 7, and the
        // message shows 2 and 5.
        return portalCount + mobCount;
    }

    /**
     * Mob-only variant: portals stay open, though any whose tracked mobs are hit have their
     * current wave cleared inside killTaggedMobs.
     */
    private static int cleanupMobs(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int m = killTaggedMobs(src.getServer());
        if (m == 0) {
            src.sendSuccess(
                    () -> Component.translatable("doom.cmd.cleanup.no_mobs")
                            .withStyle(ChatFormatting.YELLOW),
                    false);
        } else {
            src.sendSuccess(
                    () -> Component.translatable("doom.cmd.cleanup.mobs_removed", m)
                            .withStyle(ChatFormatting.GREEN),
                    true);
        }
        return m;
    }

    /**
     * Removes all live entities tagged {@code gateway_of_doom_mob} in every
     * server level. Drops are suppressed via the removal path.
     */
    private static int killTaggedMobs(MinecraftServer server) {
        // Counts every matched mob in all levels. A mob found by the query counts even if it was
        // removed before discard was reached.
        int count = 0;
        for (ServerLevel world : server.getAllLevels()) {
            // The box spans ±30,000,000 on both horizontal axes and the level's full height range,
            // so the query covers the whole level instead of an area around a player.
            AABB box = new AABB(-30_000_000, world.getMinY(), -30_000_000,
                                 30_000_000, world.getMaxY(),  30_000_000);
            // Only living entities carrying the gateway_of_doom_mob tag that are still alive
            // match.
            List<LivingEntity> mobs = world.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.entityTags().contains("gateway_of_doom_mob") && e.isAlive()
            );
            // Collects the UUIDs of the mobs about to be discarded so that portals tracking any of
            // them can be found below.
            Set<UUID> removedIds = new HashSet<>();
            for (LivingEntity mob : mobs) {
                removedIds.add(mob.getUUID());
            }
            // Portals in this level that track at least one matched mob have their current wave
            // cleared before the mobs are discarded.
            for (GatewayPortalEntity portal : Gateway_of_doom.activePortals()) {
                if (!portal.isRemoved() && portal.level() == world
                    && portal.trackedMobIds().stream().anyMatch(removedIds::contains)) {
                    portal.clearCurrentWaveMobs();
                }
            }
            // Discard happens after the portal pass, and the isRemoved check skips mobs that are
            // already gone while still counting them.
            for (LivingEntity mob : mobs) {
                if (!mob.isRemoved()) {
                    // discard() removes the entity without killing it (no drops, no experience)
                    mob.discard();
                }
                count++;
            }
        }
        return count;
    }
}
