/*
 * Shared helpers for the portal tests, working on the server held by TestHost. A test takes a
 * snapshot of the "easy" profile, edits its "profile" object and opens a portal through GatewayApi
 * at y 64. It then ticks until a condition holds, reads the portal's mobs, kills them as the
 * player and cleans up. EVENTS gathers the lifecycle outcome of every portal, registered once when
 * the class loads.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.api.GatewayEvents;
import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;
import de.selrivik.gateway_of_doom.api.GatewaySpawnResult;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

/** Shared steps of the portal tests: open with an edited snapshot of "easy", tick, kill as the player, clean up. */
public final class Rig {
    /**
     * Entries read "<portal UUID> <outcome>", such as "... FAILED"; the list is never cleared, so
     * each test searches for its own portal's UUID.
     */
    public static final List<String> EVENTS = new ArrayList<>();

    static {
        // Registered in the static initializer, so only outcomes after Rig's first use are
        // recorded.
        GatewayEvents.registerLifecycle((gateway, outcome) -> EVENTS.add(gateway.getUUID() + " " + outcome));
    }

    private Rig() {
    }

    public static ServerLevel level() { return TestHost.host().server.overworld(); }
    public static ServerPlayer player() { return TestHost.host().player; }

    /**
     * Always y 64, the height at which open places portals.
     */
    public static void stand(double x, double z) {
        player().teleportTo(x, 64, z);
    }

    /**
     * The edit sees only the nested "profile" object, and the returned string keeps the rest of
     * the exported root.
     */
    public static String snapshot(Consumer<JsonObject> edit) {
        JsonObject root = JsonParser.parseString(GatewayConfig.getInstance().exportProfileSnapshot("easy")).getAsJsonObject();
        edit.accept(root.getAsJsonObject("profile"));
        return root.toString();
    }

    public static GatewaySpawnResult request(GatewaySpawnRequest.Builder builder) {
        return GatewayApi.open(builder.build());
    }

    /**
     * A failed result fails the test with the failure text; the owner may be null.
     */
    public static GatewayPortalEntity open(double x, double z, String snapshot, UUID owner) {
        GatewaySpawnResult result = request(GatewaySpawnRequest.builder(level(), new Vec3(x, 64, z), "easy")
                .profileSnapshot(snapshot).owner(owner));
        assertTrue(result.succeeded(), String.valueOf(result.failure()));
        return result.portal();
    }

    public static List<Mob> mobs(GatewayPortalEntity portal) {
        // Ids whose entity is no longer in the level are dropped, so the list can be shorter than
        // trackedMobIds; each entity found is cast to Mob.
        return portal.trackedMobIds().stream().map(id -> (Mob) level().getEntity(id)).filter(Objects::nonNull).toList();
    }

    public static void kill(Entity mob) {
        // 10000 damage from a player attack kills the entity in one hit and counts as a kill by
        // the player.
        mob.hurtServer(level(), player().damageSources().playerAttack(player()), 10000);
    }

    public static void tickUntil(BooleanSupplier done, int max) {
        // The condition is checked before every tick, so an already-true condition costs no tick
        // and max 0 runs none.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) TestHost.tick(1);
        assertTrue(done.getAsBoolean(), "condition not reached in " + max + " ticks");
    }

    /** The boss bars an object keeps in its instance fields (the portal's HUD bars, a boss's own bar). */
    public static List<ServerBossEvent> bars(Object owner) {
        List<ServerBossEvent> bars = new ArrayList<>();
        // Walks the class and each superclass, so bars declared in parent classes are found;
        // static fields, fields that cannot be opened and null values are skipped.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (ServerBossEvent.class.isAssignableFrom(f.getType()) && !Modifier.isStatic(f.getModifiers()) && f.trySetAccessible()) {
                    try {
                        if (f.get(owner) instanceof ServerBossEvent bar) bars.add(bar);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
        return bars;
    }

    public static void cleanup() {
        // Removes portals and mobs through the command; the two ticks let the removals happen.
        TestHost.run("/doom cleanup");
        TestHost.tick(2);
        ServerPlayer player = player();
        stand(0, 0);
        player.setHealth(player.getMaxHealth());
        // Setting a count to 0 empties the slot.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) player.getInventory().getItem(i).setCount(0);
        // Discards every dropped item and experience orb in the overworld, not only those near one
        // portal.
        for (Entity e : level().getAllEntities()) if (e instanceof ItemEntity || e instanceof ExperienceOrb) e.discard();
    }
}
