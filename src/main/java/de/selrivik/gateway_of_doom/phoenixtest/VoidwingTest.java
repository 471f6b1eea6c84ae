/*
 * Registers the Voidwing entity type and its default attributes, keeps a difficulty profile for it
 * in the gateway config, and adds an operator command with eye, spawn and clear subcommands.
 * profile() is the central step: it returns the profile stored under PROFILE, first moving one
 * stored under the legacy key and rewriting old literal names, or else builds a new End-only boss
 * profile. started() and eyeUse() call it only when a profile under either key already exists, so
 * on those paths it migrates but never creates. register() must run before attributes() or the
 * spawn command, because both read TYPE.
 */
package de.selrivik.gateway_of_doom.phoenixtest;

import com.mojang.brigadier.CommandDispatcher;

import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.entity.ThrownGatewayEntity;
import de.selrivik.gateway_of_doom.item.EyeData;
import de.selrivik.gateway_of_doom.item.ModComponents;
import de.selrivik.gateway_of_doom.item.ModItems;

import java.util.ArrayList;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Prediction;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VoidwingTest {
    public static final String PROFILE = "leerenschwinge";
    private static final String LEGACY_PROFILE = "leerenschwinge_test";
    public static final Identifier ID = id("voidwing");
    public static final ResourceKey<DamageType> BEAM = ResourceKey.create(Registries.DAMAGE_TYPE, id("end_energy_beam"));
    public static final ResourceKey<DamageType> PULSE = ResourceKey.create(Registries.DAMAGE_TYPE, id("end_energy_pulse"));
    /**
     * Null until register() assigns it.
     */
    public static EntityType<VoidwingEntity> TYPE;

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("gateway_of_doom", path);
    }

    public static void register() {
        // The hitbox is 1.9 blocks wide and 3.8 tall, and updateInterval(1) sends tracking updates
        // every tick.
        TYPE = EntityType.Builder.of(VoidwingEntity::new, MobCategory.MONSTER)
                .sized(1.9F, 3.8F).eyeHeight(3.02F).clientTrackingRange(16).updateInterval(1)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, ID));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ID, TYPE);
    }

    public static void attributes() {
        FabricDefaultAttributeRegistry.register(TYPE, VoidwingEntity.attributes().build());
    }

    public static GatewayConfig.DifficultyConfig profile() {
        GatewayConfig c = GatewayConfig.getInstance();
        GatewayConfig.DifficultyConfig p = c.getProfile(PROFILE);
        // The legacy entry is read straight from the profile map by key.
        GatewayConfig.DifficultyConfig legacy = c.getProfiles().get(LEGACY_PROFILE);
        // Migration runs only when the new key is missing and the legacy one is present; if both
        // exist, the legacy entry is left alone.
        if (p == null && legacy != null) {
            // With the legacy profile as the only entry, the renamed profile is added before the
            // old key is removed; with other profiles present, the removal comes first.
            if (c.getProfiles().size() == 1) {
                legacy.setId(PROFILE);
                c.addProfile(legacy);
                c.removeProfile(LEGACY_PROFILE);
            } else {
                c.removeProfile(LEGACY_PROFILE);
                legacy.setId(PROFILE);
                c.addProfile(legacy);
            }
            // Automatic gateway rules that still name the legacy id are pointed at the new one, so
            // they keep resolving after the rename.
            for (var r : c.getAutomaticGateways().getRules()) {
                if (LEGACY_PROFILE.equals(r.getProfileId())) r.setProfileId(PROFILE);
            }
            p = legacy;
        }
        if (p != null) {
            // Two known literal display names are swapped for the item key string; any other name
            // set in the config is kept.
            if ("Auge der Leerenschwinge".equals(p.getDisplayName()) || "Eye of the Voidwing Sentinel".equals(p.getDisplayName())) {
                p.setDisplayName("item.gateway_of_doom.voidwing_eye");
            }
            if (p.getBoss() != null) {
                // A boss mob type of "gateway_of_doom:leerenschwinge_test" is rewritten to ID.
                if (id(LEGACY_PROFILE).toString().equals(p.getBoss().getMobType())) p.getBoss().setMobType(ID.toString());
                String n = p.getBoss().getCustomName();
                // Only these two stock boss names are cleared to an empty string; a different
                // custom name survives.
                if ("Leerenschwinge · Wächter des Endauges".equals(n) || "Voidwing Sentinel · Warden of the End".equals(n)) p.getBoss().setCustomName("");
            }
            return p;
        }
        // Reached only when neither key held a profile; the new profile gets colour 0xB137FF.
        GatewayConfig.DifficultyConfig d = c.newProfile(PROFILE, "item.gateway_of_doom.voidwing_eye", 0xB137FF);
        d.setEyeDesign("sturmsog_eye");
        d.setPortalStyle("sturmsog");
        // The lists are emptied so the fight has no waves, rewards, failure debuffs or drops, and
        // the eye can be found and activated only in the End.
        d.getWaves().clear();
        d.getRewards().clear();
        d.getFailureDebuffs().clear();
        d.setCompletionXp(0);
        d.getFindableDimensions().clear();
        d.getFindableDimensions().add("minecraft:the_end");
        d.getActivatableDimensions().clear();
        d.getActivatableDimensions().add("minecraft:the_end");
        d.setChestDropsEnabled(false);
        d.setMobDropsEnabled(false);
        d.getMobDrops().clear();
        d.setWaveMobVanillaLootEnabled(false);
        d.setDefaultWaveTimeLimitSeconds(900);
        var b = new GatewayConfig.BossConfig(true, ID.toString(), 1, GatewayConfig.BossConfig.StrengthMode.CUSTOM, 0.0, 0.0, 1.0, 900);
        b.setCustomName("");
        d.setBoss(b);
        c.addProfile(d);
        return d;
    }

    public static void started() {
        GatewayConfig c = GatewayConfig.getInstance();
        // Never creates a profile; it only runs the migration on an existing one.
        if (c.hasProfile(PROFILE) || c.hasProfile(LEGACY_PROFILE)) profile();
    }

    public static void eyeUse(Level level, ItemStack stack) {
        // Config changes happen on the server side only.
        if (level.isClientSide()) return;
        EyeData data = stack.get(ModComponents.EYE_DATA);
        GatewayConfig c = GatewayConfig.getInstance();
        if (data != null
                && (PROFILE.equals(data.profileId()) || LEGACY_PROFILE.equals(data.profileId()))
                && (c.hasProfile(PROFILE) || c.hasProfile(LEGACY_PROFILE))) {
            // Called for its migration side effects; the returned profile is unused here.
            profile();
        }
    }

    public static void joined(Entity entity, Level level) {
        if (level.isClientSide() || !(entity instanceof VoidwingEntity boss)) return;
        // Searches 24 blocks around the boss's box; the first portal with this profile tags the
        // boss and ends the loop.
        for (var p : level.getEntitiesOfClass(GatewayPortalEntity.class, boss.getBoundingBox().inflate(24.0))) {
            if (PROFILE.equals(p.getProfileId())) {
                boss.addTag("gateway_voidwing_portal");
                break;
            }
        }
    }

    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        // The root literal is the PROFILE string, and game master permission is required.
        d.register(Commands.literal(PROFILE)
                .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("eye").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // Unlike the paths above, this call creates the profile if no key holds one.
                    ItemStack stack = ModItems.createEyeStack(profile(), 1);
                    // When the inventory has no room, the eye is dropped at the player instead.
                    if (!p.getInventory().add(stack)) p.drop(stack, false, Prediction.SERVER_ONLY);
                    ctx.getSource().sendSuccess(() -> Component.literal("Auge erhalten. Im End werfen: beschwört Leerenschwinge durch das violette Portal."), false);
                    return 1;
                }))
                .then(Commands.literal("spawn").executes(ctx -> {
                    var source = ctx.getSource();
                    ServerPlayer p = source.getPlayerOrException();
                    // Only the yaw of the look direction is used, so pitch does not move the spawn
                    // point up or down.
                    Vec3 look = Vec3.directionFromRotation(0, p.getYRot());
                    Vec3 pos = p.position().add(look.scale(8.0));
                    VoidwingEntity b = TYPE.create(source.getLevel(), EntitySpawnReason.COMMAND);
                    if (b == null) return 0;
                    b.snapTo(pos.x, pos.y, pos.z, p.getYRot() + 180.0F, 0.0F);
                    b.setYBodyRot(b.getYRot());
                    // The collision check uses the boss's box at the new position; if it is
                    // blocked, nothing is added and the command returns 0.
                    if (!source.getLevel().noCollision(b)) {
                        source.sendFailure(Component.literal("Leerenschwinge braucht freien Platz: 8 Blöcke vor dir, Höhe 4 Blöcke."));
                        return 0;
                    }
                    source.getLevel().addFreshEntity(b);
                    return 1;
                }))
                .then(Commands.literal("clear").executes(ctx -> {
                    int count = 0;
                    for (var world : ctx.getSource().getServer().getAllLevels()) {
                        // Matches are gathered first and discarded afterwards, so the entity
                        // iteration is not changed while it runs.
                        var remove = new ArrayList<Entity>();
                        for (var e : world.getAllEntities()) {
                            // Every VoidwingEntity is removed whatever its origin, but portals and
                            // thrown eyes only when they carry the new profile id.
                            if (e instanceof VoidwingEntity) remove.add(e);
                            else if (e instanceof GatewayPortalEntity p && PROFILE.equals(p.getProfileId())) remove.add(e);
                            else if (e instanceof ThrownGatewayEntity t && PROFILE.equals(t.getProfileId())) remove.add(e);
                        }
                        for (var e : remove) { e.discard(); count++; }
                    }
                    // An effectively final copy, needed by the message lambda.
                    int n = count;
                    ctx.getSource().sendSuccess(() -> Component.literal(n + " Leerenschwinge-Entities entfernt."), false);
                    return count;
                }))
        );
    }
}
