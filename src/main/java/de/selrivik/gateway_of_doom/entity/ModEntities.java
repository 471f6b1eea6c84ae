/*
 * Builds registry keys in the "gateway_of_doom" namespace, registers one entity type per key in
 * the game's entity type registry, and gives the living ones default attributes. Each public
 * constant is the value returned by Registry.register for an EntityType.Builder that sets the
 * constructor, mob category, hitbox, eye height, tracking range and update interval. The
 * registrations run in static initializers, so they happen when the class is first initialized,
 * for example by the first call to initialize(). initialize() then passes each of the 21
 * MONSTER-category constants to the default attribute registry, which only works because those
 * constants already exist by then.
 */
package de.selrivik.gateway_of_doom.entity;

import de.selrivik.gateway_of_doom.Gateway_of_doom;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * Holds only static state. Other code compares against and spawns from these public constants. The
 * game stores and looks up the registry path given to each key, not the Java field name.
 */
public class ModEntities {
    /**
     * Each key is used twice per type: identifier() names the registry entry, and the key itself
     * is passed to build(). Because both calls read the same field, the type's own key matches its
     * registry entry. The path must be unique within the namespace. Several field names below do
     * not match their paths, and only the path counts.
     */
    private static final ResourceKey<EntityType<?>> VOID_CRYSTAL_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "void_crystal")
            );
    private static final ResourceKey<EntityType<?>> GOLEM_STONE_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "golem_stone")
            );
    private static final ResourceKey<EntityType<?>> GHAST_HEAD_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "ghast_head")
            );
    private static final ResourceKey<EntityType<?>> KOBOLD_WATER_BOLT_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "kobold_water_bolt")
            );
    private static final ResourceKey<EntityType<?>> AZURE_STAR_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "azure_star")
            );
    private static final ResourceKey<EntityType<?>> SPIDER_WEB_SHOT_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "spider_web_shot")
            );
    private static final ResourceKey<EntityType<?>> SPIDER_WEB_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "spider_web")
            );
    private static final ResourceKey<EntityType<?>> THROWN_GATEWAY_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "thrown_gateway")
            );
    private static final ResourceKey<EntityType<?>> GATEWAY_PORTAL_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "gateway_portal")
            );
    /**
     * The field is SKELETON_CREEPER_KEY but the path is "boneburst". Renaming the field is
     * harmless. Changing the path changes the id that saved entities and summon commands refer to.
     */
    private static final ResourceKey<EntityType<?>> SKELETON_CREEPER_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "boneburst")
            );
    private static final ResourceKey<EntityType<?>> EMBER_ROGUE_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "cinderblade")
            );
    private static final ResourceKey<EntityType<?>> VOID_ROGUE_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "voidblade")
            );
    private static final ResourceKey<EntityType<?>> MOSS_GOLEM_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "mossguard")
            );
    private static final ResourceKey<EntityType<?>> EMBER_GOLEM_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "cinderguard")
            );
    private static final ResourceKey<EntityType<?>> VOID_GOLEM_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "voidguard")
            );
    private static final ResourceKey<EntityType<?>> AZURE_BLADE_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "azure_ronin")
            );
    private static final ResourceKey<EntityType<?>> KOBOLD_FIGHTER_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "mossfang")
            );
    private static final ResourceKey<EntityType<?>> KOBOLD_HUNTER_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "briarclaw")
            );
    private static final ResourceKey<EntityType<?>> KOBOLD_MAGE_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "brookscale")
            );
    private static final ResourceKey<EntityType<?>> CINDER_WRAITH_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "cinderwraith")
            );
    private static final ResourceKey<EntityType<?>> ROGUE_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "venomblade")
            );
    private static final ResourceKey<EntityType<?>> VOID_CREEPER_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "voidburst")
            );
    /**
     * BONEWEAVER's key is declared in this first block, but its type is registered near the end of
     * the class. It only has to appear earlier in the text than the BONEWEAVER field.
     */
    private static final ResourceKey<EntityType<?>> BONEWEAVER_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "boneweaver")
            );

    /**
     * Registry.register returns the same EntityType it stores, so this constant is the registered
     * instance. clientTrackingRange is counted in chunks, so 16 means clients within 256 blocks
     * receive the entity. updateInterval(1) sends its movement to them every tick.
     */
    public static final EntityType<VoidCrystalEntity> VOID_CRYSTAL = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            VOID_CRYSTAL_KEY.identifier(),
            EntityType.Builder.of(VoidCrystalEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(VOID_CRYSTAL_KEY)
    );
    /**
     * sized takes width, then height, in blocks, so this hitbox is a 1.4 by 1.4 box. Among the
     * MISC types, only SPIDER_WEB and GATEWAY_PORTAL are larger.
     */
    public static final EntityType<GolemStoneEntity> GOLEM_STONE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            GOLEM_STONE_KEY.identifier(),
            EntityType.Builder.of(GolemStoneEntity::new, MobCategory.MISC)
                    .sized(1.4f, 1.4f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(GOLEM_STONE_KEY)
    );
    public static final EntityType<GhastHeadEntity> GHAST_HEAD = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            GHAST_HEAD_KEY.identifier(),
            EntityType.Builder.of(GhastHeadEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(GHAST_HEAD_KEY)
    );
    public static final EntityType<KoboldWaterBoltEntity> KOBOLD_WATER_BOLT = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            KOBOLD_WATER_BOLT_KEY.identifier(),
            EntityType.Builder.of(KoboldWaterBoltEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(KOBOLD_WATER_BOLT_KEY)
    );
    /**
     * A width of 0.35 and a height of 0.18 give a flat hitbox. It is centred horizontally on the
     * entity position and extends upward by the height.
     */
    public static final EntityType<AzureStarEntity> AZURE_STAR = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            AZURE_STAR_KEY.identifier(),
            EntityType.Builder.of(AzureStarEntity::new, MobCategory.MISC)
                    .sized(0.35f, 0.18f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(AZURE_STAR_KEY)
    );
    /**
     * Both web entries use a tracking range of 8 chunks instead of the 16 used above, so clients
     * farther than 128 blocks away do not receive them.
     */
    public static final EntityType<SpiderWebShotEntity> SPIDER_WEB_SHOT = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            SPIDER_WEB_SHOT_KEY.identifier(),
            EntityType.Builder.of(SpiderWebShotEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build(SPIDER_WEB_SHOT_KEY)
    );
    /**
     * At 1.5 wide and 2.0 high, this is the only MISC hitbox that is taller than it is wide.
     */
    public static final EntityType<SpiderWebEntity> SPIDER_WEB = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            SPIDER_WEB_KEY.identifier(),
            EntityType.Builder.of(SpiderWebEntity::new, MobCategory.MISC)
                    .sized(1.5f, 2.0f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build(SPIDER_WEB_KEY)
    );
    /**
     * Pairs a wide tracking range of 64 chunks with position updates at most every fourth tick,
     * instead of every tick as in the entries above.
     */
    public static final EntityType<ThrownGatewayEntity> THROWN_GATEWAY = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            THROWN_GATEWAY_KEY.identifier(),
            EntityType.Builder.of(ThrownGatewayEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(64)
                    .updateInterval(4)
                    .build(THROWN_GATEWAY_KEY)
    );
    /**
     * This is the largest tracking range in the class, 128 chunks. It has a 2.0 by 2.0 hitbox and
     * updates every third tick.
     */
    public static final EntityType<GatewayPortalEntity> GATEWAY_PORTAL = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            GATEWAY_PORTAL_KEY.identifier(),
            EntityType.Builder.of(GatewayPortalEntity::new, MobCategory.MISC)
                    .sized(2.0f, 2.0f)
                    .clientTrackingRange(128)
                    .updateInterval(3)
                    .build(GATEWAY_PORTAL_KEY)
    );
    /**
     * Every MONSTER-category type from here on is passed to FabricDefaultAttributeRegistry in
     * initialize(). That call only accepts living entity types, so these constants must stay
     * living types. eyeHeight puts the eyes 1.74 blocks above the feet of a 1.99-high box.
     */
    public static final EntityType<RogueEntity> EMBER_ROGUE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            EMBER_ROGUE_KEY.identifier(),
            EntityType.Builder.of(RogueEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.99f)
                    .eyeHeight(1.74f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(EMBER_ROGUE_KEY)
    );
    /**
     * EMBER_ROGUE, VOID_ROGUE and ROGUE share RogueEntity::new and identical builder settings. The
     * constructor receives only the type and the level, so the type is what tells a spawned
     * variant apart.
     */
    public static final EntityType<RogueEntity> VOID_ROGUE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            VOID_ROGUE_KEY.identifier(),
            EntityType.Builder.of(RogueEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.99f)
                    .eyeHeight(1.74f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(VOID_ROGUE_KEY)
    );
    /**
     * All three golem types share StoneGolemEntity, a 2.8 by 3.2 hitbox and an eye height of 2.9.
     * Only EMBER_GOLEM adds fireImmune.
     */
    public static final EntityType<StoneGolemEntity> MOSS_GOLEM = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            MOSS_GOLEM_KEY.identifier(),
            EntityType.Builder.of(StoneGolemEntity::new, MobCategory.MONSTER)
                    .sized(2.8f, 3.2f)
                    .eyeHeight(2.9f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(MOSS_GOLEM_KEY)
    );
    /**
     * fireImmune makes entities of this type ignore fire and lava damage. Builder setters are
     * independent, so calling it before sized works the same as calling it after sized, as
     * CINDER_WRAITH does.
     */
    public static final EntityType<StoneGolemEntity> EMBER_GOLEM = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            EMBER_GOLEM_KEY.identifier(),
            EntityType.Builder.of(StoneGolemEntity::new, MobCategory.MONSTER)
                    .fireImmune()
                    .sized(2.8f, 3.2f)
                    .eyeHeight(2.9f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(EMBER_GOLEM_KEY)
    );
    public static final EntityType<StoneGolemEntity> VOID_GOLEM = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            VOID_GOLEM_KEY.identifier(),
            EntityType.Builder.of(StoneGolemEntity::new, MobCategory.MONSTER)
                    .sized(2.8f, 3.2f)
                    .eyeHeight(2.9f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(VOID_GOLEM_KEY)
    );
    /**
     * This is taller than the other humanoid entries: 2.75 high with eyes at 2.45, and 0.8 wide.
     */
    public static final EntityType<AzureBladeEntity> AZURE_BLADE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            AZURE_BLADE_KEY.identifier(),
            EntityType.Builder.of(AzureBladeEntity::new, MobCategory.MONSTER)
                    .sized(0.8f, 2.75f)
                    .eyeHeight(2.45f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(AZURE_BLADE_KEY)
    );
    /**
     * The three kobold types use KoboldEntity::new with the same hitbox. Within this class, they
     * differ only by id and by the Role passed to KoboldEntity.attributes in initialize().
     */
    public static final EntityType<KoboldEntity> KOBOLD_FIGHTER = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            KOBOLD_FIGHTER_KEY.identifier(),
            EntityType.Builder.of(KoboldEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.4f)
                    .eyeHeight(1.12f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(KOBOLD_FIGHTER_KEY)
    );
    public static final EntityType<KoboldEntity> KOBOLD_HUNTER = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            KOBOLD_HUNTER_KEY.identifier(),
            EntityType.Builder.of(KoboldEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.4f)
                    .eyeHeight(1.12f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(KOBOLD_HUNTER_KEY)
    );
    public static final EntityType<KoboldEntity> KOBOLD_MAGE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            KOBOLD_MAGE_KEY.identifier(),
            EntityType.Builder.of(KoboldEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.4f)
                    .eyeHeight(1.12f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(KOBOLD_MAGE_KEY)
    );
    /**
     * The hitbox is 0.875 by 3.375 with eyes at 2.6. This type and EMBER_GOLEM are the only
     * fire-immune types registered here.
     */
    public static final EntityType<CinderWraithEntity> CINDER_WRAITH = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            CINDER_WRAITH_KEY.identifier(),
            EntityType.Builder.of(CinderWraithEntity::new, MobCategory.MONSTER)
                    .sized(0.875f, 3.375f)
                    .eyeHeight(2.6f)
                    .fireImmune()
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(CINDER_WRAITH_KEY)
    );
    /**
     * Its settings are the same as EMBER_ROGUE and VOID_ROGUE, so a change to the rogue hitbox or
     * eye height has to be repeated in all three.
     */
    public static final EntityType<RogueEntity> ROGUE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            ROGUE_KEY.identifier(),
            EntityType.Builder.of(RogueEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.99f)
                    .eyeHeight(1.74f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(ROGUE_KEY)
    );
    /**
     * These keys sit between registrations, which works only because each one comes before the
     * field that reads it. A static initializer may not refer to a later static field by its
     * simple name, so moving a key below its registration stops the class from compiling.
     */
    private static final ResourceKey<EntityType<?>> EMBER_PHANTOM_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "cinderwing")
            );
    private static final ResourceKey<EntityType<?>> VOID_PHANTOM_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "riftwing")
            );
    private static final ResourceKey<EntityType<?>> EMBER_CREEPER_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "cinderburst")
            );
    private static final ResourceKey<EntityType<?>> VOID_SPIDER_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "voidweaver")
            );
    private static final ResourceKey<EntityType<?>> EMBER_SPIDER_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "cinderweaver")
            );
    private static final ResourceKey<EntityType<?>> VOID_ZOMBIE_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "voidwalker")
            );
    private static final ResourceKey<EntityType<?>> ASHEN_ZOMBIE_KEY =
            ResourceKey.create(
                    BuiltInRegistries.ENTITY_TYPE.key(),
                    Identifier.fromNamespaceAndPath("gateway_of_doom", "ashwalker")
            );

    /**
     * Uses the vanilla Phantom class directly. Phantom::new fits Builder.of because its
     * constructor takes a Phantom entity type and a Level. The game creates a plain Phantom whose
     * getType() returns this custom type.
     */
    public static final EntityType<Phantom> EMBER_PHANTOM = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            EMBER_PHANTOM_KEY.identifier(),
            EntityType.Builder.of(Phantom::new, MobCategory.MONSTER)
                    .sized(0.9f, 0.5f)
                    .eyeHeight(0.35f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(EMBER_PHANTOM_KEY)
    );
    public static final EntityType<Phantom> VOID_PHANTOM = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            VOID_PHANTOM_KEY.identifier(),
            EntityType.Builder.of(Phantom::new, MobCategory.MONSTER)
                    .sized(0.9f, 0.5f)
                    .eyeHeight(0.35f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(VOID_PHANTOM_KEY)
    );
    /**
     * Creeper::new makes the builder produce EntityType<Creeper>, which matches the field, so no
     * cast is needed, unlike the spider and zombie entries.
     */
    public static final EntityType<Creeper> EMBER_CREEPER = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            EMBER_CREEPER_KEY.identifier(),
            EntityType.Builder.of(Creeper::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.7f)
                    .eyeHeight(1.445f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(EMBER_CREEPER_KEY)
    );
    /**
     * With GatewaySpiderEntity::new the builder produces EntityType<GatewaySpiderEntity>. Generic
     * types are invariant, so assigning it to EntityType<Spider> needs the raw (EntityType) cast,
     * an unchecked conversion. Code reading this field sees Spider as the type argument, even
     * though the factory given to the builder is GatewaySpiderEntity::new.
     */
    public static final EntityType<Spider> VOID_SPIDER = (EntityType) Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            VOID_SPIDER_KEY.identifier(),
            EntityType.Builder.of(GatewaySpiderEntity::new, MobCategory.MONSTER)
                    .sized(1.4f, 0.9f)
                    .eyeHeight(0.65f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(VOID_SPIDER_KEY)
    );
    /**
     * This uses the same factory, hitbox and eye height as VOID_SPIDER and BONEWEAVER, so the
     * three spider types differ only by id in this class.
     */
    public static final EntityType<Spider> EMBER_SPIDER = (EntityType) Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            EMBER_SPIDER_KEY.identifier(),
            EntityType.Builder.of(GatewaySpiderEntity::new, MobCategory.MONSTER)
                    .sized(1.4f, 0.9f)
                    .eyeHeight(0.65f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(EMBER_SPIDER_KEY)
    );
    /**
     * VoidZombieEntity and AshenZombieEntity get separate factories but the same 0.6 by 1.95
     * hitbox. The raw cast is needed for the same reason as for the spider types.
     */
    public static final EntityType<Zombie> VOID_ZOMBIE = (EntityType) Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            VOID_ZOMBIE_KEY.identifier(),
            EntityType.Builder.of(VoidZombieEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.74f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(VOID_ZOMBIE_KEY)
    );
    public static final EntityType<Zombie> ASHEN_ZOMBIE = (EntityType) Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            ASHEN_ZOMBIE_KEY.identifier(),
            EntityType.Builder.of(AshenZombieEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.74f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(ASHEN_ZOMBIE_KEY)
    );

    /**
     * VOID_CREEPER, EMBER_CREEPER and SKELETON_CREEPER all construct the vanilla Creeper with a
     * 0.6 by 1.7 hitbox and eyes at 1.445.
     */
    public static final EntityType<Creeper> VOID_CREEPER = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            VOID_CREEPER_KEY.identifier(),
            EntityType.Builder.of(Creeper::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.7f)
                    .eyeHeight(1.445f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(VOID_CREEPER_KEY)
    );
    public static final EntityType<Spider> BONEWEAVER = (EntityType) Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            BONEWEAVER_KEY.identifier(),
            EntityType.Builder.of(GatewaySpiderEntity::new, MobCategory.MONSTER)
                    .sized(1.4f, 0.9f)
                    .eyeHeight(0.65f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(BONEWEAVER_KEY)
    );
    /**
     * This takes its key from SKELETON_CREEPER_KEY, so the registry id of this type is
     * gateway_of_doom:boneburst.
     */
    public static final EntityType<Creeper> SKELETON_CREEPER = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            SKELETON_CREEPER_KEY.identifier(),
            EntityType.Builder.of(Creeper::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.7f)
                    .eyeHeight(1.445f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(SKELETON_CREEPER_KEY)
    );
    /**
     * Calling this static method first triggers class initialization, so all 30 Registry.register
     * calls above run before any line here. It must therefore be called while the entity type
     * registry still accepts new entries, which in Fabric means during mod initialization.
     */
    public static void initialize() {
        // A living type needs default attributes before its instances can be created. The 21 calls
        // here cover every MONSTER-category type above and none of the 9 MISC types. A new MONSTER
        // type added without a line here would have no default attributes when spawned.
        FabricDefaultAttributeRegistry.register(EMBER_ROGUE, RogueEntity.attributes());
        FabricDefaultAttributeRegistry.register(VOID_ROGUE, RogueEntity.attributes());
        FabricDefaultAttributeRegistry.register(MOSS_GOLEM, StoneGolemEntity.attributes());
        FabricDefaultAttributeRegistry.register(EMBER_GOLEM, StoneGolemEntity.attributes());
        FabricDefaultAttributeRegistry.register(VOID_GOLEM, StoneGolemEntity.attributes());
        FabricDefaultAttributeRegistry.register(AZURE_BLADE, AzureBladeEntity.attributes());
        // KoboldEntity.attributes takes a Role, so the three kobold types, whose builders are
        // identical, get different attribute sets: FIGHTER, HUNTER and MAGE in that order.
        FabricDefaultAttributeRegistry.register(KOBOLD_FIGHTER, KoboldEntity.attributes(KoboldEntity.Role.FIGHTER));
        FabricDefaultAttributeRegistry.register(KOBOLD_HUNTER, KoboldEntity.attributes(KoboldEntity.Role.HUNTER));
        FabricDefaultAttributeRegistry.register(KOBOLD_MAGE, KoboldEntity.attributes(KoboldEntity.Role.MAGE));
        FabricDefaultAttributeRegistry.register(CINDER_WRAITH, CinderWraithEntity.attributes());
        FabricDefaultAttributeRegistry.register(ROGUE, RogueEntity.attributes());
        // Both phantom types get the generic Monster.createMonsterAttributes() set, not a builder
        // from the Phantom class.
        FabricDefaultAttributeRegistry.register(EMBER_PHANTOM, Monster.createMonsterAttributes());
        FabricDefaultAttributeRegistry.register(VOID_PHANTOM, Monster.createMonsterAttributes());
        FabricDefaultAttributeRegistry.register(EMBER_CREEPER, Creeper.createAttributes());
        // The spider and zombie types reuse the vanilla Spider and Zombie attribute factories,
        // matching the Spider and Zombie type arguments their fields were cast to.
        FabricDefaultAttributeRegistry.register(VOID_SPIDER, Spider.createAttributes());
        FabricDefaultAttributeRegistry.register(EMBER_SPIDER, Spider.createAttributes());
        FabricDefaultAttributeRegistry.register(VOID_ZOMBIE, Zombie.createAttributes());
        FabricDefaultAttributeRegistry.register(ASHEN_ZOMBIE, Zombie.createAttributes());
        FabricDefaultAttributeRegistry.register(VOID_CREEPER, Creeper.createAttributes());
        FabricDefaultAttributeRegistry.register(BONEWEAVER, Spider.createAttributes());
        FabricDefaultAttributeRegistry.register(SKELETON_CREEPER, Creeper.createAttributes());
        // This is logged after the attribute calls. Type registration itself finished earlier,
        // during class initialization.
        Gateway_of_doom.LOGGER.info("Registriere Entities für gateway_of_doom");
    }

}
