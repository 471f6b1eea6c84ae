// Stand-in for Minecraft's BuiltInLootTables: the vanilla chest loot table keys the mod and its config name.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class BuiltInLootTables {
    private static final Set<ResourceKey<LootTable>> ALL = new LinkedHashSet<>();

    static {
        for (String path : new String[] {"abandoned_mineshaft", "bastion_bridge", "bastion_hoglin_stable", "bastion_other",
                "bastion_treasure", "end_city_treasure", "nether_bridge", "simple_dungeon", "stronghold_corridor",
                "stronghold_crossing", "stronghold_library", "village/village_desert_house"})
            ALL.add(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_table")),
                    Identifier.withDefaultNamespace("chests/" + path)));
    }

    /**
     * Holds only twelve chest tables in a mutable set; Minecraft returns every built-in table,
     * unmodifiable.
     */
    public static Set<ResourceKey<LootTable>> all() { return ALL; }
}
