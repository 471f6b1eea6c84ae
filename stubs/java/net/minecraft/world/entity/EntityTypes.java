// Stand-in for Minecraft's EntityTypes: the vanilla entity types the mod and its config name, with their default attributes.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;

public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player", EntityType.Builder.<Player>of((t, l) -> null, MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f),
            Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE, 1).add(Attributes.MOVEMENT_SPEED, 0.1));
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f), null);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", EntityType.Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5f, 0.5f), null);
    public static final EntityType<Arrow> ARROW = register("arrow", EntityType.Builder.of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f), null);
    public static final EntityType<Zombie> ZOMBIE = monster("zombie", Zombie::new, 0.6f, 1.95f, Zombie.createAttributes());
    public static final EntityType<Monster> SKELETON = monster("skeleton", Monster::new, 0.6f, 1.99f, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25));
    public static final EntityType<Spider> SPIDER = monster("spider", Spider::new, 1.4f, 0.9f, Spider.createAttributes());

    static {
        // Husk and drowned are built as plain Zombie objects in this stub, whereas Minecraft gives
        // each its own Husk or Drowned class.
        monster("husk", Zombie::new, 0.6f, 1.95f, Zombie.createAttributes());
        monster("drowned", Zombie::new, 0.6f, 1.95f, Zombie.createAttributes());
        monster("creeper", Creeper::new, 0.6f, 1.7f, Creeper.createAttributes());
        monster("phantom", Phantom::new, 0.9f, 0.5f, Monster.createMonsterAttributes());
        monster("piglin", AbstractPiglin::new, 0.6f, 1.95f, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 16).add(Attributes.ATTACK_DAMAGE, 5).add(Attributes.MOVEMENT_SPEED, 0.35));
        monster("piglin_brute", AbstractPiglin::new, 0.6f, 1.95f, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 50).add(Attributes.ATTACK_DAMAGE, 7).add(Attributes.MOVEMENT_SPEED, 0.35));
        monster("hoglin", Hoglin::new, 1.4f, 1.4f, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 40).add(Attributes.ATTACK_DAMAGE, 6).add(Attributes.MOVEMENT_SPEED, 0.3));
        // Because it goes through monster(), the pig is in MobCategory.MONSTER here and so drops
        // rotten flesh on death, while Minecraft puts pigs in the creature category.
        monster("pig", AgeableMob::new, 0.9f, 0.9f, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10).add(Attributes.MOVEMENT_SPEED, 0.25));
        // All eleven get a plain Monster, a 0.6 by 1.95 box and speed 0.25 here, unlike Minecraft,
        // where sizes differ, such as an enderman 2.9 tall.
        for (String name : new String[] {"wither_skeleton", "enderman", "shulker", "blaze", "ravager", "magma_cube", "wither", "witch", "pillager", "ghast", "evoker"})
            monster(name, Monster::new, 0.6f, 1.95f, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25));
    }

    private static <T extends Mob> EntityType<T> monster(String name, EntityType.EntityFactory<T> factory, float w, float h, AttributeSupplier.Builder attributes) {
        return register(name, EntityType.Builder.of(factory, MobCategory.MONSTER).sized(w, h), attributes);
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder, AttributeSupplier.Builder attributes) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        EntityType<T> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
        if (attributes != null) DefaultAttributes.put(type, attributes.build());
        return type;
    }
}
