/*
 * A thrown mossy-stone projectile that collides only with enemies of its owner. On impact it
 * damages each enemy within 3 blocks that has a clear line from the impact point to its eyes, and
 * stuns those actually hurt. It then digs a spherical crater if mob griefing is on and the owner
 * is a living entity. The stone discards itself on impact or after 100 ticks, and its non-negative
 * impact damage is saved with the entity.
 */
package de.selrivik.gateway_of_doom.entity;

import de.selrivik.gateway_of_doom.protection.PortalProtectionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GolemStoneEntity extends ThrowableItemProjectile {

    public static final double IMPACT_RADIUS = 3.0D;
    /**
     * The crater is a sphere of this radius around the hit point. CRATER_DEPTH only sets how far
     * below the point the scanned box reaches.
     */
    public static final double CRATER_RADIUS = 2.5D;
    public static final int CRATER_DEPTH = 2;

    private float impactDamage = 4.0F;

    public GolemStoneEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.MOSSY_COBBLESTONE;
    }

    public void setImpactDamage(float damage) {
        this.impactDamage = Math.max(0.0F, damage);
    }

    private boolean enemy(Entity entity) {
        return isEnemy(getOwner(), entity);
    }

    /**
     * Players count as enemies unless in creative. Other living entities count only when the owner
     * is a Mob currently targeting them, so with a null owner only players qualify.
     */
    public static boolean isEnemy(Entity owner, Entity entity) {
        if (!(entity instanceof LivingEntity living)
                || !living.isAlive()
                || living.isSpectator()
                || living == owner
                || (owner != null && owner.isAlliedTo(living))) return false;
        return living instanceof Player player
                ? !player.isCreative()
                : owner instanceof Mob mob && mob.getTarget() == living;
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Narrowing the hit test lets the stone pass through non-enemies instead of bursting on
        // them.
        return super.canHitEntity(target) && enemy(target);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && tickCount > 100) discard();
    }

    // Only touch blocks whose surrounding chunks are all loaded, so breaking them cannot load or update unloaded chunks.
    private boolean hasLoadedBlockNeighbors(ServerLevel server, BlockPos pos) {
        // Covers the chunks of x-1..x+1 and z-1..z+1, since additive operators bind before >>;
        // e.g. x=16 checks chunk columns 0 and 1.
        for (int chunkX = pos.getX() - 1 >> 4; chunkX <= pos.getX() + 1 >> 4; chunkX++) {
            for (int chunkZ = pos.getZ() - 1 >> 4; chunkZ <= pos.getZ() + 1 >> 4; chunkZ++) {
                if (!server.getChunkSource().hasChunk(chunkX, chunkZ)) return false;
            }
        }
        return true;
    }

    private boolean breakable(ServerLevel server, BlockPos pos, LivingEntity owner) {
        if (!hasLoadedBlockNeighbors(server, pos)
                || !server.getWorldBorder().isWithinBounds(pos)
                || PortalProtectionManager.isProtected(server, pos)) return false;

        BlockState state = server.getBlockState(pos);
        // Excludes block entities, air, unbreakable blocks (negative destroy speed), anything with
        // explosion resistance of 20 or more, and blocks holding fluid.
        return !state.hasBlockEntity()
                && !state.isAir()
                && state.getDestroySpeed(server, pos) >= 0.0F
                && state.getBlock().getExplosionResistance() < 20.0F
                && state.getFluidState().isEmpty();
    }

    private void createImpactCrater(ServerLevel server, HitResult hit) {
        if (!server.getGameRules().get(GameRules.MOB_GRIEFING) || !(getOwner() instanceof LivingEntity owner)) return;

        if (hit instanceof BlockHitResult directHit) {
            BlockPos target = directHit.getBlockPos();
            // On a block hit, the struck block must break first; if it cannot, no crater is dug at
            // all.
            if (!breakable(server, target, owner) || !server.destroyBlock(target, false, this)) return;
        }

        Vec3 center = hit.getLocation();
        BlockPos min = BlockPos.containing(
                center.x - CRATER_RADIUS,
                center.y - CRATER_DEPTH,
                center.z - CRATER_RADIUS);
        BlockPos max = BlockPos.containing(
                center.x + CRATER_RADIUS,
                center.y + CRATER_RADIUS,
                center.z + CRATER_RADIUS);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            double dx = pos.getX() + 0.5D - center.x;
            double dy = pos.getY() + 0.5D - center.y;
            double dz = pos.getZ() + 0.5D - center.z;
            // Tests block centres against the sphere; a block 2 out horizontally and 1 up gives
            // 4+1=5, under 6.25, so it breaks.
            if (dx * dx + dy * dy + dz * dz > CRATER_RADIUS * CRATER_RADIUS) continue;

            // betweenClosed reuses one mutable position, so each block is copied before being
            // handed to destroyBlock.
            BlockPos immutable = pos.immutable();
            if (breakable(server, immutable, owner)) server.destroyBlock(immutable, false, this);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        // The isRemoved check keeps a second hit in the same tick from applying damage and a
        // crater twice.
        if (!(level() instanceof ServerLevel server) || isRemoved() || result.getType() == HitResult.Type.MISS) return;
        setPos(result.getLocation());
        // The raised origin keeps the line-of-sight ray from starting inside the ground surface.
        Vec3 origin = position().add(0.0D, 0.1D, 0.0D);

        for (LivingEntity victim : server.getEntitiesOfClass(
                LivingEntity.class,
                getBoundingBox().inflate(IMPACT_RADIUS),
                this::enemy)) {
            double distanceSq = victim.position().distanceToSqr(position());
            if (distanceSq > IMPACT_RADIUS * IMPACT_RADIUS) continue;

            BlockHitResult ray = server.clip(new ClipContext(
                    origin,
                    victim.getEyePosition(),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    this));
            // Any solid collider between the impact and the victim's eyes blocks all damage.
            if (ray.getType() != HitResult.Type.MISS) continue;

            // Linear falloff from full damage at the centre to half at 3 blocks; 4 damage at 1.5
            // blocks gives 4*(1-0.25)=3.
            float damage = impactDamage
                    * (float) (1.0D - 0.5D * Math.sqrt(distanceSq) / IMPACT_RADIUS);
            // Stun is applied only when the hurt call reports success, so immune or blocked
            // victims are not stunned.
            if (victim.hurtServer(server, damageSources().thrown(this, getOwner()), damage)) {
                GolemStun.apply(victim);
            }
        }

        createImpactCrater(server, result);

        server.sendParticles(
                new BlockParticleOption(
                        ParticleTypes.BLOCK,
                        Block.byItem(getItem().getItem()).defaultBlockState()),
                getX(), getY() + 0.2D, getZ(), 40, 0.8D, 0.4D, 0.8D, 0.12D);
        playSound(SoundEvents.STONE_BREAK, 1.0F, 0.65F);
        discard();
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("ImpactDamage", impactDamage);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing data falls back to the field's default of 4, and negatives are clamped as in
        // setImpactDamage.
        impactDamage = Math.max(0.0F, input.getFloatOr("ImpactDamage", 4.0F));
    }
}
