// Stand-in for Minecraft's MobEffectInstance: an effect with duration and amplifier, counted down each tick.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getAmplifier() { return amplifier; }
    public boolean is(Holder<MobEffect> other) { return effect.equals(other); }

    /**
     * Only counts the duration down, applying nothing, where Minecraft's tick also runs the
     * effect's per-tick work.
     */
    public boolean tick() {
        return duration == -1 || --duration > 0;
    }
}
