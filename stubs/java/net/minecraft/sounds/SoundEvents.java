// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod names, registered on load.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("amethyst_block_break");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("amethyst_block_hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst_block_resonate");
    public static final SoundEvent AMETHYST_CLUSTER_HIT = register("amethyst_cluster_hit");
    public static final SoundEvent ARROW_HIT = register("arrow_hit");
    public static final SoundEvent AZALEA_LEAVES_BREAK = register("azalea_leaves_break");
    public static final SoundEvent BASALT_HIT = register("basalt_hit");
    public static final SoundEvent BEACON_AMBIENT = register("beacon_ambient");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon_deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon_power_select");
    public static final SoundEvent BONE_BLOCK_HIT = register("bone_block_hit");
    public static final SoundEvent CROSSBOW_SHOOT = register("crossbow_shoot");
    public static final SoundEvent DEEPSLATE_HIT = register("deepslate_hit");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent ENDER_EYE_LAUNCH = register("ender_eye_launch");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = register("evoker_prepare_summon");
    public static final SoundEvent FOX_AMBIENT = register("fox_ambient");
    public static final SoundEvent FOX_DEATH = register("fox_death");
    public static final SoundEvent FOX_HURT = register("fox_hurt");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("generic_explode");
    public static final SoundEvent GENERIC_SPLASH = register("generic_splash");
    public static final SoundEvent GLASS_BREAK = register("glass_break");
    public static final SoundEvent IRON_GOLEM_ATTACK = register("iron_golem_attack");
    public static final SoundEvent IRON_GOLEM_DEATH = register("iron_golem_death");
    public static final SoundEvent IRON_GOLEM_HURT = register("iron_golem_hurt");
    public static final SoundEvent IRON_GOLEM_STEP = register("iron_golem_step");
    public static final SoundEvent NETHER_WOOD_HIT = register("nether_wood_hit");
    public static final SoundEvent PHANTOM_DEATH = register("phantom_death");
    public static final SoundEvent PLAYER_ATTACK_NODAMAGE = register("player_attack_nodamage");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("player_attack_strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final Holder<SoundEvent> SHIELD_BLOCK = holder("shield_block");
    public static final SoundEvent SHULKER_SHOOT = register("shulker_shoot");
    public static final SoundEvent SKELETON_AMBIENT = register("skeleton_ambient");
    public static final SoundEvent SKELETON_DEATH = register("skeleton_death");
    public static final SoundEvent SKELETON_HURT = register("skeleton_hurt");
    public static final SoundEvent SNOWBALL_THROW = register("snowball_throw");
    public static final Holder<SoundEvent> SOUL_ESCAPE = holder("soul_escape");
    public static final SoundEvent SPIDER_AMBIENT = register("spider_ambient");
    public static final SoundEvent STONE_BREAK = register("stone_break");
    public static final SoundEvent STONE_HIT = register("stone_hit");
    public static final SoundEvent TOTEM_USE = register("totem_use");
    public static final SoundEvent WARDEN_ATTACK_IMPACT = register("warden_attack_impact");
    public static final SoundEvent WITHER_AMBIENT = register("wither_ambient");
    public static final SoundEvent WITHER_SHOOT = register("wither_shoot");
    public static final SoundEvent WITHER_SKELETON_AMBIENT = register("wither_skeleton_ambient");
    public static final SoundEvent WITHER_SKELETON_DEATH = register("wither_skeleton_death");
    public static final SoundEvent WITHER_SKELETON_HURT = register("wither_skeleton_hurt");
    public static final SoundEvent WITHER_SPAWN = register("wither_spawn");
    public static final SoundEvent WOOD_BREAK = register("wood_break");
    public static final SoundEvent WOOL_BREAK = register("wool_break");

    /**
     * Ids here are each field's name in lower case under the default namespace, while Minecraft
     * registers dotted ids such as entity.arrow.hit, so a sound's location differs from the one it
     * has in the game.
     */
    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder<SoundEvent> holder(String name) {
        return BuiltInRegistries.SOUND_EVENT.wrapAsHolder(register(name));
    }
}
