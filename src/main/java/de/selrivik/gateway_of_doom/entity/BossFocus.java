/*
 * Chooses which nearby player a boss targets, weighing distance, line of sight and decaying
 * threat. hurtBy adds threat and forces the next review to rescore. review keeps a valid committed
 * target, otherwise holds the current focus until nextReview, then scores every valid player. It
 * switches only when the hysteresis rules allow. adopt sets the boss's target and delays the next
 * rescore by 20 ticks.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Picks a boss's focus among nearby players by distance, line of sight and decaying threat from damage dealt. */
public final class BossFocus {
    /**
     * Accumulated damage and the game time it was last updated.
     */
    private record Threat(double damage, long at) {}
    private final Map<UUID, Threat> threats = new HashMap<>();
    private final Mob boss;
    private final Predicate<LivingEntity> allowed;
    private final double range;
    private LivingEntity focus;
    private long nextReview;
    /**
     * Starts far in the past so the first focus does not get the recent-switch bonus or lock.
     */
    private long lastSwitch = -1000L;

    public BossFocus(Mob boss, Predicate<LivingEntity> allowed, double range) { this.boss = boss; this.allowed = allowed; this.range = range; }

    private boolean valid(LivingEntity target) {
        return target != null && allowed.test(target) && target.isAlive() && !target.isRemoved() && target.level() == boss.level() && !boss.isAlliedTo(target) && !target.isSpectator() && !(target instanceof Player p && p.isCreative()) && boss.distanceToSqr(target) <= range * range;
    }

    /**
     * Threat decays as damage times e^(-elapsed/160); 20 damage that is 160 ticks old counts about
     * 7.36.
     */
    private double threat(UUID id, long now) { Threat t = threats.get(id); return t == null ? 0D : t.damage * Math.exp(-Math.max(0L, now - t.at) / 160D); }

    public void hurtBy(DamageSource source, float damage) {
        if (!(source.getEntity() instanceof Player p) || !valid(p)) return; long now = boss.level().getGameTime();
        // The old threat is decayed to now before adding. Each hit adds at most 20, and the total
        // is capped at 60.
        threats.put(p.getUUID(), new Threat(Math.min(60D, threat(p.getUUID(), now) + Math.min(20F, damage)), now)); nextReview = 0L;
    }

    /**
     * lastSwitch moves only on a real change of focus, so re-adopting the same target keeps its
     * switch time.
     */
    public void adopt(LivingEntity target) { if (focus != target) lastSwitch = boss.level().getGameTime(); focus = target; boss.setTarget(target); nextReview = boss.level().getGameTime() + 20L; }

    private double score(Player p, long now) {
        double distance = Math.sqrt(boss.distanceToSqr(p));
        // Closeness adds up to 16, standing within 5 blocks adds 6, and being visible adds 4 while
        // being hidden costs 24. Threat counts times 1.2. The current focus gets +4 for 100 ticks
        // after a switch, then -8. A visible player 10 blocks away with no threat scores 8 + 4 =
        // 12.
        return Math.max(0D, 20D - distance) * .8D + (distance <= 5D ? 6 : 0) + (boss.hasLineOfSight(p) ? 4 : -24) + threat(p.getUUID(), now) * 1.2D + (p == focus ? (now - lastSwitch < 100L ? 4 : -8) : 0);
    }

    public void review(LivingEntity committed) {
        if (!(boss.isAlive() && !boss.isNoAi() && !boss.isPassenger() && !GolemStun.isStunned(boss))) return;
        if (valid(committed)) { adopt(committed); return; }
        long now = boss.level().getGameTime(); if (focus == null && valid(boss.getTarget())) adopt(boss.getTarget()); if (valid(focus) && now < nextReview) { boss.setTarget(focus); return; }
        // Entries older than 400 ticks are dropped; by then only about 8% of their threat remains.
        threats.entrySet().removeIf(e -> now - e.getValue().at > 400L);
        Player best = null; double bestScore = -Double.MAX_VALUE;
        for (Player player : boss.level().players()) if (valid(player)) { double s = score(player, now); if (s > bestScore) { best = player; bestScore = s; } }
        // The focus is kept over a different best player if it is visible and either it was chosen
        // under 60 ticks ago or the best score does not beat it by at least 6.
        if (valid(focus) && best != null && best != focus && boss.hasLineOfSight(focus) && (now - lastSwitch < 60L || bestScore < (focus instanceof Player p ? score(p, now) : 0D) + 6D)) adopt(focus);
        else if (best != null) adopt(best);
        else if (valid(focus)) adopt(focus);
        else if (valid(boss.getTarget())) adopt(boss.getTarget());
        else adopt(null);
    }
}
