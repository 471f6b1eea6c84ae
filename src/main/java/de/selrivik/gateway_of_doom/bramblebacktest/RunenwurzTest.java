/*
 * Holds the Runenwurz boss setup as static state and commands. register() builds and registers the
 * boss and root entity types plus both effects. attributes() then attaches the boss's default
 * attributes, and commands() adds /runenwurz spawn and clear for gamemaster-level sources. TYPE
 * and ROOT_TYPE stay null until register() runs, so attributes(), the spawn command and any effect
 * lookup depend on it running first.
 */
package de.selrivik.gateway_of_doom.bramblebacktest;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.Vec3;

public final class RunenwurzTest {
    public static final Identifier ID = id("runeroot");
    public static EntityType<RunenwurzEntity> TYPE;
    public static EntityType<EntanglingRootEntity> ROOT_TYPE;
    public static final ResourceKey<MobEffect> STUN_KEY = ResourceKey.create(Registries.MOB_EFFECT, id("root_stun"));
    public static final ResourceKey<MobEffect> ROOTED_KEY = ResourceKey.create(Registries.MOB_EFFECT, id("root_bound"));

    /**
     * Every identifier here lives in the gateway_of_doom namespace.
     */
    public static Identifier id(String path) { return Identifier.fromNamespaceAndPath("gateway_of_doom", path); }
    /**
     * getOrThrow throws if the effect is not registered, so stun() and rooted() are only usable
     * after register().
     */
    public static Holder<MobEffect> stun() { return BuiltInRegistries.MOB_EFFECT.getOrThrow(STUN_KEY); }
    public static Holder<MobEffect> rooted() { return BuiltInRegistries.MOB_EFFECT.getOrThrow(ROOTED_KEY); }

    public static void register() {
        // Boss hitbox is 2.4 wide and 3.6 tall; updateInterval(1) sends its position to tracking
        // clients every tick.
        TYPE = EntityType.Builder.of(RunenwurzEntity::new, MobCategory.MONSTER)
                .sized(2.4F, 3.6F).eyeHeight(1.5F).clientTrackingRange(12).updateInterval(1)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, ID));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ID, TYPE);

        Identifier rootId = id("entangling_root");
        // noSave() keeps roots out of saved chunks, which matches their empty save hooks and their
        // owner and victim references, which are never stored.
        ROOT_TYPE = EntityType.Builder.of(EntanglingRootEntity::new, MobCategory.MISC)
                .sized(1.65F, 1.05F).noSave().clientTrackingRange(10).updateInterval(1)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, rootId));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, rootId, ROOT_TYPE);
        // Effects are registered under the same keys that stun() and rooted() look up.
        Registry.register(BuiltInRegistries.MOB_EFFECT, STUN_KEY.identifier(), new RootStunEffect());
        Registry.register(BuiltInRegistries.MOB_EFFECT, ROOTED_KEY.identifier(), new RootBoundEffect());
    }

    public static void attributes() { FabricDefaultAttributeRegistry.register(TYPE, RunenwurzEntity.attributes().build()); }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("runenwurz")
                .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("spawn").executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    ServerPlayer player = source.getPlayerOrException();
                    // Only the yaw of the look direction is used, so the boss spawns level
                    // with the player, 8 blocks ahead horizontally.
                    Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
                    Vec3 p = player.position().add(look.scale(8));
                    RunenwurzEntity mob = TYPE.create(source.getLevel(), EntitySpawnReason.COMMAND);
                    if (mob == null) return 0;
                    // Yaw plus 180 turns the boss to face the player.
                    mob.snapTo(p.x, p.y, p.z, player.getYRot() + 180, 0);
                    mob.setYBodyRot(mob.getYRot());
                    // noCollision checks the boss's hitbox at the chosen spot; if it is blocked,
                    // nothing spawns and the command returns 0.
                    if (!source.getLevel().noCollision(mob)) {
                        source.sendFailure(Component.literal("Runenwurz braucht freien Platz: 8 Blöcke vor dir, Höhe 4 Blöcke."));
                        return 0;
                    }
                    source.getLevel().addFreshEntity(mob);
                    source.sendSuccess(() -> Component.literal("Runenwurz gespawnt. Kampf in Survival; entfernen: /runenwurz clear"), false);
                    return 1;
                }))
                .then(Commands.literal("clear").executes(ctx -> {
                    int count = 0;
                    for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
                        // Matches are collected first and discarded afterwards, so the level's
                        // entity collection is not changed while it is being iterated.
                        ArrayList<Entity> remove = new ArrayList<>();
                        for (Entity entity : level.getAllEntities()) {
                            if (entity instanceof RunenwurzEntity || entity instanceof EntanglingRootEntity) remove.add(entity);
                        }
                        // Only bosses are counted, but roots are discarded too.
                        for (Entity entity : remove) { if (entity instanceof RunenwurzEntity) count++; entity.discard(); }
                        // Clears both effects from every player in each level, even with no boss
                        // present, so players are not left stunned or rooted.
                        for (ServerPlayer player : level.players()) {
                            player.removeEffect(stun());
                            player.removeEffect(rooted());
                        }
                    }
                    // Copied into a final local because the message lambda can only capture
                    // effectively final variables.
                    int finalCount = count;
                    ctx.getSource().sendSuccess(() -> Component.literal(finalCount + " Runenwurz-Bosse entfernt."), false);
                    // The command result is the number of bosses removed, so 0 when there were
                    // none.
                    return count;
                })));
    }
}
