/*
 * Turns a render state into clip times and blend weights on a ReaperRig. apply plays either the
 * death clip alone, or locomotion plus weighted attack, summon and dash clips with head tracking;
 * it then adds hover and calls finish. It caches the last ten float inputs and three flags, and
 * returns without touching the rig when none of them changed. attackTime, remap and smooth turn
 * logical ticks into clip seconds and eased weights. recoveryBlend is also read by
 * SensenmannRenderer.
 */
package de.selrivik.gateway_of_doom.sensenmanntest.client;

/** Drives the rig's Blockbench animation clips from the render state. */
final class BlockbenchAnimations {
    /**
     * Inputs of the previous apply call, in the same order as the values array; its length must
     * match that array.
     */
    private final float[] last = new float[10];
    private boolean cached;
    private int lastFlags;

    void apply(ReaperRig rig, SensenmannRenderer.State state) {
        // Bit set of the three booleans, compared together with the floats to detect an unchanged
        // state.
        int flags = (state.chargedAttack ? 1 : 0) | (state.secondarySwing ? 2 : 0) | (state.fastGait ? 4 : 0);
        float[] values = {state.ageInTicks, state.deathTick, state.attackTick, state.soulCastTick,
                state.soulStepTick, state.gaitPhase, state.gaitWeight, state.yRot, state.xRot,
                state.gaitRunWeight};
        boolean same = cached && flags == lastFlags;
        for (int i = 0; i < values.length; i++) same &= values[i] == last[i];
        // Identical input to the previous call leaves the rig untouched; fields outside this key,
        // such as soulStepHidden, never trigger an update.
        if (same) return;
        System.arraycopy(values, 0, last, 0, values.length);
        lastFlags = flags;
        cached = true;

        if (state.deathTick > 0.0F) {
            rig.actionCloth(1.0F);
            // The death clip is scrubbed over 84 ticks, so deathTick 42 places it at half its
            // duration.
            rig.start("death", ReaperRig.clamp(state.deathTick / 84.0F, 0.0F, 1.0F) * rig.duration("death"), false);
        } else {
            float gait = ReaperRig.clamp(state.gaitWeight, 0.0F, 1.0F);
            float attack = 0.0F;
            boolean casting = state.soulCastTick >= 0.0F;
            boolean stepping = state.soulStepTick >= 0.0F;
            rig.locomotion(state.ageInTicks / 20.0F, state.gaitPhase, gait, state.gaitRunWeight);
            float actionBody = 0.0F;
            if (state.attackTick >= 0.0F) {
                attack = attackWeight(state.attackTick, state.chargedAttack);
                actionBody = attack;
                // A charged attack always plays heavyslash; otherwise secondarySwing picks
                // slashtwo over slashone, each weighted by attackWeight.
                rig.blend(state.chargedAttack ? "heavyslash" : (state.secondarySwing ? "slashtwo" : "slashone"),
                        attackTime(state.attackTick, state.chargedAttack, state.secondarySwing), false, attack);
                rig.weaponArm(attack);
            }
            if (casting) {
                float tick = state.soulCastTick;
                // Summon weight eases in over 4 ticks and out over ticks 52 to 60; at tick 56 the
                // out factor is 1 − smooth(0.5) = 0.5, giving 0.5.
                float summon = smooth(ReaperRig.clamp(tick / 4.0F, 0.0F, 1.0F))
                        * (1.0F - smooth(ReaperRig.clamp((tick - 60.0F + 8.0F) / 8.0F, 0.0F, 1.0F)));
                // actionBody keeps the strongest of the attack, summon and dash weights for the
                // cloth.
                actionBody = Math.max(actionBody, summon);
                rig.blend("summon", ReaperRig.clamp(tick / 60.0F, 0.0F, 1.0F) * rig.duration("summon"), false, summon);
            }
            if (stepping) {
                float tick = state.soulStepTick;
                // Dash weight eases in over 3 ticks and out over ticks 30 to 34, while the clip is
                // scrubbed across 34 ticks.
                float dash = smooth(ReaperRig.clamp(tick / 3.0F, 0.0F, 1.0F))
                        * (1.0F - smooth(ReaperRig.clamp((tick - 34.0F + 4.0F) / 4.0F, 0.0F, 1.0F)));
                actionBody = Math.max(actionBody, dash);
                rig.blend("dash", ReaperRig.clamp(tick / 34.0F, 0.0F, 1.0F) * rig.duration("dash"), false, dash);
            }
            if (!casting && !stepping) {
                // Head tracking only while neither the summon nor the dash clip is playing.
                rig.trackHead(ReaperRig.clamp(state.yRot, -45.0F, 45.0F) * (float) Math.PI / 180.0F * 0.55F,
                        ReaperRig.clamp(state.xRot, -25.0F, 25.0F) * (float) Math.PI / 180.0F * 0.4F, 1.0F - attack);
            }
            rig.actionCloth(actionBody);
        }
        // Hover fades out over the first 12 death ticks; while alive, deathTick is 0 and the
        // weight stays 1.
        rig.hover(state.ageInTicks / 20.0F, 1.0F - smooth(ReaperRig.clamp(state.deathTick / 12.0F, 0.0F, 1.0F)));
        rig.finish();
    }

    // Maps the logical attack tick onto the clip's keyframe times in seconds.
    static float attackTime(float tick, boolean heavy, boolean secondary) {
        if (heavy) {
            // Heavy ticks 0 to 80 map onto clip seconds 0 to 6 in five spans; tick 37 gives 2.792
            // + 0.5 × 0.416 = 3.0.
            if (tick < 32.0F) return remap(tick, 0, 32, 0.0F, 2.792F);
            if (tick < 42.0F) return remap(tick, 32, 42, 2.792F, 3.208F);
            if (tick < 49.0F) return remap(tick, 42, 49, 3.208F, 3.375F);
            if (tick < 54.0F) return remap(tick, 49, 54, 3.375F, 3.458F);
            return remap(tick, 54, 80, 3.458F, 6.0F);
        }
        float ready = secondary ? 0.667F : 0.417F;
        float hit = secondary ? 0.833F : 0.584F;
        float end = secondary ? 1.208F : 0.625F;
        float duration = secondary ? 1.4583334F : 0.917f;
        // Light swings use four spans over 32 ticks; primary tick 14 gives 0.417 + 0.5 × 0.167 ≈
        // 0.50.
        if (tick < 12.0F) return remap(tick, 0, 12, 0.0F, ready);
        if (tick < 16.0F) return remap(tick, 12, 16, ready, hit);
        if (tick < 19.0F) return remap(tick, 16, 19, hit, end);
        return remap(tick, 19, 32, end, duration);
    }

    private static float remap(float tick, float start, float end, float a, float b) {
        // Clamping holds ticks outside the span at its end keyframes.
        return ReaperRig.lerp(ReaperRig.clamp((tick - start) / (end - start), 0.0f, 1.0f), a, b);
    }

    /**
     * Quintic ease 6u⁵ − 15u⁴ + 10u³, with smooth(0) = 0, smooth(0.5) = 0.5, smooth(1) = 1 and
     * zero slope at both ends.
     */
    private static float smooth(float u) { return u * u * u * (10.0F + u * (-15.0F + 6.0F * u)); }

    /** Eases from 0 to 1 over the attack's final 10 (heavy) or 6 ticks. */
    static float recoveryBlend(float tick, boolean heavy) {
        float duration = heavy ? 80.0F : 32.0F;
        float fade = heavy ? 10.0F : 6.0F;
        // Light tick 29 gives (29 − 32 + 6) / 6 = 0.5, which eases to 0.5.
        return smooth(ReaperRig.clamp((tick - duration + fade) / fade, 0.0F, 1.0F));
    }

    /**
     * Weight rises over the first 2 ticks, falls as recoveryBlend rises, and is 0 from the
     * attack's duration on; tick 1 gives smooth(0.5) = 0.5.
     */
    private static float attackWeight(float tick, boolean heavy) {
        float duration = heavy ? 80.0F : 32.0F;
        if (tick >= duration) return 0.0F;
        float in = smooth(ReaperRig.clamp(tick / 2.0F, 0.0F, 1.0F));
        return in * (1.0F - recoveryBlend(tick, heavy));
    }
}
