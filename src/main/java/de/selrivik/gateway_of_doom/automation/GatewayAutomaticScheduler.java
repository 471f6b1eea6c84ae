package de.selrivik.gateway_of_doom.automation;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;
import de.selrivik.gateway_of_doom.api.GatewaySpawnResult;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.config.GatewayConfig.AutomaticGatewayRule;
import de.selrivik.gateway_of_doom.diagnostic.GatewayTechnicalRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Opens gateways by the config's automatic rules. Each rule runs clocks: a timer counts ticks, an
 * exploration clock counts blocks walked. Scope PLAYER gives every eligible player their own clock,
 * scope SERVER one clock for all. A clock runs only while its rule could open a gateway; when it
 * runs out (and the chance roll of the *_CHANCE modes succeeds) a gateway opens near a player.
 */
public final class GatewayAutomaticScheduler {
    private static final String SERVER_KEY = "server";
    /** A longer step in one tick is a teleport, not exploration. */
    private static final double MAX_STEP_BLOCKS = 16.0;
    private static final Random RANDOM = new Random();
    /** Clocks by the settings they were started from (see signature) and scope key. */
    private static final Map<String, Map<String, Clock>> CLOCKS = new HashMap<>();
    private static final Map<UUID, Position> LAST_POSITIONS = new HashMap<>();

    private static final class Clock {
        /** Ticks or blocks left in the current cycle; negative before the first cycle. */
        double remaining = -1;
    }

    private record Position(ServerLevel level, double x, double z) {}

    private GatewayAutomaticScheduler() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> reset());
        ServerTickEvents.END_SERVER_TICK.register(GatewayAutomaticScheduler::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> reset());
    }

    /** Clocks of unchanged rules keep running; changed or removed rules lose theirs. */
    public static void reload(MinecraftServer server) {
        retain(CLOCKS, GatewayConfig.getInstance().getAutomaticGateways().getRules());
    }

    private static void reset() {
        CLOCKS.clear();
        LAST_POSITIONS.clear();
    }

    private static void tick(MinecraftServer server) {
        List<ServerPlayer> online = server.getPlayerList().getPlayers();
        Map<UUID, Double> travelled = trackMovement(online);
        GatewayConfig config = GatewayConfig.getInstance();
        if (!config.getAutomaticGateways().isEnabled()) return;
        for (AutomaticGatewayRule rule : config.getAutomaticGateways().getRules()) {
            GatewayConfig.DifficultyConfig profile = config.getProfile(rule.getProfileId());
            if (!rule.isEnabled() || profile == null || !config.isProfileActive(profile)
                    || online.size() < rule.getMinPlayers()) continue;
            List<ServerPlayer> eligible = online.stream().filter(player -> isEligible(config, rule, player)).toList();
            if (eligible.isEmpty()) continue;
            boolean timer = rule.getTriggerMode().isTimer();
            if (rule.getEventScope() == AutomaticGatewayRule.EventScope.SERVER) {
                if (activeCount(rule, null) >= rule.getMaxActive()) continue;
                double step = timer ? 1 : eligible.stream().mapToDouble(p -> travelled.getOrDefault(p.getUUID(), 0.0)).sum();
                if (advance(rule, clock(CLOCKS, rule, SERVER_KEY), step, RANDOM)) {
                    open(rule, profile, eligible.get(RANDOM.nextInt(eligible.size())));
                }
            } else {
                for (ServerPlayer player : eligible) {
                    if (activeCount(rule, player.getUUID()) >= rule.getMaxActive()) continue;
                    double step = timer ? 1 : travelled.getOrDefault(player.getUUID(), 0.0);
                    if (advance(rule, clock(CLOCKS, rule, player.getUUID().toString()), step, RANDOM)) {
                        open(rule, profile, player);
                    }
                }
            }
        }
    }

    /** Horizontal blocks each player moved since the last tick, within one level. */
    private static Map<UUID, Double> trackMovement(List<ServerPlayer> online) {
        Map<UUID, Double> travelled = new HashMap<>();
        Map<UUID, Position> positions = new HashMap<>();
        for (ServerPlayer player : online) {
            Position now = new Position(player.level(), player.getX(), player.getZ());
            Position before = LAST_POSITIONS.get(player.getUUID());
            if (before != null && before.level() == now.level()) {
                double step = Math.hypot(now.x() - before.x(), now.z() - before.z());
                if (step <= MAX_STEP_BLOCKS) travelled.put(player.getUUID(), step);
            }
            positions.put(player.getUUID(), now);
        }
        LAST_POSITIONS.clear();
        LAST_POSITIONS.putAll(positions);
        return travelled;
    }

    private static boolean isEligible(GatewayConfig config, AutomaticGatewayRule rule, ServerPlayer player) {
        ServerLevel level = player.level();
        return player.isAlive() && !player.isSpectator()
                && (!player.isCreative() || config.isCreativeAutomaticGatewaysEnabled())
                && rule.getDimensions().contains(level.dimension().identifier().toString())
                && rule.getTimeCondition().allows(level.getOverworldClockTime(), level.dimensionType().hasFixedTime());
    }

    /** Live gateways of the rule: all of them for SERVER scope, the owner's for PLAYER scope. */
    private static long activeCount(AutomaticGatewayRule rule, UUID owner) {
        return GatewayApi.activeGatewaysBySourceId(sourceId(rule)).stream()
                .filter(gateway -> owner == null || owner.equals(gateway.getOwnerId()))
                .count();
    }

    private static String sourceId(AutomaticGatewayRule rule) {
        return "automatic:" + rule.getId();
    }

    private static void open(AutomaticGatewayRule rule, GatewayConfig.DifficultyConfig profile, ServerPlayer player) {
        GatewaySpawnResult result = open(rule, player, sourceId(rule), null, true);
        if (!result.succeeded()) {
            Gateway_of_doom.LOGGER.debug("Automatisches Gateway {} nicht geöffnet: {}", rule.getId(), result.failure());
            return;
        }
        if (!rule.isAnnounce()) return;
        Component message = Component.translatable("doom.automatic.opened",
                Component.translatable(profile.getDisplayName()), player.getName(),
                (int) Math.floor(result.position().x), (int) Math.floor(result.position().z));
        for (ServerPlayer listener : player.level().players()) {
            listener.sendSystemMessage(message);
        }
    }

    /**
     * The gateway opens at a random distance between the rule's minimum and maximum from the
     * player, searched downwards from a little above the player's height. The rule's own time
     * condition replaces the profile's eye time rule.
     */
    private static GatewaySpawnResult open(AutomaticGatewayRule rule, ServerPlayer player, String sourceId,
                                           String profileSnapshot, boolean respectRules) {
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        double distance = rule.getMinDistanceBlocks()
                + RANDOM.nextDouble() * Math.max(0, rule.getMaxDistanceBlocks() - rule.getMinDistanceBlocks());
        Vec3 anchor = player.position().add(Math.cos(angle) * distance, 8.0, Math.sin(angle) * distance);
        return GatewayApi.open(GatewaySpawnRequest.builder(player.level(), anchor, rule.getProfileId())
                .owner(player.getUUID())
                .source(GatewaySpawnRequest.Source.AUTOMATIC)
                .sourceId(sourceId)
                .respectDimensionRules(respectRules)
                .respectBiomeRules(respectRules)
                .respectCoordinateBounds(respectRules)
                .respectPortalLimits(respectRules)
                .respectNightRule(false)
                .profileSnapshot(profileSnapshot)
                .build());
    }

    /**
     * Opens a gateway for the diagnostic run as a rule with the given trigger and scope would,
     * 12 blocks from the player, without waiting for a clock or checking the profile's rules.
     */
    public static GatewaySpawnResult openDiagnosticGateway(AutomaticGatewayRule.TriggerMode triggerMode,
                                                           AutomaticGatewayRule.EventScope eventScope,
                                                           ServerPlayer player, String profileId,
                                                           String profileSnapshotJson, String sourceId) {
        AutomaticGatewayRule rule = new AutomaticGatewayRule("diagnostic", profileId);
        rule.setTriggerMode(triggerMode);
        rule.setEventScope(eventScope);
        rule.setMinDistanceBlocks(12);
        rule.setMaxDistanceBlocks(12);
        return open(rule, player, sourceId, profileSnapshotJson, false);
    }

    /**
     * Counts one step (a tick, or the blocks walked) against the clock and tells whether its cycle
     * ended with a gateway due. The next cycle starts at once, also after a failed chance roll.
     */
    private static boolean advance(AutomaticGatewayRule rule, Clock clock, double step, Random random) {
        if (clock.remaining < 0) clock.remaining = cycleLength(rule, random);
        clock.remaining -= step;
        if (clock.remaining > 0) return false;
        clock.remaining = cycleLength(rule, random);
        return !rule.getTriggerMode().usesChance()
                || GatewayTechnicalRules.chanceSucceeds(rule.getTriggerChancePercent(), random.nextDouble() * 100.0);
    }

    /** Ticks for a timer, blocks for exploration. The chance modes use the minimum as their exact value. */
    private static double cycleLength(AutomaticGatewayRule rule, Random random) {
        boolean timer = rule.getTriggerMode().isTimer();
        double min = timer ? rule.getMinIntervalSeconds() * 20.0 : rule.getMinExplorationDistanceBlocks();
        double max = rule.getTriggerMode().usesChance() ? min
                : timer ? rule.getMaxIntervalSeconds() * 20.0 : rule.getMaxExplorationDistanceBlocks();
        return Math.max(1.0, min + random.nextDouble() * Math.max(0.0, max - min));
    }

    /** Everything a clock depends on; a rule edited in any of these starts new clocks. */
    private static String signature(AutomaticGatewayRule rule) {
        return String.join("|", rule.getId(), rule.getTriggerMode().name(), rule.getEventScope().name(),
                String.valueOf(rule.getMinIntervalSeconds()), String.valueOf(rule.getMaxIntervalSeconds()),
                String.valueOf(rule.getMinExplorationDistanceBlocks()), String.valueOf(rule.getMaxExplorationDistanceBlocks()),
                String.valueOf(rule.getTriggerChancePercent()));
    }

    private static Clock clock(Map<String, Map<String, Clock>> clocks, AutomaticGatewayRule rule, String key) {
        return clocks.computeIfAbsent(signature(rule), ignored -> new HashMap<>()).computeIfAbsent(key, ignored -> new Clock());
    }

    private static void retain(Map<String, Map<String, Clock>> clocks, List<AutomaticGatewayRule> rules) {
        Set<String> current = rules.stream().map(GatewayAutomaticScheduler::signature).collect(Collectors.toSet());
        clocks.keySet().retainAll(current);
    }

    /**
     * Runs the clock rules on made-up rules and players with a seeded random. Returns the failures;
     * an empty list means the scheduler behaves.
     */
    public static List<String> runDiagnosticSelfCheck() {
        List<String> failures = new ArrayList<>();
        Random random = new Random(20240611L);

        AutomaticGatewayRule timer = rule(AutomaticGatewayRule.TriggerMode.TIMER, AutomaticGatewayRule.EventScope.PLAYER);
        timer.setMinIntervalSeconds(60);
        timer.setMaxIntervalSeconds(180);
        double shortest = Double.MAX_VALUE, longest = 0;
        for (int i = 0; i < 2000; i++) {
            double length = cycleLength(timer, random);
            shortest = Math.min(shortest, length);
            longest = Math.max(longest, length);
        }
        if (shortest < 1200 || longest > 3600 || longest - shortest < 1800) {
            failures.add(String.format(Locale.ROOT, "timer interval %.0f-%.0f ticks, expected spread over 1200-3600", shortest, longest));
        }
        int fired = count(timer, new Clock(), 1.0, 36_000, random);
        if (fired < 10 || fired > 30) failures.add("timer cycles: " + fired + " in 30 min, expected 10-30");

        AutomaticGatewayRule exploration = rule(AutomaticGatewayRule.TriggerMode.EXPLORATION, AutomaticGatewayRule.EventScope.PLAYER);
        exploration.setMinExplorationDistanceBlocks(100);
        exploration.setMaxExplorationDistanceBlocks(200);
        Clock walked = new Clock();
        int steps = 0;
        while (!advance(exploration, walked, 1.0, random) && steps < 1000) steps++;
        if (steps < 99 || steps > 200) failures.add("exploration fired after " + steps + " blocks, expected 100-200");
        if (count(exploration, new Clock(), 0.0, 10_000, random) != 0) failures.add("exploration fired without movement");

        AutomaticGatewayRule chance = rule(AutomaticGatewayRule.TriggerMode.TIMER_CHANCE, AutomaticGatewayRule.EventScope.SERVER);
        chance.setMinIntervalSeconds(60);
        chance.setMaxIntervalSeconds(60);
        for (int percent : new int[]{0, 50, 100}) {
            chance.setTriggerChancePercent(percent);
            int opened = count(chance, new Clock(), 1200.0, 2000, random);
            int low = percent == 50 ? 850 : percent * 20, high = percent == 50 ? 1150 : percent * 20;
            if (opened < low || opened > high) failures.add("chance " + percent + "%: " + opened + " of 2000 cycles");
        }

        Map<String, Map<String, Clock>> clocks = new HashMap<>();
        Clock kept = clock(clocks, timer, "player");
        retain(clocks, List.of(timer, exploration));
        if (clock(clocks, timer, "player") != kept) failures.add("reload dropped the clock of an unchanged rule");
        timer.setMaxIntervalSeconds(240);
        retain(clocks, List.of(timer, exploration));
        if (clock(clocks, timer, "player") == kept) failures.add("reload kept the clock of a changed rule");

        // 500 players on one PLAYER rule: every player has an own clock and each gets a gateway within one maximum interval.
        timer.setMinIntervalSeconds(60);
        timer.setMaxIntervalSeconds(60);
        int due = 0;
        for (int tick = 0; tick < 1200; tick++) {
            for (int player = 0; player < 500; player++) {
                if (advance(timer, clock(clocks, timer, "player" + player), 1.0, random)) due++;
            }
        }
        if (due != 500) failures.add("large server: " + due + " of 500 player clocks ran out");
        return failures;
    }

    private static AutomaticGatewayRule rule(AutomaticGatewayRule.TriggerMode mode, AutomaticGatewayRule.EventScope scope) {
        AutomaticGatewayRule rule = new AutomaticGatewayRule("self_check_" + mode.name().toLowerCase(Locale.ROOT), "self_check");
        rule.setTriggerMode(mode);
        rule.setEventScope(scope);
        return rule;
    }

    private static int count(AutomaticGatewayRule rule, Clock clock, double step, int steps, Random random) {
        int fired = 0;
        for (int i = 0; i < steps; i++) {
            if (advance(rule, clock, step, random)) fired++;
        }
        return fired;
    }
}
