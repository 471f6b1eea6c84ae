// Stand-in for Minecraft's ServerLevel: a server's level; ticks time and its entities, tracks who sees them, keeps saved data and its entities, sends sounds to the client of a player in range.
package net.minecraft.server.level;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path entityFile;
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        dataStorage = new DimensionDataStorage(folder.resolve("data"));
        // Entities go to one SNBT file per level, not to Minecraft's chunk-based entity storage.
        entityFile = folder.resolve("entities.snbt");
    }

    public void saveEntities() {
        ListTag list = new ListTag();
        for (Entity e : entities) {
            CompoundTag tag = new CompoundTag();
            if (!(e instanceof ServerPlayer) && !e.isRemoved() && e.save(new ValueOutput(tag))) list.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.put("Entities", list);
        try {
            Files.createDirectories(entityFile.getParent());
            Files.writeString(entityFile, root.toString());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void loadEntities() {
        if (!Files.exists(entityFile)) return;
        try {
            for (Tag tag : (ListTag) TagParser.parseCompoundFully(Files.readString(entityFile)).get("Entities"))
                EntityType.create(new ValueInput((CompoundTag) tag), this, EntitySpawnReason.LOAD).ifPresent(this::addFreshEntity);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the entities of " + dimension().identifier(), e);
        }
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

        public GameRules getGameRules() {
        return server.getGameRules();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // This always returns true and fires ENTITY_LOAD directly; Minecraft returns false for an
        // entity whose UUID is already present.
        super.addFreshEntity(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    void removePlayer(ServerPlayer player) {
        entities.remove(player);
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    @Override
    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Sound plays only on the local client, and only when its player's name matches. Minecraft
        // sends a packet to each player in range.
        Minecraft client = Minecraft.getInstance();
        double range = 16 * Math.max(1, volume);
        for (ServerPlayer p : players())
            if (p != except && p.distanceToSqr(x, y, z) < range * range && client != null && client.player != null
                    && client.player.getName().getString().equals(p.getName().getString())) client.getSoundManager().play(sound);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Nothing is sent and count is returned as given; Minecraft sends to nearby players and
        // returns how many received it.
        return count;
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        if (forced) getChunkSource().addTicketWithRadius(null, new ChunkPos(x, z), 0);
        else getChunkSource().removeTicketWithRadius(null, new ChunkPos(x, z), 0);
        return true;
    }

    /**
     * Damage falls off linearly and ignores cover, and blocks break in a plain sphere. Minecraft
     * casts rays and weighs each entity's exposure.
     */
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
        track();
        entities.removeIf(Entity::isRemoved);
    }

    private void track() {
        List<ServerPlayer> players = players();
        for (Entity e : List.copyOf(entities)) {
            Set<ServerPlayer> seen = seenBy.computeIfAbsent(e, k -> new HashSet<>());
            for (ServerPlayer p : List.copyOf(seen))
                if (e.isRemoved() || p.isRemoved() || !players.contains(p) || !tracks(e, p)) {
                    seen.remove(p);
                    e.stopSeenByPlayer(p);
                }
            if (!e.isRemoved()) for (ServerPlayer p : players) if (p != e && !p.isRemoved() && tracks(e, p) && seen.add(p)) e.startSeenByPlayer(p);
        }
        seenBy.keySet().removeIf(Entity::isRemoved);
    }

    private static boolean tracks(Entity e, ServerPlayer p) {
        double dx = e.getX() - p.getX(), dz = e.getZ() - p.getZ();
        // One 128-block horizontal range serves every entity, whereas Minecraft uses each entity
        // type's tracking range.
        return dx * dx + dz * dz <= 128 * 128;
    }
}
