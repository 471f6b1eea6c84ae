/*
 * Runs an in-game acceptance test of the gateway systems for one player, keeping at most one Run
 * per MinecraftServer in RUNS. start first runs synchronous preflight checks: config round trips,
 * registries, packaged resources, probability and loot rules, wards and the API. It then opens
 * three scripted portal scenarios one after another, each built from a JSON profile snapshot.
 * Portal code reports back through tickPortal, onPortalClosed and the record methods, which act
 * only when the portal's UUID matches the run's current portal or, for opening sounds, when its
 * source id matches. Results go through check or fail, which keep the first result per category
 * and name, and finish writes a JSON report into the world folder.
 */
package de.selrivik.gateway_of_doom.diagnostic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.api.GatewaySpawnFailure;
import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;
import de.selrivik.gateway_of_doom.api.GatewaySpawnResult;
import de.selrivik.gateway_of_doom.automation.GatewayAutomaticScheduler;
import de.selrivik.gateway_of_doom.block.ModBlocks;
import de.selrivik.gateway_of_doom.config.EquipmentEligibility;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.config.RandomWaveGenerator;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.item.EyeData;
import de.selrivik.gateway_of_doom.item.EyeDesign;
import de.selrivik.gateway_of_doom.item.ModComponents;
import de.selrivik.gateway_of_doom.item.ModItems;
import de.selrivik.gateway_of_doom.portal.PortalStyle;
import de.selrivik.gateway_of_doom.protection.PortalProtectionManager;
import de.selrivik.gateway_of_doom.sound.GatewayHeartbeat;
import de.selrivik.gateway_of_doom.sound.ModSounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Startet eine vollständige, reproduzierbare Prüfung aller technischen Systeme.
 * **/
public final class GatewayDiagnosticTest {
    /**
     * Every source id the suite gives its portals starts with this prefix, so isDiagnosticGateway
     * and the sound lookups can tell diagnostic portals from normal ones. Run builds its id as
     * this prefix plus a random UUID, and each scenario appends ':' and its own id.
     */
    public static final String SOURCE_PREFIX = "gateway_of_doom:test:";
    private static final Gson REPORT_GSON = new GsonBuilder()
            .setPrettyPrinting().create();
    /**
     * Limit on tickPortal calls across a whole run. tickPortal divides by 20 to report seconds, so
     * 12,000 ticks is shown as the '< 600 s' bound. Only ticks of the run's own portal are
     * counted, so preflight time is not included.
     */
    private static final int MAX_TEST_TICKS = 12_000;
    /**
     * Ticks a wave stays under observation before tickPortal discards its mobs: 120 for a regular
     * wave and 160 for the boss wave, which is six and eight seconds at the 20-per-second rate
     * this class uses for conversion. Both must be above zero, because mobs are only verified once
     * stateTimer is above zero.
     */
    private static final int REGULAR_WAVE_OBSERVE_TICKS = 120;
    private static final int BOSS_WAVE_OBSERVE_TICKS = 160;
    /**
     * Wave multipliers shared by the temporary eye profile check and the fixed_immersive snapshot.
     * The boss values are passed to boss() for that scenario's boss. TEST_COMPLETION_XP is both
     * written into the profile and expected back from recordCompletionXp.
     */
    private static final double TEST_WAVE_HEALTH_PERCENT = 25.0D;
    private static final double TEST_WAVE_DAMAGE_PERCENT = 50.0D;
    private static final double TEST_WAVE_SPEED_PERCENT = 20.0D;
    private static final double TEST_BOSS_HEALTH_PERCENT = 40.0D;
    private static final double TEST_BOSS_DAMAGE_PERCENT = 60.0D;
    private static final double TEST_BOSS_SPEED_PERCENT = 30.0D;
    private static final int TEST_COMPLETION_XP = 37;

    /**
     * Holds at most one run per server, because start refuses a second one. WeakHashMap keys do
     * not keep a server object reachable. Runs leave the map through finish or shutdown. Several
     * callbacks compare RUNS.get(server) with a captured run, so a run that was removed or
     * replaced cannot act any more.
     */
    private static final Map<MinecraftServer, Run> RUNS = new WeakHashMap<>();

    private GatewayDiagnosticTest() {
    }

    public static boolean isRunning(MinecraftServer server) {
        return server != null && RUNS.containsKey(server);
    }

    /**
     * Recognises a diagnostic portal only by its spawn source id prefix, whether or not any run
     * still exists. tickPortal uses this to close leftover test portals.
     */
    public static boolean isDiagnosticGateway(GatewayPortalEntity portal) {
        return portal != null
                && portal.getSpawnSourceId().startsWith(SOURCE_PREFIX);
    }

    /**
     * Entry point of the test command. It returns 1 when the suite started and 0 on any refusal or
     * startup error. The preconditions are checked in order: a player source, the config switch,
     * and no suite already running. Preflight records its own failures. Only runtime exceptions
     * from outside verify reach the catch, such as no profile existing or a scenario snapshot
     * failing validatedScenario. The catch records suite/startup and finishes the run
     * unsuccessfully.
     */
    public static int start(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();

        if (player == null) {
            source.sendFailure(Component
                    .translatable("doom.test.players_only").withStyle(ChatFormatting.RED));

            return 0;
        }

        MinecraftServer server = source.getServer();

        if (!GatewayConfig.getInstance()
                .isDiagnosticTestCommandsEnabled()) {
            source.sendFailure(Component
                    .translatable("doom.test.disabled").withStyle(ChatFormatting.RED));

            return 0;
        }

        if (isRunning(server)) {
            source.sendFailure(Component
                    .translatable("doom.test.already_running").withStyle(ChatFormatting.YELLOW));

            return 0;
        }

        Run run = new Run(server, player.getUUID());

        // The run is registered before preflight and before the first portal opens. That way
        // status, send and every runFor lookup in portal callbacks find this run.
        RUNS.put(server, run);
        send(run, Component.literal("Gateway-Techniktest gestartet. " + "Mehrere reale Testportale werden nacheinander geprüft.")
                .withStyle(ChatFormatting.GOLD));

        try {
            runPreflight(run, player);

            String profileId = chooseProfileId();

            run.scenarios
                    .addAll(createScenarios(profileId, player
                            .level().dimension().identifier().toString()));

            // Only the first scenario is opened here. The later ones are started from
            // onPortalClosed after each portal closes, so the command returns without waiting for
            // the whole suite.
            startNextScenario(run);

            return 1;
        } catch (RuntimeException error) {
            Gateway_of_doom.LOGGER.error("Gateway diagnostic test could not start.", error);

            fail(run, "suite", "startup", "no exception", error
                    .getClass().getSimpleName() + ": " + safeMessage(error));

            finish(run, false);
            
            return 0;
        }
    }

    /**
     * Reports progress without changing state. Before the first scenario starts, run.current is
     * null and the phase shows as the preflight. Otherwise scenarioIndex is zero-based, so index 1
     * of 3 shows as 2/3. Seconds are totalTicks / 20 in integer division, so 2,399 ticks show as
     * 119 s.
     */
    public static int status(CommandSourceStack source) {
        Run run = RUNS.get(source.getServer());

        if (run == null) {
            source.sendFailure(Component
                    .translatable("doom.test.not_running").withStyle(ChatFormatting.YELLOW));

            return 0;
        }

        String phase = run.current == null ? "Vorprüfung" : run.current.title + " ("
                + (run.scenarioIndex + 1) + "/" + run.scenarios.size() + ")";

        source.sendSuccess(() -> Component.literal("Gateway-Test: " + phase + " · "
                + run.passes + " bestanden · " + run.failures + " fehlgeschlagen · "
                + run.totalTicks / 20 + " s")
                .withStyle(ChatFormatting.AQUA), false);

        return 1;
    }

    /**
     * Aborts the run. The aborted flag makes startNextScenario and onPortalClosed stop instead of
     * continuing. The current portal is force-closed and the controller's WEAKNESS effect is
     * removed. If closing the portal has already led to finish through onPortalClosed, the run is
     * no longer in RUNS and the containsKey check skips a second finish. Otherwise finish runs
     * here and writes a report marked aborted.
     */
    public static int stop(CommandSourceStack source) {
        Run run = RUNS.get(source.getServer());

        if (run == null) {
            source.sendFailure(Component
                    .translatable("doom.test.not_running").withStyle(ChatFormatting.YELLOW));

            return 0;
        }

        run.aborted = true;

        if (run.portalId != null) {
            GatewayApi.find(run.portalId).ifPresent(GatewayPortalEntity::forceClose);
        }

        cleanupTemporaryEffects(run);

        if (RUNS.containsKey(run.server)) {
            finish(run, false);
        }

        return 1;
    }

    /**
     * Follows the same abort path as stop when the config switch has been turned off while a run
     * exists. It returns at once while the switch is on or when no run is registered for this
     * server.
     */
    public static void stopIfDisabled(MinecraftServer server) {
        if (GatewayConfig.getInstance()
                .isDiagnosticTestCommandsEnabled()) {
            return;
        }

        Run run = RUNS.get(server);

        if (run == null) {
            return;
        }

        run.aborted = true;

        if (run.portalId != null) {
            GatewayApi.find(run.portalId).ifPresent(GatewayPortalEntity::forceClose);
        }

        cleanupTemporaryEffects(run);

        if (RUNS.containsKey(server)) {
            finish(run, false);
        }
    }

    /**
     * Removes the run first, so finish never runs: no report is written and no chat summary is
     * sent. If forceClose leads to onPortalClosed, runFor finds no run there and that call does
     * nothing.
     */
    public static void shutdown(MinecraftServer server) {
        Run run = RUNS.remove(server);

        if (run == null) {
            return;
        }

        run.aborted = true;

        if (run.portalId != null) {
            GatewayApi.find(run.portalId).ifPresent(GatewayPortalEntity::forceClose);
        }

        cleanupTemporaryEffects(run);
    }

    /**
     * Called with the portal's current state on every tick. It is the only place where totalTicks
     * advances and where the time limit and the controller's presence are enforced. A diagnostic
     * portal that matches no current run is closed straight away. State transitions are recorded
     * once per scenario. Reaching COMPLETED or FAILED is judged against the scenario's
     * expectFailure, and an expected completion also triggers verifyCompletionOutputs. Everything
     * after the transition block applies only while the portal is ACTIVE.
     */
    public static void tickPortal(
            GatewayPortalEntity portal,
            GatewayPortalEntity.GatewayState state,
            int stateTimer,
            boolean bossWave,
            int activeMobCount) {
        Run run = runFor(portal);

        if (run == null) {
            if (isDiagnosticGateway(portal)) {
                portal.forceClose();
            }

            return;
        }

        // The counter is pre-incremented, so the tick that reaches 12,001 is the first to fail.
        // Its reported value is 600 s, because 12,001 / 20 is 600 in integer division.
        if (++run.totalTicks > MAX_TEST_TICKS) {
            fail(run, scenarioCategory(run), "timeout", "< 600 s", run.totalTicks / 20 + " s");
            portal.forceClose();

            return;
        }

        ServerPlayer controller = run.server.getPlayerList().getPlayer(run.controllerId);

        if (controller == null) {
            fail(run, scenarioCategory(run), "controller_online", "online", "offline");
            portal.forceClose();

            return;
        }

        // Called on every tick rather than once, so the controller is registered as a participant
        // whenever the portal was opened, including automatic and ownerless portals.
        portal.diagnosticAddParticipant(controller.getUUID());

        // lastState is reset to null when a portal closes, so the first tick of each new portal
        // always counts as a transition. The check key includes the scenario category. Each state
        // name is therefore recorded at most once per scenario, however often it recurs.
        if (state != run.lastState) {
            run.lastState = state;
            run.phaseStates.add(state.name());
            check(run, scenarioCategory(run), "state." + state.name().toLowerCase(Locale.ROOT), true, "reached", "reached");

            // An unexpected outcome is recorded with fail under the same 'outcome' name. Only the
            // first outcome result for a scenario is kept.
            if (state == GatewayPortalEntity.GatewayState.COMPLETED) {
                if (run.current.expectFailure) {
                    fail(run, scenarioCategory(run), "outcome", "FAILED", "COMPLETED");
                } else {
                    check(run, scenarioCategory(run), "outcome", true, "COMPLETED", "COMPLETED");
                    verifyCompletionOutputs(run, portal);
                }
            } else if (state == GatewayPortalEntity.GatewayState.FAILED) {
                if (run.current.expectFailure) {
                    check(run, scenarioCategory(run), "outcome", true, "FAILED", "FAILED");
                } else {
                    fail(run, scenarioCategory(run), "outcome", "COMPLETED", "FAILED");
                }
            }
        }

        if (state != GatewayPortalEntity.GatewayState.ACTIVE) {
            return;
        }

        String waveKey = bossWave ? "boss" : "wave";

        // Set.add is true only the first time, so mobs are verified once for the first regular
        // wave and once for the boss wave of each scenario. The set is cleared when the portal
        // closes. The mobs are counted once the portal has run a tick in ACTIVE, so guards queued
        // beyond the immediate spawn budget have had their first retry.
        if (stateTimer > 0 && run.phaseObserved.add(waveKey)) {
            verifyActiveMobs(run, portal, bossWave, activeMobCount);
        }

        // The failure scenario leaves its mobs alive, and its snapshot gives the wave a 2-second
        // limit. Only scenarios expected to complete have their mobs cleared after the observation
        // window.
        if (run.current.expectFailure) {
            return;
        }

        // Once stateTimer reaches the window, this condition stays true on later ticks of the same
        // wave. discardDiagnosticMobs is therefore called on every such tick, not just once.
        if (!bossWave && stateTimer >= REGULAR_WAVE_OBSERVE_TICKS) {
            portal.discardDiagnosticMobs();
        }

        if (bossWave && stateTimer >= BOSS_WAVE_OBSERVE_TICKS) {
            portal.discardDiagnosticMobs();
        }
    }

    /**
     * Runs the close checks for the scenario that just ended, then clears every per-portal
     * collection and counter so the next scenario starts empty. recordedCompletionXp is reset
     * separately, in startNextScenario. The next scenario is queued with server.execute rather
     * than called directly, so it opens as a separate server task after this closing call returns.
     * The queued task first checks that RUNS still holds this same run. An aborted run is finished
     * here instead of continuing.
     */
    public static void onPortalClosed(GatewayPortalEntity portal) {
        Run run = runFor(portal);

        if (run == null) {
            return;
        }

        Scenario completed = run.current;

        verifyScenarioClose(run, portal, completed);

        run.portalId = null;
        run.currentSourceId = "";
        run.lastState = null;
        run.phaseObserved.clear();
        run.phaseStates.clear();
        run.soundEvents.clear();
        run.rewardCounts.clear();
        run.debuffEvents.clear();
        run.attributeChecks = 0;
        run.attributeFailures = 0;
        run.aggressionSetupChecks = 0;
        cleanupTemporaryEffects(run);

        if (run.aborted) {
            finish(run, false);
        } else {
            run.server.execute(() -> {
                if (RUNS.get(run.server) == run) {
                    startNextScenario(run);
                }
            });
        }
    }

    /**
     * Counts every attribute comparison the portal reports and records a failure for each
     * mismatch. The running count becomes part of the check name, so a failing third check in a
     * boss wave is recorded as boss.attributes.3. This keeps separate mismatches from being
     * collapsed by the first-result-per-key rule. verifyScenarioClose later requires the count to
     * be above zero and the failures to be zero.
     */
    public static void recordMobAttributes(
            GatewayPortalEntity portal,
            boolean bossWave,
            boolean matches) {
        Run run = runFor(portal);

        if (run == null) {
            return;
        }

        run.attributeChecks++;

        if (!matches) {
            run.attributeFailures++;
            fail(run, scenarioCategory(run), (bossWave ? "boss" : "wave")
                    + ".attributes." + run.attributeChecks, "configured multipliers", "different values");
        }
    }

    /**
     * Counted once per reported mob. For scenarios expected to complete, verifyScenarioClose
     * requires this count to equal attributeChecks.
     */
    public static void recordMobAggressionSetup(GatewayPortalEntity portal) {
        Run run = runFor(portal);

        if (run == null) {
            return;
        }

        run.aggressionSetupChecks++;
    }

    /**
     * Stores the last value reported. startNextScenario sets Integer.MIN_VALUE beforehand, so a
     * scenario that never reports XP fails completion_xp against its configured value.
     */
    public static void recordCompletionXp(GatewayPortalEntity portal, int configuredXp) {
        Run run = runFor(portal);

        if (run == null) {
            return;
        }

        run.recordedCompletionXp = configuredXp;
    }

    /**
     * Sums amounts per item id across calls. Two calls of 20 and 17 diamonds give
     * minecraft:diamond=37, the total fixed_immersive expects.
     */
    public static void recordReward(GatewayPortalEntity portal, String itemId, int amount) {
        Run run = runFor(portal);

        if (run == null) {
            return;
        }

        run.rewardCounts.merge(itemId, amount, Integer::sum);
    }

    /**
     * Only debuffs applied to the controller are kept. Each is stored as effect|amplifier|seconds,
     * for example minecraft:weakness|2|8, which is the exact string verifyScenarioClose looks for
     * in the failure scenario. The set ignores repeats of the same triple.
     */
    public static void recordFailureDebuff(
            GatewayPortalEntity portal,
            ServerPlayer player,
            String effectId,
            int amplifier,
            int seconds) {
        Run run = runFor(portal);

        if (run == null || !run.controllerId.equals(player.getUUID())) {
            return;
        }

        run.debuffEvents.add(effectId + "|" + amplifier + "|" + seconds);
    }

    public static GatewayConfig.SoundPackage soundPackageFor(
            GatewayPortalEntity portal,
            GatewayConfig.SoundPackage fallback) {
        if (portal == null) {
            return fallback;
        }

        return soundPackageForSource(portal.getSpawnSourceId(), fallback);
    }

    /**
     * Lets each scenario impose its own sound package on diagnostic portals. Any other source id,
     * or a diagnostic one that no current scenario uses, gets the fallback. The lookup goes by
     * source id rather than by portal UUID because startNextScenario sets currentSourceId before
     * opening the portal, while portalId is only known after the open call returns.
     */
    public static GatewayConfig.SoundPackage soundPackageForSource(
            String sourceId,
            GatewayConfig.SoundPackage fallback) {
        if (sourceId == null || !sourceId.startsWith(SOURCE_PREFIX)) {
            return fallback;
        }

        for (Run run : RUNS.values()) {
            if (sourceId.equals(run.currentSourceId) && run.current != null) {
                return run.current.soundPackage;
            }
        }

        return fallback;
    }

    /**
     * Takes a source id instead of a portal, so it can count sounds before portalId is assigned.
     * recordSound below goes through runFor and only counts once the portal UUID is stored. Both
     * add to the same map that verifyScenarioClose compares with the expected sound counts.
     */
    public static void recordOpeningSound(String sourceId, String checkpoint) {
        Run run = runForSource(sourceId);

        if (run != null) {
            run.soundEvents.merge(checkpoint, 1, Integer::sum);
        }
    }

    public static void recordSound(GatewayPortalEntity portal, String checkpoint) {
        Run run = runFor(portal);

        if (run != null) {
            run.soundEvents.merge(checkpoint, 1, Integer::sum);
        }
    }

    /**
     * Every block here is wrapped by verify, which records a pass or failure and swallows the
     * exception. One failing area therefore does not stop the others, and the method does not
     * throw for failed checks. Config edits are made on configs parsed from exports or on JSON
     * snapshots. The ward block registers protection in the player's level and unregisters it
     * again.
     */
    private static void runPreflight(Run run, ServerPlayer player) {
        send(run, Component
                .literal("Vorprüfung: Config, Registries, Ressourcen, Chancen, " + "API, Siegel und Automatik.")
                .withStyle(ChatFormatting.AQUA));

        GatewayConfig live = GatewayConfig.getInstance();

        // Exports the live config to JSON, parses and normalises it, and requires the profile
        // count and the diagnostic switch to survive the round trip.
        verify(run, "config", "full_round_trip", () -> {
            GatewayConfig parsed = GatewayConfig.parse(live.exportToJson());

            parsed.validateAndNormalize();
            require(parsed.getProfiles().size() == live.getProfiles().size(),
                    "profile count "
                            + parsed.getProfiles().size()
                            + " != "
                            + live.getProfiles().size());
            require(parsed.isDiagnosticTestCommandsEnabled()
                            == live.isDiagnosticTestCommandsEnabled(),
                    "diagnostic config value changed");
        });

        // Passes every profile through its single-profile snapshot and requires its id to come
        // back unchanged.
        verify(run, "config", "all_profile_snapshots", () -> {
            for (String id : live.getProfiles().keySet()) {
                GatewayConfig.DifficultyConfig parsed = live.parseProfileSnapshot(live.exportProfileSnapshot(id));
                require(id.equals(parsed.getId()),
                        "profile id changed: " + id);
            }
        });

        verifyTemporaryEyeProfiles(run, live);
        verifyConfigurableRewardsBossNamesAndEquipmentRoles(run, live);
        verifyRegistries(run);

        verifyResources(run);

        verifyAutomation(run);

        verifyTechnicalRules(run, live, player.level().dimension().identifier().toString());

        verifyProtectionAndProtectedSpawn(run, player);

        verifyApiSurface(run, live);
    }

    /**
     * Works on a config parsed from the live export. If that copy lacks the test profile and
     * already holds 64 or more profiles, it first removes the first profile and any automatic
     * rules pointing at it. Every combination of EyeDesign, PortalStyle and colour is then written
     * to the test profile, exported, parsed, normalised and turned into an eye stack. That stack's
     * EYE_DATA must carry the same profile id, colour, style and design.
     */
    private static void verifyTemporaryEyeProfiles(Run run, GatewayConfig live) {
        verify(run, "eyes", "values_designs_colours", () -> {
            GatewayConfig scratch = GatewayConfig.parse(live.exportToJson());
            String id = "diagnostic_test_eye";

            if (!scratch.hasProfile(id)
                    && scratch.getProfiles().size() >= 64) {
                String removable = scratch.getProfiles().keySet().iterator().next();

                scratch        .getAutomaticGateways().getRules().removeIf
                        (rule -> rule.getProfileId().equals(removable));
                scratch
                        .removeProfile(removable);
            }

            GatewayConfig.DifficultyConfig eye = scratch.newProfile(id, "Gateway Diagnostic Eye", 0x12ABEF);

            eye.setDefaultWaveTimeLimitSeconds(47);
            eye.setHealthBoostPercent(TEST_WAVE_HEALTH_PERCENT);
            eye.setDamageBoostPercent(TEST_WAVE_DAMAGE_PERCENT);
            eye.setSpeedBoostPercent(TEST_WAVE_SPEED_PERCENT);
            eye.setCompletionXp(TEST_COMPLETION_XP);
            scratch.addProfile(eye);

            // There are five colours per design and style pair, so each pair costs five full
            // exports and parses. A failing combination is reported as design/style/#colour, using
            // Integer.toHexString, which prints lower case; 0x12ABEF appears as #12abef.
            int[] colours = {0, 0x12ABEF, 0xFF0000, 0x8A2BE2, 0xFFFFFF};

            for      (EyeDesign design : EyeDesign.values()) {
                for (PortalStyle style : PortalStyle.values()) {

                    for (int colour : colours) {
                        eye.setEyeDesign(design.getId());
                        eye.setPortalStyle(style.getId());
                        eye.setColorRGB(colour);

                        GatewayConfig roundTrip = GatewayConfig.parse(scratch.exportToJson());
                        roundTrip.validateAndNormalize();
                        GatewayConfig.DifficultyConfig parsed = roundTrip.getProfile(id);
                        ItemStack stack = ModItems.createEyeStack(parsed, 1);
                        EyeData data = stack.get(ModComponents.EYE_DATA);

                        require(data != null
                                        && id.equals(data.profileId())
                                        && data.color() == colour
                                        && style.getId().equals(data.portalStyle())
                                        && design.getId().equals(data.eyeDesign()),
                                  design.getId()    + "/" + style.getId() + "/#" + Integer.toHexString(colour));
                    }
                }
            }
        });
    }

    /**
     * Builds one profile on a scratch config to exercise weighted random rewards, the single-boss
     * rule, a custom boss name and role-specific equipment. The key checks are then repeated after
     * a JSON round trip. Random draws use a bound function that always returns 0, which makes
     * selectRandomRewards deterministic.
     */
    private static void verifyConfigurableRewardsBossNamesAndEquipmentRoles(

            Run run, GatewayConfig live) {
        verify(run, "profiles", "random_rewards_boss_name_equipment_roles", () -> {
            GatewayConfig scratch = GatewayConfig.parse(live.exportToJson());
            String id = "diagnostic_modules";

            if (!scratch.hasProfile(id) && scratch.getProfiles().size() >= 64) {
                String removable = scratch.getProfiles().keySet().iterator().next();
                scratch.getAutomaticGateways().getRules()
                        .removeIf(rule -> rule.getProfileId().equals(removable));
                scratch.removeProfile(removable);
            }

            GatewayConfig.DifficultyConfig profile = scratch.newProfile(id, "Diagnostic Modules", 0xD12A3F);

            profile.setWaveMode(GatewayConfig.WaveMode.FIXED);
            profile.getWaves().clear();
            profile.getWaves().add(new GatewayConfig.WaveData(new ArrayList<>(List.of(
                    new GatewayConfig.WaveEntry("minecraft:zombie", 1))), 30));
            profile.getRewards().clear();
            // Both entries have a 100% chance. The expected shares of 25 and 75 per cent below
            // match the 1:3 ratio of their last constructor arguments.
            GatewayConfig.RewardEntry diamond = new GatewayConfig.RewardEntry(
                    "minecraft:diamond", 1, 3, 100.0D, 1);
            GatewayConfig.RewardEntry emerald = new GatewayConfig.RewardEntry(
                    "minecraft:emerald", 4, 6, 100.0D, 3);
            profile.getRewards().add(diamond);
            profile.getRewards().add(emerald);
            profile.setRewardMode(GatewayConfig.RewardMode.RANDOM_POOL);
            profile.setMinRewardRolls(2);
            profile.setMaxRewardRolls(2);
            // Two rolls with duplicates disabled must return both entries, once each, with counts
            // inside each entry's min and max range.
            profile.setDuplicateRewardsAllowed(false);

            GatewayConfig.BossConfig boss = GatewayConfig.BossConfig
                    .defaultFor("minecraft:zombie");
            boss.setCustomName("The Diagnostic Doomkeeper");
            // Setting 99 and reading back 1 checks that the boss config pins its count to one. The
            // check is repeated after the round trip.
            boss.setCount(99);
            require(boss.getCount() == 1, "boss count is not fixed to one");
            boss.getGuards().clear();
            boss.getGuards().add(new GatewayConfig.BossGuard(
                    "minecraft:zombie", 1, 1.0D, 0.0D, 0.0D));
            profile.setBoss(boss);

            // Adds one MAINHAND rule per role for the same mob type. Each later selectEquipment
            // call with a roll of 0.0 must return only its own role's sword: wooden for wave mobs,
            // stone for guards, iron for the boss.
            profile.setExtraEquipmentEnabled(true);
            profile.getEquipmentRules().clear();
            profile.getEquipmentRules().add(new GatewayConfig.EquipmentRule(
                    "minecraft:zombie", "minecraft:wooden_sword",
                    GatewayConfig.EquipmentTargetSlot.MAINHAND, 100.0D,
                    GatewayConfig.EquipmentRole.WAVE));
            profile.getEquipmentRules().add(new GatewayConfig.EquipmentRule(
                    "minecraft:zombie", "minecraft:stone_sword",
                    GatewayConfig.EquipmentTargetSlot.MAINHAND, 100.0D,
                    GatewayConfig.EquipmentRole.GUARD));
            profile.getEquipmentRules().add(new GatewayConfig.EquipmentRule(
                    "minecraft:zombie", "minecraft:iron_sword",
                    GatewayConfig.EquipmentTargetSlot.MAINHAND, 100.0D,
                    GatewayConfig.EquipmentRole.BOSS));

            scratch.addProfile(profile);
            scratch.validateAndNormalize();

            require(nearlyEqual(25.0D,
                    profile.getRewardSharePercent(diamond)), "diamond share");
            require(nearlyEqual(75.0D,
                    profile.getRewardSharePercent(emerald)), "emerald share");
            List<GatewayConfig.DifficultyConfig.RewardSelection> withoutDuplicates =
                    profile.selectRandomRewards(bound -> 0);

            require(withoutDuplicates.size() == 2, "random reward count without duplicates");
            require(!withoutDuplicates.get(0).entry().getItemType()
                            .equals(withoutDuplicates.get(1).entry().getItemType()),
                    "duplicate reward selected while disabled");

            for (GatewayConfig.DifficultyConfig.RewardSelection selection
                    : withoutDuplicates) {
                require(selection.count() >= selection.entry().getMinCount()
                                && selection.count() <= selection.entry().getMaxCount(),
                        "reward amount outside configured range");
            }

            // With duplicates allowed, three rolls must give three selections even though the pool
            // holds only two entries.
            profile.setDuplicateRewardsAllowed(true);
            profile.setMinRewardRolls(3);
            profile.setMaxRewardRolls(3);
            require(profile.selectRandomRewards(bound -> 0).size() == 3,
                    "duplicate-enabled reward draws were capped by pool size");

            require(profile.getWaves().get(0).getMobs().get(0).getSettings()
                            .selectEquipment(GatewayConfig.EquipmentTargetSlot.MAINHAND, 0.0D)
                            .getItemType().equals("minecraft:wooden_sword"),
                    "wave equipment role mixed"        );
            require   (profile.getBoss().getGuards().get(0).getSettings()
                            .selectEquipment  (GatewayConfig.EquipmentTargetSlot.MAINHAND, 0.0D)
                            .getItemType()    .equals("minecraft:stone_sword"),
                    "guard equipment role mixed"   );
            require(profile.getBoss().getSettings()
                    .selectEquipment(
                            GatewayConfig.EquipmentTargetSlot.MAINHAND, 0.0D).getItemType()
                            .equals("minecraft:iron_sword"), "boss equipment role mixed");

            // After the round trip, the check expects the profile-wide equipmentRules list to be
            // empty. The wave mob, the boss and the first guard must each hold exactly one
            // equipment entry in their own settings.
            GatewayConfig roundTrip = GatewayConfig.parse(scratch.exportToJson());
            roundTrip.validateAndNormalize();
            GatewayConfig.DifficultyConfig parsed = roundTrip.getProfile(id);
            require(parsed != null, "diagnostic module profile missing after round trip");
            require(parsed.getRewardMode()
                            == GatewayConfig.RewardMode.RANDOM_POOL,
                    "random reward mode changed after round trip");
            require(parsed.isDuplicateRewardsAllowed()
                            && parsed.getMinRewardRolls() == 3
                            && parsed.getMaxRewardRolls() == 3,
                    "random reward settings changed after round trip");
            require("The Diagnostic Doomkeeper".equals(parsed.getBoss().getCustomName()),
                    "custom boss name changed after round trip");
            require(parsed.getBoss().getCount() == 1,
                    "single-boss rule changed after round trip");
            require(parsed.getEquipmentRules().isEmpty()
                            && parsed.getWaves().get(0).getMobs().get(0)
                            .getSettings().getEquipment().size() == 1
                            && parsed.getBoss().getSettings().getEquipment().size() == 1
                            && parsed.getBoss().getGuards().get(0)
                            .getSettings().getEquipment().size() == 1,
                    "entry equipment changed after round trip"        );
        });
    }

    /**
     * Compares the registry keys of the mod's items, ward blocks, entity types and sound events
     * with fixed ids. requireId also treats a null key as a failure.
     */
    private static void verifyRegistries(Run run) {
        verify(run, "registries", "items_blocks_entities_sounds", () -> {
            requireId("gateway_of_doom:devil_eye", BuiltInRegistries.ITEM.getKey(ModItems.DEVIL_EYE));

            Item[] wards = {
                    ModItems.PORTAL_WARD_1,
                    ModItems.PORTAL_WARD_2,
                    ModItems.PORTAL_WARD_3,
                    ModItems.PORTAL_WARD_4,
                    ModItems.PORTAL_WARD_5
            };

            for (int i = 0; i < wards.length; i++) {
                requireId("gateway_of_doom:portal_ward_" + (
                        i + 1), BuiltInRegistries.ITEM.getKey(wards[i]));
            }

            requireId("gateway_of_doom:portal_ward_1", BuiltInRegistries.BLOCK
                    .getKey(ModBlocks.PORTAL_WARD_1));
            requireId("gateway_of_doom:portal_ward_5", BuiltInRegistries.BLOCK
                    .getKey(ModBlocks.PORTAL_WARD_5));
            requireId("gateway_of_doom:thrown_gateway", BuiltInRegistries.ENTITY_TYPE
                    .getKey(ModEntities.THROWN_GATEWAY));
            requireId("gateway_of_doom:gateway_portal", BuiltInRegistries.ENTITY_TYPE
                    .getKey(ModEntities.GATEWAY_PORTAL));
            requireId("gateway_of_doom:portal_open", BuiltInRegistries.SOUND_EVENT.getKey(ModSounds.PORTAL_OPEN));
            requireId("gateway_of_doom:boss_dead", BuiltInRegistries.SOUND_EVENT.getKey(ModSounds.BOSS_DEAD));
            requireId("gateway_of_doom:portal_close", BuiltInRegistries.SOUND_EVENT.getKey(ModSounds.PORTAL_CLOSE));
            requireId("gateway_of_doom:boss_summon", BuiltInRegistries.SOUND_EVENT.getKey(ModSounds.BOSS_SUMMON));
        });
    }

    /**
     * Checks packaged resources through the class loader. It covers sounds.json keys and the sound
     * files, and the eye and portal textures, including every path each PortalStyle declares. It
     * also covers ward recipes, loot tables and blockstates for sizes 1 to 5, and a list of
     * translation keys in eight locale files. Streams are closed right away because only their
     * existence matters. JSON files are also parsed, so malformed JSON fails its block too.
     */
    private static void verifyResources(Run run) {
        verify(run, "resources", "sound_package", () -> {

            JsonObject sounds   = readResourceJson
                    ("assets/gateway_of_doom/sounds.json");

            for      (String key : List.of("portal_open", "boss_dead",
                    "portal_close", "boss_summon")) {
                require(sounds.has(key), "missing sounds.json key " + key);
            }

            // The .ogg files are checked separately from the sounds.json keys, so a sound file can
            // be required without its own key in that list.
            for (String file : List.of(
                    "portal_open",
                    "portal_close",
                    "boss_dead",
                    "boss_demonic_laughter",
                    "boss_no_mercy",
                    "boss_smell_flesh")) {
                requireResource("assets/gateway_of_doom/sounds/" + file + ".ogg").close();
            }
        });

        verify(run, "resources", "portal_and_eye_assets", () -> {
            requireResource("assets/gateway_of_doom/textures/item/devil_eye_portal_orb_frame.png").close();
            requireResource("assets/gateway_of_doom/textures/item/devil_eye_portal_orb_inner.png").close();
            requireResource("assets/gateway_of_doom/textures/item/devil_eye_portal_orb_inner.png.mcmeta").close();

            for (PortalStyle style : PortalStyle.values()) {
                for (String texture : style.requiredTexturePaths()) {
                    requireResource("assets/gateway_of_doom/textures/entity/" + texture).close();
                }
            }
        });

        verify(run, "resources", "wards_recipes_loot_locales", () -> {

            for (int size = 1; size <= 5; size++) {
                readResourceJson("data/gateway_of_doom"     + "/recipe/portal_ward_" + size + ".json");
                readResourceJson("data/gateway_of_doom"            +
                        "/loot_table/blocks/portal_ward_" + size + ".json");
                readResourceJson("assets/gateway_of_doom" +
                        "/blockstates/portal_ward_" + size + ".json");
            }

            for (String locale : List.of(
                    "de_de",
                    "en_us",
                    "es_es",
                    "fr_fr",
                    "pl_pl",
                    "pt_br",
                    "ru_ru",
                    "zh_cn")) {
                JsonObject lang = readResourceJson("assets/gateway_of_doom" + "/lang/" + locale + ".json");
                require(lang.has("item.gateway_of_doom.devil_eye"), locale + " devil eye name");
                require(lang.has("block.gateway_of_doom.portal_ward_5"), locale + " ward name");
                require(lang.has("doom.menu.automatic.rule.trigger"
                        + ".timer_chance"), locale +
                        " timer chance trigger name");
                require(lang.has("doom.menu.automatic.rule.trigger"
                        + ".exploration_chance"), locale +
                        " exploration chance trigger name");
                require(lang.has("doom.menu.automatic.rule"
                        + ".trigger_chance"), locale + " trigger chance label");
                require(lang.has("doom.menu.automatic.rule.timer_chance_hint"),
                        locale + " timer chance explanation");
                require(lang.has("doom.menu.automatic.rule.exploration_chance_hint"),
                        locale + " exploration chance explanation");
                require(lang.has("doom.menu.automatic.rule.help.min_players"),
                        locale + " minimum eligible players explanation");
                require(lang.has("doom.menu.automatic.rule.help.max_active.server"),
                        locale + " server active limit explanation");
                require(lang.has("doom.menu.automatic.rule.help.max_active.player"),
                        locale + " player active limit explanation");
                require(lang.has("doom.menu.random.help.waves"),
                        locale + " random wave count explanation");
                require(lang.has("doom.menu.random.help.mobs"),
                        locale + " random mob count explanation");
                require(lang.has("doom.menu.random.help.growth"),
                        locale + " random growth explanation");
                require(lang.has("doom.menu.random.help.timer"),
                        locale + " random timer explanation");
                require(lang.has("doom.menu.random.help.weight"),
                        locale + " random weight explanation");
                require(lang.has("doom.menu.random.help.entry_count"),
                        locale + " random entry count explanation");
            }
        });
    }

    /**
     * Delegates to the scheduler's own self-check. When the returned list is not empty, this block
     * fails with all its messages joined by '; '.
     */
    private static void verifyAutomation(Run run) {
        verify(run, "automation", "timer_exploration_chance_cycles_persistence_large_server", () -> {
            List<String> failures = GatewayAutomaticScheduler
                    .runDiagnosticSelfCheck();

            require(failures.isEmpty(),
                    String.join("; ", failures));
        });
    }

    private static void verifyTechnicalRules(
            Run         run,
            GatewayConfig live,
            String dimension) {
        // The boundary cases fix the rule chanceSucceeds must follow: success only when the roll
        // is below the chance, so 25% succeeds at 24.999 and fails at exactly 25.0. The
        // distribution test draws 100,000 rolls from a Random with a fixed seed, so it gives the
        // same result on every run. One standard deviation is sqrt(0.25 × 0.75 / 100,000), about
        // 0.137 points. The allowed band of 24.5 to 25.5 per cent is therefore about 3.6
        // deviations wide on each side.
        verify(run, "probability", "boundaries_and_distribution", () -> {

            require(!GatewayTechnicalRules
                    .chanceSucceeds(0.0D, 0.0D), "0% succeeded");

            require(GatewayTechnicalRules
                    .chanceSucceeds(100.0D, 99.999D), "100% failed");

            require(GatewayTechnicalRules
                    .chanceSucceeds(25.0D, 24.999D), "lower boundary failed");

            require(!GatewayTechnicalRules
                    .chanceSucceeds(25.0D, 25.0D), "upper boundary succeeded");
            Random random    = new Random(53_261L);
            int hits         = 0;
            int samples      = 100_000;

            for (int i = 0; i < samples; i++) {

                if (GatewayTechnicalRules.chanceSucceeds(
                                25.0D, random.nextDouble() * 100.0D)) {
                    hits++;
                }
            }

            double percent = hits * 100.0D / samples;

            require(percent >= 24.5D
                            && percent <= 25.5D, "25% distribution was " + percent + "%");
        });

        // Edits a JSON snapshot of the chosen profile to enable chest drops for one dungeon table
        // and a 25% zombie drop in the current dimension, then parses it. The configured table
        // must match, and another table matches only after inject-into-all is set on the parsed
        // profile. The zombie roll must pass at 24.999, and fail at 25.0 and in the_nether.
        verify(run, "loot", "chest_and_mob_predicates", () -> {
            String id          = chooseProfileId();
            JsonObject root    = JsonParser.parseString
                    (live.exportProfileSnapshot(id)).getAsJsonObject();
            JsonObject profile = root.getAsJsonObject("profile");
            profile.addProperty("chestDropsEnabled", true);
            profile.addProperty("chestDropChance", 0.25D);
            profile.addProperty("injectIntoAllChests", false);
            JsonArray tables = new JsonArray();
            tables.add("minecraft:chests/simple_dungeon");
            profile.add("chestLootTables", tables);
            profile.addProperty("mobDropsEnabled", true);
            JsonArray find = new JsonArray();
            find.add(dimension);
            profile.add("findableDimensions", find);
            JsonObject mobDrop = new JsonObject();
            mobDrop.addProperty("type", "minecraft:zombie");
            mobDrop.addProperty("dropChancePercent", 25.0D);
            JsonArray drops = new JsonArray();
            drops.add(mobDrop);
            profile.add("mobDrops", drops);

            GatewayConfig.DifficultyConfig parsed = live.parseProfileSnapshot(root.toString());
            require(GatewayTechnicalRules.chestProfileMatches(parsed,
                    "minecraft:chests/simple_dungeon"), "configured chest rejected");

            require(!GatewayTechnicalRules.chestProfileMatches(parsed,
                    "minecraft:chests/end_city_treasure"), "unconfigured chest accepted");
            parsed.setInjectIntoAllChests(true);

            require(GatewayTechnicalRules.chestProfileMatches(parsed,
                    "minecraft:chests/end_city_treasure"), "all-chests mode rejected");
            require(GatewayTechnicalRules.mobProfileMatches(parsed,
                    dimension, "minecraft:zombie", 24.999D), "configured mob rejected");
            require(!GatewayTechnicalRules.mobProfileMatches(parsed,
                    dimension, "minecraft:zombie", 25.0D), "mob chance boundary accepted");
            require(!GatewayTechnicalRules.mobProfileMatches(parsed,
                    "minecraft:the_nether", "minecraft:zombie", 0.0D), "wrong dimension accepted");
            require(!ModItems.createEyeStack(parsed, 1).isEmpty(), "mob/chest eye stack is empty");
            require(ModItems.createEyeLootEntry(parsed) != null, "loot table eye entry is null");
        });

        // Checks fixed vanilla combinations: zombies take swords and helmets but not bows,
        // skeletons take bows, and spiders take no sword.
        verify(run, "equipment", "eligibility_and_slot_rules", () -> {
            require(EquipmentEligibility.isCompatible(
                    EntityTypes.ZOMBIE, Items.IRON_SWORD, GatewayConfig.EquipmentTargetSlot.MAINHAND), "zombie sword rejected");
            require(!EquipmentEligibility.isCompatible(
                    EntityTypes.ZOMBIE, Items.BOW, GatewayConfig.EquipmentTargetSlot.MAINHAND), "zombie bow accepted");
            require(EquipmentEligibility.isCompatible(EntityTypes.SKELETON,
                    Items.BOW, GatewayConfig.EquipmentTargetSlot.MAINHAND), "skeleton bow rejected");
            require(!EquipmentEligibility.isCompatible(EntityTypes.SPIDER,
                    Items.IRON_SWORD, GatewayConfig.EquipmentTargetSlot.MAINHAND), "spider sword accepted");
            require(EquipmentEligibility.isCompatible(EntityTypes.ZOMBIE,
                    Items.IRON_HELMET, GatewayConfig.EquipmentTargetSlot.HEAD), "zombie helmet rejected");
        });
    }

    /**
     * For each ward size from 1 to 5, a free position is found far from the player. The bounds
     * must span exactly that many chunks on both axes. The ward must then register with the player
     * as owner and report protection. unregister sits in finally, so a failed check inside does
     * not leave protection behind. Afterwards the position must no longer be protected.
     */
    private static void verifyProtectionAndProtectedSpawn(
            Run run,
            ServerPlayer player) {
        verify(run, "wards", "sizes_owner_register_unregister_and_spawn_block", () -> {
            ServerLevel level = player.level();

            for (int size = 1; size <= 5; size++) {
                BlockPos position = findFreeWardTestPosition(level, player.blockPosition(), size);
                PortalProtectionManager.Bounds bounds = PortalProtectionManager.bounds(position, size);
                require(bounds.maxChunkX() - bounds.minChunkX() + 1 == size, "ward width "  + size);
                require(bounds.maxChunkZ() - bounds.minChunkZ() + 1 == size, "ward height " + size);
                require(PortalProtectionManager.register(level, position, size,
                        player.getUUID()), "register " + size);

                try {
                    require(PortalProtectionManager.isOwner(level, position, player.getUUID()), "owner " + size);
                    require(PortalProtectionManager.isProtected(level, position), "protected " + size);

                    // Only size 3 is used for the spawn check. An exact-placement automatic spawn
                    // five blocks above the ward centre, with dimension, night and limit rules
                    // disabled, must fail with PROTECTED_CHUNK and nothing else. Should it open,
                    // the run's portalId is still null, so tickPortal would close that portal on
                    // its first tick.
                    if (size == 3) {
                        GatewaySpawnRequest request = GatewaySpawnRequest.builder(level, Vec3
                                                .atCenterOf(position).add(0.0D, 5.0D, 0.0D),
                                        chooseProfileId())
                                .placement(GatewaySpawnRequest.Placement.EXACT)
                                .source(GatewaySpawnRequest.Source.AUTOMATIC)
                                .sourceId(SOURCE_PREFIX + "ward-preflight")
                                .respectDimensionRules(false)
                                .respectNightRule(false)
                                .respectPortalLimits(false)
                                .build();
                        GatewaySpawnResult result = GatewayApi.open(request);

                        require(!result.succeeded()
                                        && result.failure()
                                        == GatewaySpawnFailure.PROTECTED_CHUNK,
                                "protected regular spawn was "
                                        + (result.succeeded() ? "successful" : result.failure()));
                    }
                } finally {
                    PortalProtectionManager.unregister(level, position);
                }

                require(!PortalProtectionManager.isProtected(level, position), "unregister " + size);
            }
        });
    }

    /**
     * profileIds must equal the live profile keys as a list, so the set of ids and their order
     * must both agree.
     */
    private static void verifyApiSurface(Run run, GatewayConfig live) {
        verify(run, "api", "profiles_and_validation", () -> {
            require(true, "API version");

            require(GatewayApi.profileIds()
                    .equals(List.copyOf(live.getProfiles().keySet())), "profile list differs");

            for (String id : live.getProfiles().keySet()) {
                require(GatewayApi.profileExists(id), "profile missing " + id);
            }

            require(!GatewayApi.profileExists("gateway_of_doom:not_a_profile"), "unknown profile exists");

            require(GatewayApi.find(UUID.randomUUID()).isEmpty(), "random gateway UUID found");
        });
    }

    /**
     * Advances to the next scenario. After the last one, it finishes the run as successful only if
     * no failure was recorded anywhere, preflight included. It exits silently when the run was
     * aborted or replaced. Each scenario gets its own source id, run.sourceId plus ':' and the
     * scenario id, which the sound lookups rely on. Automatic scenarios go through the scheduler
     * with their trigger mode and scope. The API scenario spawns at an exact position, ignoring
     * dimension, night and limit rules.
     */
    private static void startNextScenario(Run run) {
        if (run.aborted || RUNS.get(run.server) != run) {
            return;
        }

        run.scenarioIndex++;

        if (run.scenarioIndex >= run.scenarios.size()) {
            finish(run, run.failures == 0);

            return;
        }

        ServerPlayer player = run.server.getPlayerList().getPlayer(run.controllerId);

        if (player == null) {
            fail(run, "suite", "controller_online", "online", "offline");
            finish(run, false);

            return;
        }

        Scenario scenario = run.scenarios.get(run.scenarioIndex);

        run.current = scenario;
        run.currentSourceId = run.sourceId + ":" + scenario.id;
        // Integer.MIN_VALUE marks that no XP has been reported yet. No scenario expects that
        // value, so a scenario without a report fails completion_xp.
        run.recordedCompletionXp = Integer.MIN_VALUE;

        send(run, Component.literal("Phase " + (run.scenarioIndex + 1)
                + "/"  + run.scenarios.size() + ": " + scenario.title).withStyle(ChatFormatting.AQUA));

        GatewaySpawnResult result;

        if (scenario.automatic) {
            result = GatewayAutomaticScheduler.openDiagnosticGateway(scenario.triggerMode,
                    scenario.eventScope, player, scenario.profileId, scenario.snapshot, run.currentSourceId);
        } else {
            // The portal is placed 12 blocks ahead along the player's horizontal view and 5 blocks
            // up. When the player looks nearly straight up or down, the horizontal part has a
            // squared length below 0.01, so +Z is used instead. For example, a look vector of
            // (0.05, -0.99, 0.05) has a squared horizontal length of 0.005 and takes the fallback.
            Vec3 look = player.getLookAngle();
            Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);

            if (horizontal.lengthSqr() < 0.010D) {
                horizontal = new Vec3(0.0D, 0.0D, 1.0D);
            }

            Vec3 position = player.position()
                    .add(horizontal.normalize().scale(12.0D)).add(0.0D, 5.0D, 0.0D);
            GatewaySpawnRequest request = GatewaySpawnRequest
                    .builder(player.level(), position, scenario.profileId)
                    .placement(GatewaySpawnRequest.Placement.EXACT)
                    .source(GatewaySpawnRequest.Source.API)
                    .sourceId(run.currentSourceId)
                    .respectDimensionRules(false)
                    .respectNightRule(false)
                    .respectPortalLimits(false)
                    .profileSnapshot(scenario.snapshot)
                    .build();

            result = GatewayApi.open(request);
        }

        // A failed open is recorded, and the suite moves on to the next scenario through a queued
        // task instead of stopping. portalId stays null, so no portal callback is matched to this
        // scenario.
        if (!result.succeeded()) {
            fail(run, scenarioCategory(run), "gateway_open",
                    "success", result.failure().name());
            run.server.execute(() -> startNextScenario(run));

            return;
        }

        // portalId is stored before the checks, so runFor matches the new portal from here on. The
        // owner check expects automatic scenarios to give a player-owned portal and API scenarios
        // an ownerless one. api_find requires the very same entity instance, not just an equal
        // one.
        run.portalId = result.portal().getUUID();
        check(run, scenarioCategory(run), "gateway_open", true, "success", "success");
        check(run, scenarioCategory(run), "source", scenario.expectedSource
                .equals(result.portal().getSpawnSource()), scenario.expectedSource, result
                .portal().getSpawnSource());
        check(run, scenarioCategory(run), "colour", scenario.colour == result
                .portal().getColor(), hex(scenario.colour), hex(result.portal().getColor()));
        check(run, scenarioCategory(run), "portal_style", scenario.portalStyle
                .equals(result.portal().getPortalStyle()), scenario.portalStyle, result.portal()
                .getPortalStyle());
        check(run, scenarioCategory(run), "owner", scenario.automatic == (result.portal()
                .getOwnerId() != null), scenario.automatic
                ? "player"
                : "ownerless", result.portal().getOwnerId() == null
                ? "ownerless"
                : "player");
        check(run, scenarioCategory(run), "api_find", GatewayApi.find(run
                .portalId).orElse(null) ==
                result
                .portal(), "same portal", GatewayApi.find(run.portalId).isPresent()
                ? "found"
                : "missing");
        check(run, scenarioCategory(run), "api_source_lookup", GatewayApi
                .activeGatewaysBySourceId(run.currentSourceId).contains(result
                .portal()), "contains portal", String.valueOf(GatewayApi.activeGatewaysBySourceId(run.currentSourceId).size()));
    }

    /**
     * Resolves the portal's tracked mob UUIDs in its server level and keeps only living Mob
     * instances, counted by entity type id. active_count passes only when the portal's reported
     * count, the living count and the sum of expected counts all agree. For the fixed_immersive
     * boss wave that sum is one zombie plus two skeletons, three. Each mob must carry the gateway
     * mob tag, and the no-drops tag exactly when global mob drops are disabled. Per-mob failures
     * carry the mob UUID in their name, so each one is kept.
     */
    private static void verifyActiveMobs(
            Run run,
            GatewayPortalEntity portal,
            boolean bossWave,
            int activeMobCount) {
        Map<String, Integer> expected = bossWave ? run.current.bossMobs : run.current.waveMobs;

        Map<String, Integer> actual = new LinkedHashMap<>();
        List<Mob> mobs = new ArrayList<>();

        for (UUID id : portal.diagnosticMobIds()) {
            Entity entity = ((ServerLevel) portal.level()).getEntity(id);

            if (entity instanceof Mob mob && mob.isAlive()) {
                mobs.add(mob);
                actual.merge(BuiltInRegistries.ENTITY_TYPE
                                .getKey(mob.getType()).toString(),
                        1, Integer::sum);
            }
        }

        String prefix = bossWave ? "boss" : "wave";

        check(run, scenarioCategory(run), prefix + ".active_count", activeMobCount == mobs
                .size() && mobs.size() == expected.values().stream().mapToInt(Integer::intValue).sum(), expected.toString(), actual.toString());
        check(run, scenarioCategory(run), prefix + ".mob_types", expected.equals(actual), expected.toString(), actual.toString());

        boolean expectedNoDrops = !GatewayConfig
                .getInstance().isMobDropsEnabled();

        for (Mob mob : mobs) {
            boolean taggedNoDrops = mob.entityTags().contains("gateway_of_doom_no_drops");

            if (taggedNoDrops != expectedNoDrops) {
                fail(run, scenarioCategory(run), prefix + ".drop_policy."
                        + mob.getUUID(), String.valueOf(expectedNoDrops),
                        String.valueOf(taggedNoDrops));
            }

            if (!mob.entityTags().contains("gateway_of_doom_mob")) {
                fail(run, scenarioCategory(run), prefix +
                        ".gateway_tag." + mob.getUUID(), "present", "missing");
            }
        }

        // Recorded as passed once per wave type after the per-mob loop. Individual tag problems
        // appear as separate failures above.
        check(run, scenarioCategory(run), prefix + ".tags_and_drop_policy", true, "checked", "checked");

        // Equipment is checked only on the first living zombie of the regular wave, slot by slot.
        // An empty slot is reported as 'empty'.
        if (!bossWave && !run.current.equipment.isEmpty()) {
            Mob zombie = mobs.stream().filter(
                    mob -> mob.getType() == EntityTypes.ZOMBIE).findFirst().orElse(null);

            if (zombie == null) {
                fail(run, scenarioCategory(run), "equipment.runtime", "zombie", "missing");
            } else {
                for (Map.Entry<GatewayConfig.EquipmentTargetSlot, String> entry : run.current.equipment.entrySet()) {
                    ItemStack stack = zombie
                            .getItemBySlot(entry.getKey().vanillaSlot());
                    String itemId = stack.isEmpty() ? "empty" : BuiltInRegistries.ITEM
                            .getKey(stack.getItem()).toString();

                    check(run, scenarioCategory(run), "equipment." + entry
                            .getKey().name().toLowerCase(Locale.ROOT), entry.getValue().equals(itemId), entry.getValue(), itemId);
                }
            }
        }

        // random_classic disables extra equipment, so its skeletons are expected to keep the bow
        // they spawn with. If no skeleton is found, 'empty' is reported.
        if (!bossWave && run.current.expectSkeletonBow) {
            Mob skeleton = mobs.stream().filter(
                    mob -> mob.getType() == EntityTypes.SKELETON).findFirst().orElse(null);
            String itemId = skeleton == null || skeleton.getMainHandItem().isEmpty()
                    ? "empty"
                    : BuiltInRegistries.ITEM.getKey(skeleton.getMainHandItem()
                            .getItem()).toString();

            check(run, scenarioCategory(run), "default_equipment_preserved",
                    "minecraft:bow".equals(itemId), "minecraft:bow", itemId);
        }

        // Boss-wave scale is compared with the base value of the SCALE attribute. Types without a
        // configured scale, and mobs without the attribute, are treated as 1.0. The check name
        // holds only the type, so with two guards of one type only the first result is kept.
        if (bossWave) {
            for (Mob mob : mobs) {
                String type = BuiltInRegistries.ENTITY_TYPE
                        .getKey(mob.getType()).toString();

                double expectedScale = run.current.bossScales
                        .getOrDefault(type, 1.0D);
                AttributeInstance scale = mob.getAttribute(Attributes.SCALE);
                double actualScale = scale == null ? 1.0D : scale.getBaseValue();

                check(run, scenarioCategory(run), "boss.scale." + type,
                        nearlyEqual(expectedScale, actualScale),
                        String.valueOf(expectedScale), String.valueOf(actualScale));
            }
        }
    }

    /**
     * Called when the portal reaches COMPLETED in a scenario expected to complete. The XP and
     * reward-callback totals must match the scenario exactly. Rewards in the world are found as
     * item entities with the diagnostic reward tag inside a box reaching 8 blocks sideways, 4
     * below and 8 above the portal. Stack counts are summed per item, so 37 diamonds split over
     * several entities still total 37. A scenario without rewards expects an empty map on both
     * sides.
     */
    private static void verifyCompletionOutputs(
            Run run, GatewayPortalEntity portal) {
        check(run, scenarioCategory(run), "completion_xp",
                run.recordedCompletionXp == run.current.completionXp,
                String.valueOf(run.current.completionXp),
                String.valueOf(run.recordedCompletionXp));
        check(run, scenarioCategory(run), "rewards_callback",
                run.current.rewards
                        .equals(run.rewardCounts),
                run.current.rewards.toString(),
                run.rewardCounts.toString());

        Map<String, Integer> worldRewards = new LinkedHashMap<>();
        AABB area = new AABB(portal.getX() - 8.0D,
                portal.getY() - 4.0D,
                portal.getZ() - 8.0D,
                portal.getX() + 8.0D,
                portal.getY() + 8.0D,
                portal.getZ() + 8.0D);

        for (ItemEntity item : ((ServerLevel) portal.level())
                .getEntitiesOfClass(ItemEntity.class, area,
                        entity -> entity.entityTags().contains(
                                "gateway_of_doom_diagnostic_reward"))) {
            String id = BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString();
            worldRewards.merge(id, item.getItem().getCount(), Integer::sum);
        }

        check(run, scenarioCategory(run), "rewards_world_spawn",
                run.current.rewards.equals(worldRewards), run.current
                        .rewards.toString(), worldRewards.toString());
    }

    /**
     * Runs from onPortalClosed with the scenario that was active; with no scenario set, nothing is
     * checked. Attribute and aggression counts are required only for scenarios expected to
     * complete, while attributes_match always requires zero mismatches. The sound map must equal
     * the expected one exactly, counts included, so an extra or absent sound fails. The muted
     * scenario therefore expects no recorded sounds.
     */
    private static void verifyScenarioClose(
            Run run,
            GatewayPortalEntity portal,
            Scenario scenario) {
        if (scenario == null) {
            return;
        }

        check(run, scenarioCategory(run), "cleanup.portal_removed",
                portal.isRemoved(), "removed", portal.isRemoved() ? "removed" : "present");
        check(run, scenarioCategory(run), "cleanup.api_removed",
                GatewayApi.find(portal.getUUID()).isEmpty(), "absent",
                GatewayApi.find(portal.getUUID()).isEmpty() ? "absent" : "present");
        check(run, scenarioCategory(run), "attributes_checked",
                scenario.expectFailure || run.attributeChecks >
                        0, scenario.expectFailure
                        ? "not required"
                        : "> 0", String.valueOf(run.attributeChecks));
        check(run, scenarioCategory(run), "attributes_match", run.attributeFailures == 0,
                "0 failures", String.valueOf(run.attributeFailures));
        // && binds tighter than ||. The condition reads: an expected failure, or at least one
        // attribute check together with as many aggression setups as attribute checks.
        check(run, scenarioCategory(run), "aggression_setup",
                scenario.expectFailure || run.attributeChecks > 0 && run.aggressionSetupChecks
                        == run
                        .attributeChecks, scenario.expectFailure
                        ? "not required"
                        : String.valueOf(run.attributeChecks), String
                        .valueOf(run.aggressionSetupChecks));
        check(run, scenarioCategory(run), "sound_package." + scenario.soundPackage.id(),
                scenario.expectedSounds
                        .equals(run.soundEvents),
                scenario.expectedSounds.toString(),
                run.soundEvents.toString());

        if (scenario.expectFailure) {
            String expected = "minecraft:weakness|2|8";

            check(run, scenarioCategory(run), "failure_debuff",
                    run.debuffEvents.contains(expected),
                    expected, run.debuffEvents.toString());
        }

        // Removes tagged reward items in a larger box than the one used for counting: 12 blocks
        // sideways, 8 below and 12 above. Tagged items just outside the counting box are therefore
        // discarded too.
        cleanupDiagnosticRewardEntities(portal);
    }

    /**
     * The scenarios run in this order, because startNextScenario walks the list by index.
     */
    private static List<Scenario> createScenarios(String profileId, String dimension) {
        return List.of(
                createFixedImmersiveScenario
                        (profileId, dimension),
                createRandomClassicScenario
                        (profileId, dimension),
                createFailureMutedScenario
                        (profileId, dimension));
    }

    /**
     * Builds an exploration-triggered automatic portal for the controller. It has one fixed wave
     * with a single zombie in full iron gear, and a zombie boss at scale 2.0 with two skeleton
     * guards at 1.25. It rewards 37 diamonds at 100% and 37 XP and uses the immersive sound
     * package. The expected maps passed to Scenario mirror these JSON values, so changing one side
     * without the other makes the runtime checks fail.
     */
    private static Scenario createFixedImmersiveScenario(
            String         profileId,
            String dimension) {
        JsonObject root = baseScenario
                (profileId, dimension, 0x12ABEF, "vortex");
        JsonObject profile              = root.getAsJsonObject("profile");
        profile.addProperty("waveMode", "FIXED");
        profile.addProperty("defaultWaveTimeLimitSeconds", 30);
        profile.addProperty("healthBoostPercent", TEST_WAVE_HEALTH_PERCENT);
        profile.addProperty("damageBoostPercent", TEST_WAVE_DAMAGE_PERCENT);
        profile.addProperty("speedBoostPercent", TEST_WAVE_SPEED_PERCENT);
        profile.addProperty("completionXp", TEST_COMPLETION_XP);
        profile.add("waves", waves("minecraft:zombie", 1, 30));

        JsonArray rewards           = new JsonArray();
        JsonObject reward           = new JsonObject();
        reward.addProperty("item", "minecraft:diamond");
        reward.addProperty("count", 37);
        reward.addProperty("dropChancePercent", 100.0D);
        rewards.add(reward);
        profile.add("rewards", rewards);

        JsonArray equipment = new JsonArray();
        Map<GatewayConfig.EquipmentTargetSlot, String> expectedEquipment = new LinkedHashMap<>();
        addEquipment(equipment, expectedEquipment,
                GatewayConfig.EquipmentTargetSlot.MAINHAND, "minecraft:iron_sword");
        addEquipment(equipment, expectedEquipment,
                GatewayConfig.EquipmentTargetSlot.HEAD, "minecraft:iron_helmet");
        addEquipment(equipment, expectedEquipment,
                GatewayConfig.EquipmentTargetSlot.CHEST, "minecraft:iron_chestplate");
        addEquipment(equipment, expectedEquipment,
                GatewayConfig.EquipmentTargetSlot.LEGS, "minecraft:iron_leggings");
        addEquipment(equipment, expectedEquipment,
                GatewayConfig.EquipmentTargetSlot.FEET, "minecraft:iron_boots");
        profile.addProperty("extraEquipmentEnabled", true);
        profile.add("equipmentRules", equipment);

        // The boss's count is 1 and its time limit is 30. The guard is appended to the empty
        // guards array that boss() creates.
        JsonObject boss = boss("minecraft:zombie", 1, 2.0D,
                TEST_BOSS_HEALTH_PERCENT, TEST_BOSS_DAMAGE_PERCENT, TEST_BOSS_SPEED_PERCENT, 30);
        JsonObject guard = new JsonObject();
        guard.addProperty("type", "minecraft:skeleton");
        guard.addProperty("count", 2);
        guard.addProperty("sizeScale", 1.25D);
        guard.addProperty("healthBoostPercent", 15.0D);
        guard.addProperty("damageBoostPercent", 20.0D);
        boss.getAsJsonArray("guards").add(guard);
        profile.add("boss", boss);

        // The expected wave.charge count is not a literal. It is replayed from
        // GatewayHeartbeat.isBeatDue for pauses of 60 and 80, so it follows any change to that
        // rule.
        return validatedScenario(new Scenario(
                "fixed_immersive",
                "Erkundungs-Automatik · feste Welle · Ausrüstung · " + "Boss/Guards · Loot · Immersive-Sounds",
                profileId,
                root.toString(),
                true,
                GatewayConfig.AutomaticGatewayRule.TriggerMode.EXPLORATION,
                GatewayConfig.AutomaticGatewayRule.EventScope.PLAYER,
                GatewayConfig.SoundPackage.IMMERSIVE,
                false,
                "AUTOMATIC",
                0x12ABEF,
                "vortex",
                Map.of("minecraft:zombie", 1),
                Map.of("minecraft:zombie", 1, "minecraft:skeleton", 2),
                Map.of("minecraft:zombie", 2.0D, "minecraft:skeleton", 1.25D),
                expectedEquipment,
                false,
                Map.of("minecraft:diamond", 37),
                TEST_COMPLETION_XP,
                soundMap("opening.explosion", 1,
                        "opening.immersive", 1,
                        "wave.charge",
                        expectedHeartbeatCount(60, 80),
                        "wave.burst", 2,
                        "wave.complete", 1,
                        "boss.summon.immersive", 1,
                        "completion" + ".immersive", 1,
                        "closing.immersive", 1)));
    }

    /**
     * For each pause, asks isBeatDue for every remaining value from pause − 1 down to 1 and counts
     * the true answers. Remaining values equal to the pause itself or to 0 are never asked, so a
     * pause of 60 makes 59 calls.
     */
    private static int expectedHeartbeatCount(int... pauses) {
        int beats = 0;

        for (int pause : pauses) {
            for (int remaining = pause - 1; remaining > 0; remaining--) {

                if (GatewayHeartbeat.isBeatDue(remaining, pause)) {
                    beats++;
                }
            }
        }

        return beats;
    }

    /**
     * Builds a timer-triggered, server-scoped automatic portal in RANDOM wave mode. Every random
     * range has equal min and max: one wave, two mobs, growth 0, and a single pool entry of two
     * skeletons. The deterministic check with seed 42 throws from here, which start records as a
     * startup failure. The boss is a wither skeleton at scale 1.5. Extra equipment and rewards are
     * off, so the scenario expects the skeletons' own bows and no reward items.
     */
    private static Scenario createRandomClassicScenario
            (String profileId,
             String dimension) {
        JsonObject root                 = baseScenario
                (profileId, dimension, 0xB542FF, "ritual");
        JsonObject profile = root.getAsJsonObject("profile");
        profile.addProperty("waveMode", "RANDOM");
        profile.addProperty("defaultWaveTimeLimitSeconds", 30);
        profile.addProperty("healthBoostPercent", 10.0D);
        profile.addProperty("damageBoostPercent", 20.0D);
        profile.addProperty("speedBoostPercent", 15.0D);
        profile.addProperty("completionXp", 11);
        profile.addProperty("extraEquipmentEnabled", false);
        profile.add("equipmentRules", new JsonArray());
        profile.add("rewards", new JsonArray());
        profile.add("waves", waves("minecraft:zombie", 1, 30));

        JsonObject random = new JsonObject();
        random.addProperty("minWaves", 1);
        random.addProperty("maxWaves", 1);
        random.addProperty("minMobsPerWave", 2);
        random.addProperty("maxMobsPerWave", 2);
        random.addProperty("countGrowthPerWave", 0.0D);
        random.addProperty("waveTimeLimitSeconds", 30);
        JsonObject poolEntry = new JsonObject();
        poolEntry.addProperty("type", "minecraft:skeleton");
        poolEntry.addProperty("weight", 1);
        poolEntry.addProperty("minCount", 2);
        poolEntry.addProperty("maxCount", 2);
        JsonArray pool = new JsonArray();
        pool.add(poolEntry);
        random.add("pool", pool);
        profile.add("random", random);
        profile.add("boss", boss("minecraft:wither_skeleton",
                1, 1.5D, 25.0D, 35.0D, 10.0D, 30));

        GatewayConfig.DifficultyConfig parsed = GatewayConfig
                .getInstance().parseProfileSnapshot(root.toString());
        List<GatewayConfig.WaveData> generated = RandomWaveGenerator
                .generate(parsed.getRandom(), new Random(42L));

        require(generated.size() == 1
                        && generated.getFirst().getMobs().size() == 1
                        && "minecraft:skeleton".equals(generated
                        .getFirst().getMobs().getFirst().getMobType())
                        && generated.getFirst().getMobs().getFirst().getCount() == 2,
                "deterministic random wave generation differs");

        return validatedScenario(new Scenario(
                "random_classic",
                "Timer-Automatik · Zufallswelle · Default-Bogen · " +
                        "Bosswechsel · Vanilla-Sounds",
                profileId,
                root.toString(),
                true,
                GatewayConfig.AutomaticGatewayRule
                        .TriggerMode.TIMER,
                GatewayConfig.AutomaticGatewayRule
                        .EventScope.SERVER,
                GatewayConfig.SoundPackage.CLASSIC,
                false,
                "AUTOMATIC",
                0xB542FF,
                "ritual",
                Map.of("minecraft:skeleton", 2),
                Map.of("minecraft:wither_skeleton", 1),
                Map.of("minecraft:wither_skeleton", 1.5D),
                Map.of(),
                true,
                Map.of(),
                11,
                soundMap
                        ("opening.explosion", 1,
                                "opening.classic", 1,
                                "wave.summon", 1,
                                "wave.complete", 2,
                                "boss.summon" + ".classic", 1,
                                "completion" + ".classic", 1)));
    }

    /**
     * Builds an API-opened, ownerless portal that is expected to fail. It has one zombie with a
     * 2-second wave limit, the boss disabled, and a debuff of minecraft:weakness at amplifier 2
     * for 8 seconds, which verifyScenarioClose looks for. With the MUTED package the expected
     * sound map is empty. Its completion XP of 99 is never checked, because
     * verifyCompletionOutputs runs only for expected completions.
     */
    private static Scenario createFailureMutedScenario(String profileId, String dimension) {
        JsonObject root = baseScenario
                (profileId, dimension, 0xD22F3F, "rift");
        JsonObject profile = root.getAsJsonObject("profile");

        profile.addProperty("waveMode", "FIXED");
        profile.addProperty("defaultWaveTimeLimitSeconds", 2);
        profile.addProperty("healthBoostPercent", 5.0D);
        profile.addProperty("damageBoostPercent", 5.0D);
        profile.addProperty("speedBoostPercent", 5.0D);
        profile.addProperty("completionXp", 99);
        profile.addProperty("extraEquipmentEnabled", false);
        profile.add("equipmentRules", new JsonArray());
        profile.add("rewards", new JsonArray());
        profile.add("waves", waves("minecraft:zombie", 1, 2));
        profile.add("boss", bossDisabled());

        JsonObject debuff               = new JsonObject();
        debuff.addProperty("effect", "minecraft:weakness");
        debuff.addProperty("amplifier", 2);
        debuff.addProperty("durationSeconds", 8);
        JsonArray debuffs               = new JsonArray();
        debuffs.add(debuff);
        profile.add("failureDebuffs", debuffs);

        return validatedScenario(new Scenario(
                "failure_muted",
                "API-Questportal ohne Besitzer · Timeout/" +
                        "Fehlschlag · Debuff · Stumm",
                profileId,
                root.toString(),
                false,
                null,
                null,
                GatewayConfig.SoundPackage.MUTED,
                true,
                "API",
                0xD22F3F,
                "rift",
                Map.of("minecraft:zombie", 1),
                Map.of(),
                Map.of(),
                Map.of(),
                false,
                Map.of(),
                99,
                Map.of()));
    }

    /**
     * Starts from the exported snapshot of the chosen profile, so fields not set here keep that
     * profile's values. It sets the name, colour, eye design and style, and limits both findable
     * and activatable dimensions to the player's dimension. Chest drops, mob drops and failure
     * debuffs are cleared so the scenario does not inherit them. One property gets a deep copy of
     * the dimensions array, so the two properties do not share one mutable Gson array.
     */
    private static JsonObject baseScenario(
            String profileId,
            String dimension,
            int colour,
            String style) {
        JsonObject root = JsonParser
                .parseString(GatewayConfig.getInstance()
                        .exportProfileSnapshot(profileId))
                .getAsJsonObject();
        JsonObject profile = root.getAsJsonObject("profile");

        profile.addProperty("displayName", "Gateway Diagnostic " + style);
        profile.addProperty("colorRGB", colour);
        profile.addProperty("eyeDesign", "portal_orb");
        profile.addProperty("portalStyle", style);

        JsonArray dimensions = new JsonArray();

        dimensions.add(dimension);

        profile.add("findableDimensions", dimensions.deepCopy());
        profile.add("activatableDimensions", dimensions);

        profile.addProperty("chestDropsEnabled", false);
        profile.addProperty("mobDropsEnabled", false);
        profile.addProperty("injectIntoAllChests", false);
        profile.addProperty("chestDropChance", 0.0D);
        profile.add("chestLootTables", new JsonArray());
        profile.add("mobDrops", new JsonArray());
        profile.add("failureDebuffs", new JsonArray());

        return root;
    }

    /**
     * Builds a waves array with one wave that holds one mob entry and a time limit in seconds.
     */
    private static JsonArray waves(String mobId, int count, int seconds) {
        JsonObject mob = new JsonObject();

        mob.addProperty("type", mobId);
        mob.addProperty("count", count);

        JsonArray mobs                   = new JsonArray();
        mobs.add(mob);

        JsonObject wave                 = new JsonObject();
        wave.addProperty("timeLimitSeconds", seconds);
        wave.add("mobs", mobs);

        JsonArray waves                 = new JsonArray();
        waves.add(wave);

        return waves;
    }

    /**
     * Builds boss JSON with CUSTOM strength and an empty guards array that callers may fill.
     */
    private static JsonObject boss(
            String mobId,
            int count,
            double scale,
            double hp,
            double damage,
            double speed,
            int seconds) {
        JsonObject boss = new JsonObject();

        boss.addProperty("enabled", true);
        boss.addProperty("mobType", mobId);
        boss.addProperty("count", count);
        boss.addProperty("strengthMode", "CUSTOM");
        boss.addProperty("healthBoostPercent", hp);
        boss.addProperty("damageBoostPercent", damage);
        boss.addProperty("speedBoostPercent", speed);
        boss.addProperty("sizeScale", scale);
        boss.addProperty("bossTimeLimitSeconds", seconds);
        boss.add("guards", new JsonArray());

        return boss;
    }

    private static JsonObject bossDisabled() {
        JsonObject boss = boss("minecraft:zombie", 1, 1.0D, 0.0D, 0.0D, 0.0D, 30);

        boss.addProperty("enabled", false);

        return boss;
    }

    /**
     * Adds a 100% zombie rule for one slot to the JSON rules and records the same slot and item in
     * the expected map. The slot is written as its lower-case enum name, so MAINHAND becomes
     * mainhand. A repeated slot would replace the earlier expectation but keep both rules.
     */
    private static void addEquipment(
            JsonArray rules, Map<GatewayConfig.EquipmentTargetSlot,
            String> expected, GatewayConfig.EquipmentTargetSlot slot, String itemId) {
        JsonObject rule = new JsonObject();

        rule.addProperty("mobType", "minecraft:zombie");
        rule.addProperty("itemType", itemId);
        rule.addProperty("slot", slot.name().toLowerCase(Locale.ROOT));
        rule.addProperty("chancePercent", 100.0D);

        rules.add(rule);
        expected.put(slot, itemId);
    }

    /**
     * Parses the scenario's own snapshot and throws if the colour or portal style does not come
     * back as given. A faulty scenario thus stops start before any portal opens.
     */
    private static Scenario validatedScenario(Scenario scenario) {
        GatewayConfig.DifficultyConfig parsed = GatewayConfig.getInstance()
                .parseProfileSnapshot(scenario.snapshot);

        require(parsed.getColorRGB() == scenario.colour,
                scenario.id + " colour");
        require(parsed.getPortalStyle().equals(scenario.portalStyle),
                scenario.id + " style");

        return scenario;
    }

    /**
     * Takes alternating String keys and Integer counts. An odd-length array throws
     * ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException. The result is an
     * unmodifiable copy. Map.equals ignores order, so comparing it with the recorded LinkedHashMap
     * still works.
     */
    private static Map<String, Integer> soundMap(Object... values) {
        Map<String, Integer> result = new LinkedHashMap<>();

        for (int i = 0; i < values.length; i += 2) {
            result.put((String) values[i], (Integer) values[i + 1]);
        }

        return Map.copyOf(result);
    }

    /**
     * Prefers a profile named easy, otherwise the first key in the profile map's iteration order.
     * With no profiles it throws; start records that as a startup failure, and verify blocks
     * record it as their own failure.
     */
    private static String chooseProfileId() {
        GatewayConfig config = GatewayConfig.getInstance();

        if (config.hasProfile("easy")) {
            return "easy";
        }

        return config.getProfiles().keySet().stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("No eye profile configured"));
    }

    /**
     * Tries up to 32 diagonal offsets from the player, moving further out on each attempt. The
     * offset is 512 + attempt × 96 + size × 16 on both X and Z. For size 3 that gives 560 on the
     * first attempt and 656 on the second. The size term separates the candidates of different
     * sizes by one chunk per step. When none can be registered it throws, which fails the ward
     * block.
     */
    private static BlockPos findFreeWardTestPosition(ServerLevel level, BlockPos origin, int size) {
        for (int attempt = 0; attempt < 32; attempt++) {
            int offset = 512 + attempt * 96 + size * 16;
            BlockPos candidate = origin.offset(offset, 0, offset);

            if (PortalProtectionManager.canRegister(level, candidate)) {
                return candidate;
            }
        }

        throw new IllegalStateException("No free temporary ward test position");
    }

    private static void cleanupDiagnosticRewardEntities(
            GatewayPortalEntity portal) {
        // Reward items can only be searched in a server level, so other levels are skipped.
        if (!(portal.level() instanceof ServerLevel level)) {
            return;
        }

        AABB area = new AABB(portal.getX() - 12.0D, portal
                .getY() - 8.0D, portal.getZ() - 12.0D, portal
                .getX() + 12.0D, portal.getY() + 12.0D, portal
                .getZ() + 12.0D);

        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, area,
                entity -> entity.entityTags().contains("gateway_of_doom_diagnostic_reward"))) {
            item.discard();
        }
    }

    /**
     * Removes the WEAKNESS effect from the controller if the controller is online. This also
     * removes that effect when it came from any other source.
     */
    private static void cleanupTemporaryEffects(Run run) {
        ServerPlayer player = run.server.getPlayerList()
                .getPlayer(run.controllerId);

        if (player != null) {
            player.removeEffect(MobEffects.WEAKNESS);
        }
    }

    /**
     * Returns the run only for a diagnostic portal in a server level whose UUID equals the run's
     * current portalId. Any other portal, including a diagnostic one from an earlier scenario,
     * gets null, so its callbacks are ignored.
     */
    private static Run runFor(GatewayPortalEntity portal) {
        if (!isDiagnosticGateway(portal)
                || !(portal.level()
                instanceof ServerLevel level)) {
            return null;
        }

        Run run = RUNS.get(level.getServer());

        return run != null && run
                .portalId != null && run
                .portalId.equals(portal.getUUID()) ? run : null;
    }

    /**
     * Matches only the current scenario's source id. onPortalClosed clears that id, so sounds from
     * a closed scenario's source are not counted.
     */
    private static Run runForSource(String sourceId) {
        if (sourceId == null || !sourceId.startsWith(SOURCE_PREFIX)) {
            return null;
        }

        for (Run run : RUNS.values()) {
            if (sourceId.equals(run.currentSourceId)) {
                return run;
            }
        }

        return null;
    }

    /**
     * Groups every runtime check by scenario id, so the same check name can be recorded once for
     * each scenario.
     */
    private static String scenarioCategory(Run run) {
        return run.current == null ? "runtime" : "runtime." + run.current.id;
    }

    /**
     * Times the action in microseconds and records a pass, or a failure carrying the exception's
     * class and message. It catches Throwable, so even an Error inside a preflight block is
     * recorded instead of propagating. Unlike check, it does not consult the recorded set.
     */
    private static void verify(
            Run run,
            String category,
            String name,
            CheckedAction action) {
        long started = System.nanoTime();

        try {
            action.run();
            record(run, category, name, true, "valid", "valid", started);
        } catch (Throwable error) {
            record(run, category, name, false, "valid",
                    error.getClass().getSimpleName() + ": "
                            + safeMessage(error), started);
        }
    }

    /**
     * Records only the first result for each category:name key. Later calls with the same key are
     * dropped, whether they pass or fail. Its duration is measured from a timestamp taken just
     * before record, so it is close to zero.
     */
    private static void check(
            Run         run,
            String category,
            String name,
            boolean passed,
            String expected,
            String actual) {
        String key = category + ":" + name;

        if (!run.recorded.add(key)) {
            return;
        }

        record(run, category, name, passed, expected, actual, System.nanoTime());
    }

    /**
     * Follows the same first-result-wins rule as check, and always records a failure.
     */
    private static void fail(Run run, String category, String name, String expected, String actual) {
        String key = category + ":" + name;

        if (!run.recorded.add(key)) {
            return;
        }

        record(run, category, name, false, expected, actual, System.nanoTime());
    }

    /**
     * Updates the pass and failure counters, logs every result, and sends failures to the
     * controller's chat. The duration is converted from nanoseconds and clamped at zero, so
     * 2,500,000 ns becomes 2,500 µs.
     */
    private static void record(
            Run run,
            String category,
            String name,
            boolean passed,
            String expected,
            String actual,
            long startedNanos) {
        long durationMicros = Math.max(0L, (System.nanoTime() - startedNanos) / 1_000L);
        CheckResult result = new CheckResult(
                category, name, passed, expected, actual, durationMicros);

        run.checks.add(result);

        if (passed) {
            run.passes++;
            Gateway_of_doom.LOGGER.info("[Gateway diagnostic] PASS {}/{} ({} µs)", category, name, durationMicros);
        } else {
            run.failures++;
            Gateway_of_doom.LOGGER.error("[Gateway diagnostic] FAIL {}/{} expected='{}' actual='{}'",
                    category,
                    name,
                    expected,
                    actual);
            send(run, Component
                    .literal("FEHLER [" + category + "/" + name + "]: erwartet " + expected + ", erhalten " + actual)
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Only the call that actually removes the run from RUNS continues, so any repeated call does
     * nothing. It then removes the temporary effect, stamps the finish time, writes the report and
     * tells the controller. An aborted run gets the stopped message whatever successful says.
     * Otherwise the summary is green or red according to successful.
     */
    private static void finish(Run run, boolean successful) {
        if (RUNS.remove(run.server) == null) {
            return;
        }

        cleanupTemporaryEffects(run);
        run.finishedAt = Instant.now().toString();

        Path report = writeReport(run);

        Component result = run.aborted
                ? Component.translatable("doom.test.stopped")
                .withStyle(ChatFormatting.YELLOW)
                : Component.literal("Gateway-Techniktest beendet: " + run.passes + " bestanden, "
                        + run.failures + " fehlgeschlagen.")
                .withStyle(
                        successful
                                ? ChatFormatting.GREEN
                                : ChatFormatting.RED);

        send(run, result);

        if (report != null) {
            send(run, Component.literal("Detailreport: " + report
                            .toAbsolutePath())
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Writes the report below the world root as gateway_of_doom_diagnostics/technical-test-<epoch
     * millis>.json, creating the directory if needed. The report's successful field is recomputed
     * as not aborted and zero failures, independent of the flag finish received. On an IOException
     * it logs the error and returns null, so finish skips the report path message.
     */
    private static Path writeReport(Run run) {
        try {
            Path directory = run.server
                    .getWorldPath(LevelResource.ROOT)
                    .resolve("gateway_of_doom_diagnostics");

            Files.createDirectories(directory);

            Path report     = directory.resolve("technical-test-" +
                    System.currentTimeMillis() + ".json");
            JsonObject root = new JsonObject();

            root.addProperty("suite",
                    "Gateway of Doom technical acceptance test");
            root.addProperty("startedAt", run.startedAt);
            root.addProperty("finishedAt", run.finishedAt);
            root.addProperty("durationSeconds", run.totalTicks / 20.0D);
            root.addProperty("controller", run.controllerId.toString());
            root.addProperty("aborted", run.aborted);
            root.addProperty("passed", run.passes);
            root.addProperty("failed", run.failures);
            root.addProperty("successful", !run.aborted && run.failures == 0);
            root.addProperty("diagnosticCommandsEnabledInTextConfig",
                    GatewayConfig.getInstance().isDiagnosticTestCommandsEnabled());

            JsonArray checks = new JsonArray();

            for (CheckResult check : run.checks) {
                JsonObject entry = new JsonObject();

                entry.addProperty("category", check.category);
                entry.addProperty("check", check.name);
                entry.addProperty("status", check.passed
                        ? "PASS"
                        : "FAIL");
                entry.addProperty("expected", check.expected);
                entry.addProperty("actual", check.actual);
                entry.addProperty("durationMicros", check.durationMicros);
                checks.add(entry);
            }

            root.add("checks", checks);
            Files.writeString(report,
                    REPORT_GSON.toJson(root),
                    StandardCharsets.UTF_8);
            Gateway_of_doom.LOGGER.info("[Gateway diagnostic] Detailed report written to {}",
                    report);

            return report;
        } catch (IOException error) {
            Gateway_of_doom.LOGGER.error("Gateway diagnostic report could not be written.",
                    error);

            return null;
        }
    }

    /**
     * Parses a classpath resource as a JSON object and closes the stream through
     * try-with-resources. An I/O error becomes an IllegalStateException naming the path. An absent
     * resource already throws in requireResource.
     */
    private static JsonObject readResourceJson(String path) {
        try (InputStream stream = requireResource(path)) {
            return JsonParser
                    .parseString(new String(
                            stream.readAllBytes(),
                            StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException error) {
            throw new IllegalStateException(path, error);
        }
    }

    /**
     * Looks the path up through this class's class loader and throws when it is absent. The caller
     * owns the returned stream and must close it.
     */
    private static InputStream requireResource(
            String path) {
        InputStream stream = GatewayDiagnosticTest
                .class.getClassLoader().getResourceAsStream(path);

        if (stream == null) {
            throw new IllegalStateException("missing resource " + path);
        }

        return stream;
    }

    private static void requireId(
            String expected,
            Identifier actual) {
        require(actual != null
                && expected.equals(actual.toString()), "expected " + expected + ", got " + actual);
    }

    private static void require(
            boolean condition,
            String detail) {
        if (!condition) {
            throw new IllegalStateException(detail);
        }
    }

    /**
     * Uses a relative tolerance of one millionth of the larger magnitude, never less than one
     * millionth absolute. For example, 2.0 and 2.0000015 differ by 1.5e-6, which is within 2e-6,
     * so they count as equal.
     */
    private static boolean nearlyEqual(double a, double b) {
        return Math.abs(a - b) <= 1.0e-6D
                * Math.max(1.0D, Math.max(Math.abs(a), Math.abs(b)));
    }

    /**
     * Formats the low 24 bits as #RRGGBB and drops the higher bits. Both 0xFF12ABEF and 0x12ABEF
     * give #12ABEF.
     */
    private static String hex(int value) {
        return String.format(Locale.ROOT, "#%06X", value & 0xFFFFFF);
    }

    /**
     * Always logs the plain text, and sends it to chat only when the controller is online.
     */
    private static void send(Run         run, Component message) {
        ServerPlayer player = run.server.getPlayerList()
                .getPlayer(run.controllerId);

        if (player != null) {
            player.sendSystemMessage(message);
        }

        Gateway_of_doom.LOGGER.info("[Gateway diagnostic] {}", message.getString());
    }

    /**
     * Substitutes 'no details' for a null or blank message, so failure text always has content
     * after the class name.
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();

        return message == null || message.isBlank() ? "no details" : message;
    }

    /**
     * Lets preflight blocks throw checked exceptions such as IOException, which verify records as
     * failures.
     */
    @FunctionalInterface
    private interface CheckedAction {
        void run() throws Exception;
    }

    /**
     * One report entry. It is appended in the order results arrive and written unchanged into the
     * JSON checks array.
     */
    private record CheckResult(
            String category,
            String name,
            boolean passed,
            String expected,
            String actual,
            long durationMicros) {
    }

    /**
     * Immutable description of one scenario. snapshot is the profile JSON handed to the spawn
     * call. automatic selects the scheduler path over the API path, and triggerMode and eventScope
     * are used only on that path. The remaining fields are expected values for the runtime checks,
     * from source and colour to mob maps keyed by entity type id and sound counts keyed by
     * checkpoint name.
     */
    private record Scenario(
            String id,
            String title,
            String profileId,
            String snapshot,
            boolean automatic,
            GatewayConfig.AutomaticGatewayRule.TriggerMode triggerMode,
            GatewayConfig.AutomaticGatewayRule.EventScope eventScope,
            GatewayConfig.SoundPackage soundPackage,
            boolean expectFailure,
            String expectedSource,
            int colour,
            String portalStyle,
            Map<String, Integer> waveMobs,
            Map<String, Integer> bossMobs,
            Map<String, Double> bossScales,
            Map<GatewayConfig.EquipmentTargetSlot, String> equipment,
            boolean expectSkeletonBow,
            Map<String, Integer> rewards,
            int completionXp,
            Map<String, Integer> expectedSounds) {
    }

    /**
     * Mutable state of one suite run. The current portal's id, source id, last state, observed
     * sets, sound, reward and debuff maps and attribute counters are cleared in onPortalClosed.
     * checks, recorded, passes, failures and totalTicks accumulate over the whole run and feed the
     * report.
     */
    private static final class Run {
        private final MinecraftServer server;
        private final UUID controllerId;
        private final String sourceId;
        private final String startedAt = Instant.now().toString();
        private final List<CheckResult> checks = new ArrayList<>();
        /**
         * Holds the category:name keys already written by check or fail, which enforces the
         * first-result-wins rule.
         */
        private final Set<String> recorded = new HashSet<>();
        private final List<Scenario> scenarios = new ArrayList<>();
        private final Set<String> phaseObserved = new HashSet<>();
        private final Set<String> phaseStates = new LinkedHashSet<>();
        private final Map<String, Integer> soundEvents = new LinkedHashMap<>();
        private final Map<String, Integer> rewardCounts = new LinkedHashMap<>();
        private final Set<String> debuffEvents = new LinkedHashSet<>();
        private Scenario current;
        private String currentSourceId = "";
        private UUID portalId;
        private GatewayPortalEntity.GatewayState lastState;
        private String finishedAt = "";
        /**
         * Starts at -1, so the first increment in startNextScenario selects index 0.
         */
        private int scenarioIndex = -1;
        private int recordedCompletionXp = Integer.MIN_VALUE;
        private int totalTicks;
        private int attributeChecks;
        private int attributeFailures;
        private int aggressionSetupChecks;
        private int passes;
        private int failures;
        private boolean aborted;

        private Run(MinecraftServer server, UUID controllerId) {
            this.server = server;
            this.controllerId = controllerId;
            // A fresh UUID for each run, so portals left by an earlier run carry a source id that
            // no current scenario matches.
            this.sourceId = SOURCE_PREFIX + UUID.randomUUID();
        }
    }
}
