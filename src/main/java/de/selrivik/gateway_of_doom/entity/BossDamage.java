/*
 * Static damage helpers for bosses. runeHeavy builds a source of the
 * gateway_of_doom:runeroot_heavy damage type, credited to the boss. runeIncoming scales damage the
 * boss takes. Both use getOrThrow lookups, so they throw if the damage type or the Fire Aspect
 * enchantment is missing from the registries.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public final class BossDamage {
    private static final ResourceKey<DamageType> SLAM_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("gateway_of_doom", "runeroot_heavy"));

    private BossDamage() {}

    public static DamageSource runeHeavy(Mob boss) {
        return new DamageSource(boss.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(SLAM_DAMAGE), boss);
    }

    /**
     * Arrows and fire each multiply damage by 1.5, and both together give 2.25. For example, 8
     * damage from a burning arrow becomes 18. Fire counts through the fire damage tag, a burning
     * arrow, or Fire Aspect on a living attacker's main-hand item.
     */
    public static float runeIncoming(Mob boss, DamageSource source, float amount) {
        boolean arrow = source.getDirectEntity() instanceof AbstractArrow;
        boolean fiery = source.is(DamageTypeTags.IS_FIRE) || arrow && source.getDirectEntity().isOnFire();
        // Checking the held item only for non-arrow hits where the direct entity is also the
        // credited attacker limits it to direct melee.
        if (!arrow && source.getDirectEntity() instanceof LivingEntity attacker && source.getEntity() == attacker) {
            Holder.Reference<Enchantment> fire = boss.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FIRE_ASPECT);
            fiery |= EnchantmentHelper.getItemEnchantmentLevel(fire, attacker.getMainHandItem()) > 0;
        }
        return amount * (arrow ? 1.5F : 1F) * (fiery ? 1.5F : 1F);
    }
}
