// Stand-in for Minecraft's ServerLevel: a server's level; ticks time and its entities, keeps saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    @Override
    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return count;
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        if (forced) getChunkSource().addTicketWithRadius(null, new ChunkPos(x, z), 0);
        else getChunkSource().removeTicketWithRadius(null, new ChunkPos(x, z), 0);
        return true;
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(source, new Vec3(x, y, z), radius);
        AABB area = new AABB(x - radius * 2, y - radius * 2, z - radius * 2, x + radius * 2, y + radius * 2, z + radius * 2);
        for (LivingEntity e : getEntitiesOfClass(LivingEntity.class, area)) {
            double d = Math.sqrt(e.distanceToSqr(x, y, z)) / (radius * 2);
            if (d <= 1) e.hurtServer(this, damageSources().explosion(source, source), (float) ((1 - d) * 7 * radius + 1));
        }
        if (interaction == ExplosionInteraction.NONE || interaction == ExplosionInteraction.MOB && !getGameRules().get(GameRules.MOB_GRIEFING)) return explosion;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(x - radius, y - radius, z - radius), BlockPos.containing(x + radius, y + radius, z + radius))) {
            BlockState state = getBlockState(pos);
            if (!state.isAir() && state.getDestroySpeed(this, pos) >= 0 && pos.getCenter().distanceToSqr(explosion.center()) <= radius * radius)
                state.onExplosionHit(this, pos, explosion);
        }
        return explosion;
    }

    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
    }
}
