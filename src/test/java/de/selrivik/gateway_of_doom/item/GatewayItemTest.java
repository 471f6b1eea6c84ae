/*
 * Drives the devil eye item through the server's real use-item packet handler, using the shared
 * Eyes player. Used eyes are thrown, fly and open a portal that stores the consumed key. Refused
 * uses keep the eye and explain why, and a guided eye flies toward the allowed area, hints at the
 * biome and drops the key. use() returns the text captured while the packet is handled, and
 * TestHost.tick returns the text captured while ticking; tests search both for message keys.
 * Config changes are undone in finally blocks.
 */
package de.selrivik.gateway_of_doom.item;

import static org.junit.jupiter.api.Assertions.*;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.command.Eyes;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.entity.ThrownGatewayEntity;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayItemTest {
    @AfterEach
    void cleanUp() {
        Eyes.reset();
    }

    /**
     * Builds an eye stack of the given size from the named profile's current config.
     */
    private static ItemStack eyes(String profile, int count) {
        return ModItems.createEyeStack(GatewayConfig.getInstance().getProfile(profile), count);
    }

    /**
     * Puts the player at (x, 64, 0) facing +X (yaw -90), looking level, with no motion, so every
     * throw heads along +X from a known spot. The main-hand stack is then used as if a client had
     * sent the packet.
     */
    private static String use(ServerLevel level, double x, ItemStack stack) {
        ServerPlayer player = Eyes.player();
        player.teleportTo(level, x, 64, 0);
        player.setYRot(-90);
        player.setXRot(0);
        player.setDeltaMovement(0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return TestHost.captured(() -> TestHost.host().server.getPlayerList().getConnection(player)
                .handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND)));
    }

    /**
     * Collects the thrown eyes in the player's current level, skipping ones already removed.
     */
    private static List<ThrownGatewayEntity> streamThrown() {
        java.util.ArrayList<ThrownGatewayEntity> list = new java.util.ArrayList<>();
        for (Entity e : Eyes.player().level().getAllEntities()) if (e instanceof ThrownGatewayEntity t && !t.isRemoved()) list.add(t);
        return list;
    }

    @Test
    void usedEyeFliesAndOpensAPortalThatHoldsTheKey() {
        ServerLevel overworld = TestHost.host().server.overworld();
        use(overworld, 50, eyes("easy", 2));
        // In survival, using a stack of 2 leaves 1, so exactly one eye is consumed.
        assertEquals(1, Eyes.player().getMainHandItem().getCount());
        ThrownGatewayEntity eye = streamThrown().getFirst();
        assertEquals("easy", eye.getProfileId());
        // 40 ticks is enough for the eye to land and be removed.
        TestHost.tick(40);
        assertTrue(eye.isRemoved());
        GatewayPortalEntity gateway = Eyes.onlyGateway();
        assertEquals("DEVIL_EYE", gateway.getSpawnSource());
        assertEquals(Eyes.player().getUUID(), gateway.getOwnerId());
        // Thrown from x=50 along +X, the portal must open at least 8 blocks further on.
        assertTrue(gateway.getX() >= 58, "flew " + gateway.getX());
        // Saving the portal to NBT shows it keeps the key it consumed under "ConsumedKey".
        CompoundTag saved = new CompoundTag();
        gateway.saveWithoutId(new ValueOutput(saved));
        assertTrue(saved.contains("ConsumedKey"));

        // In creative, using a stack of 1 leaves it at 1.
        Eyes.player().setGameMode(GameType.CREATIVE);
        use(overworld, 50, eyes("easy", 1));
        assertEquals(1, Eyes.player().getMainHandItem().getCount());
    }

    @Test
    void refusedEyesAreExplainedAndKept() {
        ServerLevel nether = TestHost.host().server.getLevel(net.minecraft.world.level.Level.NETHER);
        // The Nether refuses at once, with a "doom.key.activation." message, and no eye is thrown
        // or spent.
        String told = use(nether, 100, eyes("easy", 1));
        assertTrue(told.startsWith("doom.key.activation."), told);
        assertEquals(1, Eyes.player().getMainHandItem().getCount());
        assertTrue(streamThrown().isEmpty());

        ServerLevel overworld = TestHost.host().server.overworld();
        // The first eye at x=100 opens a portal. The second, at x=300, is thrown (the hand is
        // empty), then refused on landing with portal_limit, and one easy eye goes back to the
        // inventory.
        use(overworld, 100, eyes("easy", 1));
        TestHost.tick(40);
        use(overworld, 300, eyes("easy", 1));
        assertEquals(0, Eyes.player().getMainHandItem().getCount());
        told = TestHost.tick(40);
        assertTrue(told.contains("portal_limit"), told);
        assertEquals(1, Eyes.eyesInInventory("easy"));

        // A stone wall at x=452, y 64 to 69, z -1 to 1 stands right in front of a throw from
        // x=450, so the eye comes down too close. Flag 3 updates neighbours and clients, and the
        // wall is removed right after ticking.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(452, 64, -1), new BlockPos(452, 69, 1))) overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        use(overworld, 450, eyes("easy", 1));
        told = TestHost.tick(20);
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(452, 64, -1), new BlockPos(452, 69, 1))) overworld.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        assertTrue(told.contains("too_close"), told);
        // The eye refused here joins the one returned earlier, giving 2.
        assertEquals(2, Eyes.eyesInInventory("easy"));
    }

    @Test
    void guidedEyeFliesTowardTheAllowedAreaGivesTheBiomeHintAndDropsTheKey() {
        TestHost.host();
        GatewayConfig.DifficultyConfig easy = GatewayConfig.getInstance().getProfile("easy");
        var regions = easy.getCoordinateRegions();
        regions.setEnabled(true);
        // Adds a box region around (250, 64, 0) and a plains-only biome rule. Both are undone
        // right after the use call, before any tick runs.
        regions.getRegions().add(CoordinateRegionSettings.Region.around(CoordinateRegionSettings.Shape.BOX, 250, 64, 0));
        easy.getAllowedBiomes().add("minecraft:plains");
        try {
            use(TestHost.host().server.overworld(), 150, eyes("easy", 1));
        } finally {
            regions.setEnabled(false);
            regions.getRegions().clear();
            easy.getAllowedBiomes().clear();
        }
        ThrownGatewayEntity eye = streamThrown().getFirst();
        assertTrue(eye.isGuiding());
        String told = TestHost.tick(90);
        assertTrue(told.contains("allowed_biomes minecraft:plains"), told);
        assertTrue(eye.isRemoved());
        assertTrue(GatewayApi.activeGateways().isEmpty());
        var key = Eyes.droppedItems().getFirst();
        assertEquals("easy", key.getItem().get(ModComponents.EYE_DATA).profileId());
        // Thrown from x=150 toward the region at x=250, the key must drop between x 152 and 163.
        assertTrue(key.getX() > 152 && key.getX() < 163, "dropped at " + key.getX());
    }

    @Test
    void eyeStacksLootEntriesAndTheCreativeTabCarryTheProfile() {
        GatewayConfig.DifficultyConfig easy = GatewayConfig.getInstance().getProfile("easy");
        ItemStack stack = ModItems.createEyeStack(easy, 3);
        assertEquals(ModItems.DEVIL_EYE, stack.getItem());
        assertEquals(new EyeData("easy", easy.getColorRGB(), easy.getPortalStyle(), easy.getEyeDesign()), stack.get(ModComponents.EYE_DATA));
        CustomModelData model = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // The model gets two colours: the profile colour cut to 24 bits, and its brightest channel
        // repeated in all three. For example, 0x3366CC has a brightest channel of 0xCC, giving
        // 0xCCCCCC.
        int rgb = easy.getColorRGB() & 0xFFFFFF;
        int max = Math.max(rgb >> 16 & 0xFF, Math.max(rgb >> 8 & 0xFF, rgb & 0xFF));
        assertEquals(List.of("portal_orb"), model.strings());
        assertEquals(List.of(rgb, max * 0x010101), model.colors());
        assertEquals("item.gateway_of_doom.crypt_key", stack.get(DataComponents.ITEM_NAME).getString());
        // A one-pool table built from the profile's loot entry must roll a stack equal to a 1-eye
        // stack, including all components.
        ItemStack looted = LootTable.lootTable().pool(LootPool.lootPool().add(ModItems.createEyeLootEntry(easy)).build())
                .build().getRandomItems(RandomSource.create()).getFirst();
        assertTrue(ItemStack.isSameItemSameComponents(ModItems.createEyeStack(easy, 1), looted));

        // A new profile with its own eye design is added and the config synced. The tab must then
        // list that profile's eye first, followed by the five ward items in order.
        GatewayConfig.DifficultyConfig custom = GatewayConfig.getInstance().newProfile("eyes_tab", "Eyes Tab", 0x123456);
        custom.setEyeDesign("necromancer_eye");
        GatewayConfig.getInstance().addProfile(custom);
        try {
            Gateway_of_doom.syncConfig(TestHost.host().server);
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(ModItems.GATEWAY_GROUP_KEY.identifier());
            // Eye stacks are labelled by profile id, and every other stack by its item registry
            // path.
            List<String> shown = tab.getDisplayItems().stream().map(s -> s.get(ModComponents.EYE_DATA) == null
                    ? BuiltInRegistries.ITEM.getKey(s.getItem()).getPath() : s.get(ModComponents.EYE_DATA).profileId()).toList();
            assertEquals(List.of("eyes_tab", "portal_ward_1", "portal_ward_2", "portal_ward_3", "portal_ward_4", "portal_ward_5"), shown);
            assertEquals("Eyes Tab", tab.getDisplayItems().getFirst().get(DataComponents.ITEM_NAME).getString());
        } finally {
            // Removes the test profile and syncs again, so the tab goes back to its earlier
            // contents.
            GatewayConfig.getInstance().removeProfile("eyes_tab");
            Gateway_of_doom.syncConfig(TestHost.host().server);
        }
    }
}
