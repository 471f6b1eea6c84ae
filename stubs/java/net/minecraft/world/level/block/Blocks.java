// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names (plus terrain), registered on load.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", Properties.of().noCollision());
    public static final Block STONE = register("stone", Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6));
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of().mapColor(MapColor.GRASS).strength(0.6F, 0.6F));
    public static final Block WATER = register("water", Properties.of().mapColor(MapColor.WATER).noCollision().strength(100, 100));
    public static final Block LAVA = register("lava", Properties.of().noCollision().strength(100, 100));
    public static final Block SOUL_FIRE = register("soul_fire", Properties.of().noCollision());
    public static final Block FIRE = register("fire", Properties.of().noCollision());
    public static final Block WITHER_ROSE = register("wither_rose", Properties.of().noCollision());
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Properties.of().noCollision());
    public static final Block POWDER_SNOW = register("powder_snow", Properties.of().noCollision());
    /**
     * From here the portals, the gateway and cobweb keep destroy time 0; in Minecraft portals and
     * the gateway are unbreakable (-1) and cobweb takes 4.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", Properties.of().noCollision());
    public static final Block END_PORTAL = register("end_portal", Properties.of().noCollision());
    public static final Block END_GATEWAY = register("end_gateway", Properties.of().noCollision());
    public static final Block COBWEB = register("cobweb", Properties.of().noCollision());
    public static final Block TALL_GRASS = register("tall_grass", Properties.of().noCollision());
    public static final Block SHORT_GRASS = register("short_grass", Properties.of().noCollision());
    /**
     * From here each block gets a fixed strength(1, 1) and no map color, unlike Minecraft, where
     * each has its own, such as 0.4 for cactus and 0.5 for magma.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", Properties.of().strength(1, 1));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", Properties.of().strength(1, 1));
    public static final Block CAMPFIRE = register("campfire", Properties.of().strength(1, 1));
    public static final Block CACTUS = register("cactus", Properties.of().strength(1, 1));
    public static final Block SOUL_SOIL = register("soul_soil", Properties.of().strength(1, 1));
    public static final Block SOUL_SAND = register("soul_sand", Properties.of().strength(1, 1));
    public static final Block OAK_WOOD = register("oak_wood", Properties.of().strength(1, 1));

    private static Block register(String name, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, new Block(properties.setId(key)));
    }
}
