package de.selrivik.gateway_of_doom.sensenmanntest;

/**
 * Smooths the distance travelled per tick into a walk cycle phase, a gait weight that eases
 * in and out as the boss starts and stops, and a run weight that eases towards fast movement.
 */
public final class ReaperGait {
    private static final float TURN = (float) (Math.PI * 2.0D);
    /**
     * Both phase values drop by the same 100 full turns. This keeps sin/cos unchanged and stops
     * interpolation from jumping.
     */
    private static final float WRAP = TURN * 100.0F;
    private float phase;
    private float previousPhase;
    private float weight;
    private float previousWeight;
    private float speed;
    private float amplitude;
    private float run;
    private float previousRun;

    public void tick(double travelled, boolean alive, boolean fast) {
        this.previousPhase = this.phase;
        this.previousWeight = this.weight;
        this.previousRun = this.run;

        // Dead entities, non-finite travel and steps over 0.8 per tick count as invalid, and speed
        // drops straight to 0.
        boolean valid = alive && Double.isFinite(travelled) && travelled >= 0.0D && travelled <= 0.8D;
        float measured = valid && travelled > 0.002D ? (float) travelled : 0.0F;
        this.speed += 0.4F * (measured - this.speed);
        if (!valid) this.speed = 0.0F;
        // Full amplitude is reached at 0.12 blocks per tick; 0.06 targets 0.5.
        this.amplitude += 0.45F * (Math.min(measured / 0.12F, 1.0F) - this.amplitude);
        this.weight += 0.35F * (this.amplitude - this.weight);
        // The run weight follows the fast flag, not the measured speed.
        this.run += 0.2F * ((fast ? 1.0F : 0.0F) - this.run);
        if (this.speed < 0.0001F) this.speed = 0.0F;
        if (this.weight < 0.001F && this.amplitude < 0.001F) {
            this.weight = this.amplitude = 0.0F;
        }

        // One full cycle per 1.8 blocks travelled.
        this.phase += this.speed * TURN / 1.8F;
        if (this.phase > WRAP) {
            this.phase -= WRAP;
            this.previousPhase -= WRAP;
        }
    }

    public float phase(float partial) {
        return interpolate(this.previousPhase, this.phase, partial);
    }

    public float weight(float partial) {
        return interpolate(this.previousWeight, this.weight, partial);
    }

    public float runWeight(float partial) {
        return interpolate(this.previousRun, this.run, partial);
    }

    private static float interpolate(float old, float current, float partial) {
        return old + (current - old) * Math.max(0.0F, Math.min(1.0F, partial));
    }
}
