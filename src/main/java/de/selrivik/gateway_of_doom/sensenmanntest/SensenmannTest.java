/*
 * Registers the boss and soul skull entity types, the boss's default attributes and a
 * gamemaster-only /sensenmann command. register must run first, because attributes and the spawn
 * subcommand read TYPE, which stays null until then. The spawn subcommand places a boss six blocks
 * in front of the calling player, facing them, and refuses if it would collide; the clear
 * subcommand discards every boss and soul skull in all loaded dimensions and reports how many were
 * removed.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

import com.mojang.brigadier.CommandDispatcher;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.Vec3;

public final class SensenmannTest {
	public static final Identifier ID = Identifier.fromNamespaceAndPath("gateway_of_doom", "reaper");
	/**
	 * Filled once by register and used as the factory for spawned bosses.
	 */
	public static EntityType<SensenmannEntity> TYPE;
	public static EntityType<SoulSkullEntity> SOUL_SKULL_TYPE;

	public static void register() {
		TYPE = EntityType.Builder.of(SensenmannEntity::new, MobCategory.MONSTER)
				.sized(1.35F, 4.15F)
				.eyeHeight(3.25F) // Hitbox: 1.35 wide, 4.15 tall, eyes around head height.
				.fireImmune()
				.clientTrackingRange(12)
				.updateInterval(1)
				.build(ResourceKey.create(Registries.ENTITY_TYPE, ID));

		Registry.register(BuiltInRegistries.ENTITY_TYPE, ID, TYPE);

		Identifier skullId = Identifier.fromNamespaceAndPath("gateway_of_doom", "soul_skull");
		// noSave keeps skulls out of saved chunk data, so any still in flight are gone after an
		// unload or restart.
		SOUL_SKULL_TYPE = EntityType.Builder.of(SoulSkullEntity::new, MobCategory.MISC)
				.sized(0.8F, 0.8F).fireImmune().noSave().clientTrackingRange(12).updateInterval(1)
				.build(ResourceKey.create(Registries.ENTITY_TYPE, skullId));
		Registry.register(BuiltInRegistries.ENTITY_TYPE, skullId, SOUL_SKULL_TYPE);
	}

	public static void attributes() {
		FabricDefaultAttributeRegistry.register(TYPE, SensenmannEntity.attributes().build());
	}

	public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The permission check guards both subcommands, so players below gamemaster level cannot
		// see or run them.
		dispatcher.register(Commands.literal("sensenmann")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				.then(Commands.literal("spawn").executes(context -> {
					CommandSourceStack source = context.getSource();
					ServerPlayer player = source.getPlayerOrException();
					// Only the yaw of the look direction is used, so the boss stands 6 blocks ahead
					// at the player's own height, whatever the pitch.
					Vec3 offset = Vec3.directionFromRotation(0.0F, player.getYRot()).scale(6.0);
					Vec3 position = player.position().add(offset);
					// create can return null, in which case the command reports nothing and
					// returns 0.
					SensenmannEntity mob = TYPE.create(source.getLevel(), EntitySpawnReason.COMMAND);
					if (mob == null) {
						return 0;
					}
					// Adding 180 degrees to the player's yaw turns the boss around to face them: a
					// player looking at yaw 0 gets a boss at yaw 180. Body and head are set to
					// match so it does not visibly turn on its first tick.
					mob.snapTo(position.x, position.y, position.z, player.getYRot() + 180.0F, 0.0F);
					mob.setYBodyRot(mob.getYRot());
					mob.setYHeadRot(mob.getYRot());
					// The collision test runs before addFreshEntity, so a blocked spot leaves no
					// entity behind and only sends the failure message.
					if (!source.getLevel().noCollision(mob)) {
						source.sendFailure(Component.literal("Nicht genug Platz: 6 Blöcke vor dir müssen frei sein (Höhe 5 Blöcke)."));
						return 0;
					}
					source.getLevel().addFreshEntity(mob);
					source.sendSuccess(() -> Component.literal("Sensenmann gespawnt. Kampf in Survival; entfernen: /sensenmann clear"), false);
					return 1;
				}))
				.then(Commands.literal("clear").executes(context -> {
					int count = 0;
					for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
						// Matches are collected first and discarded afterwards, so the level's
						// entity collection is not changed while it is being iterated.
						ArrayList<Entity> victims = new ArrayList<>();
						for (Entity entity : level.getAllEntities()) {
							if (entity instanceof SensenmannEntity reaper) {
								victims.add(reaper);
							} else if (entity instanceof SoulSkullEntity) {
								victims.add(entity);
							}
						}
						for (Entity victim : victims) {
							victim.discard();
							count++;
						}
					}
					// The lambda needs an effectively final copy of the counter; the count is also
					// the command result.
					int removed = count;
					context.getSource().sendSuccess(() -> Component.literal(removed + " Sensenmänner/Seelenköpfe entfernt (alle geladenen Dimensionen)."), false);
					return count;
				})));
	}
}
