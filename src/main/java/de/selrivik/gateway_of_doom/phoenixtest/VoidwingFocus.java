/*
 * Wraps a BossFocus for the boss that only considers players accepted by focusVictim, with the
 * value 40.0 passed in. It forwards damage to that BossFocus, and each tick it asks it to review
 * using the boss's committed focus.
 */
package de.selrivik.gateway_of_doom.phoenixtest;

import de.selrivik.gateway_of_doom.entity.BossFocus;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

final class VoidwingFocus {
    private final VoidwingEntity boss;
    private final BossFocus focus;

    VoidwingFocus(VoidwingEntity boss) {
        this.boss = boss;
        this.focus = new BossFocus(boss, entity -> entity instanceof Player player && boss.focusVictim(player), 40.0);
    }

    void hurtBy(DamageSource source, float amount) { focus.hurtBy(source, amount); }
    void tick(ServerLevel level) { focus.review(boss.committedFocus()); }
}
