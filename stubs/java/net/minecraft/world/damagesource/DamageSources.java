// Stand-in for Minecraft's DamageSources: factory of the vanilla damage sources (types added to the registry on first use).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess access) {
        types = access.lookupOrThrow(Registries.DAMAGE_TYPE);
    }

    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        // A key not yet registered is added here, with its path as message id (in_fire, where the
        // game uses inFire); Minecraft's DamageSources registers nothing and throws on a missing
        // type.
        if (types.get(key).isEmpty()) Registry.register(types, key, new DamageType(key.identifier().getPath()));
        return types.getOrThrow(key);
    }

    public DamageSource generic() { return new DamageSource(type(DamageTypes.GENERIC)); }
    public DamageSource onFire() { return new DamageSource(type(DamageTypes.ON_FIRE)); }
    public DamageSource inFire() { return new DamageSource(type(DamageTypes.IN_FIRE)); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(type(DamageTypes.MOB_ATTACK), mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource(type(DamageTypes.PLAYER_ATTACK), player); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return new DamageSource(type(DamageTypes.THROWN), projectile, thrower); }
    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource(type(DamageTypes.EXPLOSION), direct, causing); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return new DamageSource(type(DamageTypes.INDIRECT_MAGIC), direct, causing); }
}
