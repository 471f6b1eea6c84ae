// Stand-in for Minecraft's Player: inventory, abilities, game mode flags, attack (asking AttackEntityCallback first), dropping items.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.stats.Stat;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();

    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
    }

    public int totalExperience;

    public void giveExperiencePoints(int amount) { totalExperience += amount; }

    public void awardStat(Stat<?> stat) { stats.merge(stat, 1, Integer::sum); }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public abstract boolean isCreative();
    public PermissionSet permissions() { return new PermissionSet(0); }
    public void sendSystemMessage(Component message) {}
    public void sendOverlayMessage(Component message) {}
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    @Override public Component getName() { return Component.literal(name); }

    public void attack(Entity target) {
        if (AttackEntityCallback.EVENT.invoker().interact(this, level(), InteractionHand.MAIN_HAND, target, null) != InteractionResult.PASS) return;
        // Damage is the bare attack damage attribute; Minecraft adds enchantments, critical hits,
        // sweeps and scales by the attack cooldown.
        if (target.isAttackable() && level() instanceof ServerLevel server)
            target.hurtServer(server, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /**
     * throwRandomly and prediction are ignored, and no pickup delay or thrower is set, unlike
     * Minecraft's drop.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }
}
