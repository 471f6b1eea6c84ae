/*
 * Adds one eye item for a fixed gateway difficulty to generated loot. The codec reads the usual
 * loot conditions plus a "difficulty" enum field. doApply then checks, in order, that chest drops
 * are enabled for that difficulty, that the queried table matches, and a random roll against the
 * configured chance, returning the list unchanged when any check fails.
 */
package de.selrivik.gateway_of_doom.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selrivik.gateway_of_doom.GatewayDifficulty;
import de.selrivik.gateway_of_doom.config.GatewayConfig;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public class GatewayEyeLootModifier extends LootModifier {

    /**
     * The "difficulty" field is read and written by the enum's serialized name, using the
     * StringRepresentable enum codec.
     */
    public static final MapCodec<GatewayEyeLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
        .and(StringRepresentable.fromEnum(GatewayDifficulty::values).fieldOf("difficulty")
            .forGetter(m -> ((GatewayEyeLootModifier) m).difficulty)).apply(inst, GatewayEyeLootModifier::new));

    private final GatewayDifficulty difficulty;

    public GatewayEyeLootModifier(LootItemCondition[] conditionsIn, GatewayDifficulty difficulty) {
        super(conditionsIn);
        this.difficulty = difficulty;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        GatewayConfig.DifficultyConfig dc = GatewayConfig.getInstance().getDifficultyConfig(difficulty);
        if (!dc.isChestDropsEnabled()) return generatedLoot;

        String tableId = context.getQueriedLootTableId().toString();
        String tablePath = context.getQueriedLootTableId().getPath();
        boolean isChestTable = tablePath.startsWith("chests/");

        // A table matches if its full namespaced id is in the configured list, or if all-chest
        // injection is on and its path begins with "chests/".
        boolean matches = dc.getChestLootTables().contains(tableId)
            || (dc.isInjectIntoAllChests() && isChestTable);
        if (!matches) return generatedLoot;

        float chance = (float) dc.getChestDropChance();
        if (chance <= 0f) return generatedLoot;
        // nextFloat lies in [0, 1), so with a chance of 0.25 only rolls below 0.25 add the eye
        // (about one in four), and a chance of 1 or more always adds it.
        if (context.getRandom().nextFloat() >= chance) return generatedLoot;

        // The added stack holds one item, and the incoming list is changed in place.
        generatedLoot.add(new ItemStack(difficulty.getItem()));
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
