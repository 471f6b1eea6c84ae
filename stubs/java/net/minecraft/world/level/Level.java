// Stand-in for Minecraft's Level: blocks in a map over flat terrain, a list of entities, time, border.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean clientSide;
    private final DamageSources damageSources;
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final Map<Long, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime, dayTime;

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
        damageSources = new DamageSources(registryAccess);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public boolean isClientSide() { return clientSide; }
    public DamageSources damageSources() { return damageSources; }
    public RandomSource getRandom() { return random; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public ChunkSource getChunkSource() { return chunkSource; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public int getMinY() { return -64; }
    public int getMaxY() { return 319; }

    public MinecraftServer getServer() {
        return null;
    }

    public DimensionType dimensionType() {
        return new DimensionType(dimension != OVERWORLD);
    }

    public long getOverworldClockTime() {
        return getServer() == null ? dayTime : getServer().overworld().getDayTime();
    }

    public boolean isBrightOutside() {
        return dimension == OVERWORLD && dayTime % 24000 < 12000;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        String name = dimension == NETHER ? "nether_wastes" : dimension == END ? "the_end" : "plains";
        return registryAccess.lookupOrThrow(Registries.BIOME).getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState state = blocks.get(pos.asLong());
        if (state != null) return state;
        int y = pos.getY();
        // Unset positions come from flat terrain with no world generation: stone from -64 up to
        // 62, grass at 63, air above 63 and below -64.
        return (y < getMinY() || y > 63 ? Blocks.AIR : y == 63 ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        blocks.put(pos.asLong(), state);
        if (old.getBlock() != state.getBlock()) {
            if (this instanceof ServerLevel server) old.affectNeighborsAfterRemoval(server, pos, false);
            state.onPlace(this, pos, old, false);
        }
        // Flags are ignored and true comes back even for an unchanged state or a position outside
        // the build height, where Minecraft returns false.
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        // Drop and breaker are ignored, so nothing drops.
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored: any non-air block counts for every type, unlike
        // Minecraft's per-type heightmaps.
        for (int y = getMaxY(); y >= getMinY(); y--) if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        return getMinY();
    }

    public boolean hasChunkAt(BlockPos pos) {
        // Every chunk counts as loaded here.
        return true;
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public List<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            for (AABB b : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                AABB moved = b.move(pos.getX(), pos.getY(), pos.getZ());
                if (moved.intersects(box)) shapes.add(new VoxelShape(List.of(moved)));
            }
        return shapes;
    }

    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), delta = ctx.getTo().subtract(from);
        // Samples ten points per block of ray length instead of walking every crossed block, so a
        // ray grazing a block corner between samples misses it; a miss always reports face UP.
        int steps = Math.max(1, (int) Math.ceil(delta.length() * 10));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p);
            BlockState state = getBlockState(pos);
            for (AABB b : state.getCollisionShape(this, pos).toAabbs()) {
                BlockHitResult hit = enter(b.move(pos.getX(), pos.getY(), pos.getZ()), from, delta, pos);
                if (hit != null) return hit;
            }
            if (ctx.fluid() == ClipContext.Fluid.ANY && !state.getFluidState().isEmpty())
                return new BlockHitResult(p, Direction.UP, pos, false);
        }
        return new BlockHitResult(ctx.getTo(), Direction.UP, BlockPos.containing(ctx.getTo()), true);
    }

    private static BlockHitResult enter(AABB b, Vec3 from, Vec3 d, BlockPos pos) {
        double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ}, o = {from.x, from.y, from.z}, v = {d.x, d.y, d.z};
        double in = 0, out = 1;
        int axis = -1;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(v[a]) < 1.0E-12) {
                if (o[a] < lo[a] || o[a] > hi[a]) return null;
                continue;
            }
            double t1 = (lo[a] - o[a]) / v[a], t2 = (hi[a] - o[a]) / v[a];
            if (Math.min(t1, t2) > in) {
                in = Math.min(t1, t2);
                axis = a;
            }
            out = Math.min(out, Math.max(t1, t2));
            if (in > out) return null;
        }
        Direction face = switch (axis) {
            case 0 -> v[0] > 0 ? Direction.WEST : Direction.EAST;
            case 2 -> v[2] > 0 ? Direction.NORTH : Direction.SOUTH;
            default -> v[1] > 0 ? Direction.DOWN : Direction.UP;
        };
        return new BlockHitResult(from.add(d.scale(in)), face, pos, false);
    }

    public boolean noCollision(Entity entity, AABB box) {
        return getBlockCollisions(entity, box).isEmpty();
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (!getFluidState(pos).isEmpty()) return true;
        return false;
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        // No check for a duplicate UUID or a removed entity, both of which Minecraft rejects.
        entities.add(entity);
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<? extends Player> players() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeOnly) {
        Player best = null;
        double bestDist = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            // The creativeOnly flag is ignored and only spectators are skipped; in Minecraft true
            // also skips creative players.
            if (d < bestDist && !p.isSpectator()) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    /**
     * Sounds, particles and entity events do nothing here.
     */
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public enum ExplosionInteraction { NONE, MOB }
}
