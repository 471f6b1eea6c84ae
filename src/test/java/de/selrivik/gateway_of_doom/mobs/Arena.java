/*
 * Holds the shared helpers for the mob tests. Every entity spawns at y=64 in the overworld with
 * the COMMAND reason, and a mob can be rooted by zeroing its base movement speed. The tick loop
 * refills the probe's health after every tick, so tests can wait a long time for an attack without
 * the probe dying.
 */
package de.selrivik.gateway_of_doom.mobs;

import de.selrivik.gateway_of_doom.TestHost;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A second player standing in the mobs' area who records every hit it takes, and spawn/tick helpers. */
public final class Arena {
    private Arena() {
    }

    public static final class Probe extends ServerPlayer {
        /**
         * Only hits the server accepted are recorded; a blocked or ignored hit is left out.
         */
        public final List<DamageSource> hits = new ArrayList<>();

        Probe(ServerLevel level) {
            super(level.getServer(), level, "Probe");
        }

        @Override
        public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
            boolean hurt = super.hurtServer(level, source, amount);
            if (hurt) hits.add(source);
            return hurt;
        }

        /**
         * Matches by the path of the damage type key, for example "mob_attack" or "golem_slam".
         */
        public boolean hitBy(String damageType) {
            return hits.stream().anyMatch(s -> type(s).equals(damageType));
        }

        @Override
        public String toString() {
            // Lists each distinct pair of damage type and direct-entity class, with "-" when there
            // is no direct entity, for use in assertion messages.
            return hits.stream().map(s -> type(s) + "/" + (s.getDirectEntity() == null ? "-" : s.getDirectEntity().getClass().getSimpleName())).distinct().toList().toString();
        }

        public boolean hitBy(Class<? extends Entity> direct) {
            // isInstance is false for null, so hits without a direct entity never match.
            return hits.stream().anyMatch(s -> direct.isInstance(s.getDirectEntity()));
        }
    }

    static String type(DamageSource source) {
        // unwrapKey().get() throws if the damage type holder has no registry key.
        return source.typeHolder().unwrapKey().get().identifier().getPath();
    }

    public static void rooted(LivingEntity mob) {
        mob.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
    }

    /** Runs a spawn command with the host player standing at x (facing +Z, looking straight down), then puts the player back. */
    public static String command(String command, double x) {
        ServerPlayer player = TestHost.host().player;
        var at = player.position();
        float yRot = player.getYRot(), xRot = player.getXRot();
        player.snapTo(x, 64, 0.5, 0, 90);
        String out = TestHost.run(command);
        // Puts back the position and both rotations captured above before returning the command
        // output.
        player.snapTo(at.x, at.y, at.z, yRot, xRot);
        return out;
    }

    public static ServerLevel level() {
        return TestHost.host().server.overworld();
    }

    public static Probe probe(double x, double z) {
        Probe probe = new Probe(level());
        probe.setPos(x, 64, z);
        level().addFreshEntity(probe);
        return probe;
    }

    public static <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.create(level(), EntitySpawnReason.COMMAND);
        // Sets the position with zero yaw and pitch before the entity joins the level.
        entity.snapTo(x, 64, z, 0, 0);
        level().addFreshEntity(entity);
        return entity;
    }

    /** Ticks until the condition holds (true) or max ticks pass (false); keeps the probe alive. */
    public static boolean tickUntil(Probe probe, int max, BooleanSupplier condition) {
        for (int i = 0; i < max; i++) {
            TestHost.tick(1);
            // Health is refilled after every tick, before the condition is checked.
            if (probe != null) probe.setHealth(probe.getMaxHealth());
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    public static void clear(Entity... entities) {
        for (Entity e : entities) e.discard();
        // One tick after discarding lets the level process the removals before the caller
        // continues.
        TestHost.tick(1);
    }
}
