// Stand-in for Minecraft's ExperienceOrb: flies to the nearest player within 8 blocks and gives its experience on touch.
package net.minecraft.world.entity;

import java.util.Comparator;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value, age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public static void award(ServerLevel level, Vec3 pos, int amount) {
        // One orb carries the whole amount in this stub, whereas Minecraft splits the amount over
        // several orbs of set sizes.
        if (amount > 0) level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, amount));
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (++age >= 6000) {
            discard();
            return;
        }
        Player p = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(8), e -> e.isAlive() && !e.isSpectator())
                .stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        if (p == null) {
            if (!onGround()) move(MoverType.SELF, new Vec3(0, -0.03, 0));
            return;
        }
        if (distanceToSqr(p) < 1.5) {
            p.giveExperiencePoints(value);
            discard();
            return;
        }
        setPos(position().add(p.position().subtract(position()).normalize().scale(0.3)));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Orbs take no damage in this stub, unlike Minecraft, where an orb has a little health and
        // is removed once hurt enough.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Value", value);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        value = input.getIntOr("Value", 0);
    }
}
