// Stand-in for Minecraft's ItemEntity: a dropped stack that falls, is picked up by a nearby player and despawns after 5 minutes.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay = 10;
    private boolean unlimitedLifetime, invulnerable;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setUnlimitedLifetime() { unlimitedLifetime = true; }
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setTarget(UUID target) { this.target = target; }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (!onGround()) setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(onGround() ? 0.5 : 0.98));
        // Items never merge with nearby stacks here, unlike Minecraft.
        if (!unlimitedLifetime && ++age >= 6000 || item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0 || level().isClientSide()) return;
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1, 0.5, 1), Entity::isAlive)) {
            if ((target == null || target.equals(p.getUUID())) && !p.isSpectator()) {
                p.getInventory().add(item);
                if (item.isEmpty()) discard();
                return;
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (invulnerable) return false;
        // Any unblocked damage discards the item at once; Minecraft's item has 5 health and only
        // goes when damage uses it up.
        discard();
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only the stack and age are saved; Minecraft also stores health, pickup delay, owner and
        // thrower.
        output.store("Item", ItemStack.CODEC, item);
        output.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        age = input.getIntOr("Age", 0);
    }
}
