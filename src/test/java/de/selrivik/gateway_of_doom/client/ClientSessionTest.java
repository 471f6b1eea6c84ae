/*
 * Runs client-side flows against the started host: using a portal ward opens its map screen, the
 * mod menu page leads to the config or content choice, a disconnect drops the client's config
 * snapshot, and the creative tab follows the active profiles. Ui drives screens and reads what
 * they show as untranslated keys. close restores permission level 4 and closes any screen after
 * each test, because one test lowers the player to 0.
 */
package de.selrivik.gateway_of_doom.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.block.ModBlocks;
import de.selrivik.gateway_of_doom.client.screen.GatewayConfigScreen;
import de.selrivik.gateway_of_doom.client.screen.GatewayModMenuScreen;
import de.selrivik.gateway_of_doom.client.screen.PortalContentScreen;
import de.selrivik.gateway_of_doom.client.screen.Ui;
import de.selrivik.gateway_of_doom.client.screen.WardMapScreen;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.item.EyeData;
import de.selrivik.gateway_of_doom.item.ModComponents;
import de.selrivik.gateway_of_doom.item.ModItems;
import de.selrivik.gateway_of_doom.protection.PortalProtectionManager;
import java.util.Objects;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.impl.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientSessionTest {
    @AfterEach
    void close() {
        TestHost.host().player.setPermissionLevel(4);
        Ui.open(null);
    }

    @Test
    void usingAWardOpensItsMapWithTheProtectedSquare() {
        ServerLevel level = TestHost.host().server.overworld();
        // The ward is placed at 8300, 70, 8300, away from other tests, and turned back into air in
        // the finally block.
        BlockPos pos = new BlockPos(8300, 70, 8300);
        level.setBlock(pos, ModBlocks.PORTAL_WARD_2.defaultBlockState(), 3);
        try {
            // The use packet goes through the player's server connection, as a click on the
            // block's top face would.
            TestHost.host().server.getPlayerList().getConnection(TestHost.host().player).handleUseItemOn(
                    new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            WardMapScreen screen = assertInstanceOf(WardMapScreen.class, Ui.screen());
            String shown = Ui.shown();
            assertTrue(shown.contains("block.gateway_of_doom.portal_ward_2"), shown);
            assertTrue(shown.contains("gateway_of_doom.ward.map.subtitle 2 2 doom.dim.overworld"), shown);
            PortalProtectionManager.Bounds bounds = PortalProtectionManager.bounds(pos, 2);
            // The map shows the protected chunks plus one border chunk on each side, hence max
            // minus min plus 3 columns; cells are at most 44 px and fit 220 px, so for bounds
            // spanning 5 chunks columns is 7 and cell is min(44, 31) = 31.
            int columns = bounds.maxChunkX() - bounds.minChunkX() + 3;
            int cell = Math.min(44, 220 / columns);
            int left = (screen.width - columns * cell) / 2;
            // The grid starts 72 px below the top of a 360 px tall panel centred vertically.
            int top = (screen.height - 360) / 2 + 72;
            // Hovers the centre of the ward's own chunk: its chunk index (x or z divided by 16,
            // exact for these positive coordinates) minus the first protected chunk, plus one for
            // the border cell.
            String wardCell = Ui.shownAt(left + (pos.getX() / 16 - bounds.minChunkX() + 1) * cell + cell / 2, top + (pos.getZ() / 16 - bounds.minChunkZ() + 1) * cell + cell / 2);
            assertTrue(wardCell.contains("gateway_of_doom.ward.map.hover " + pos.getX() / 16 + " " + pos.getZ() / 16 + " gateway_of_doom.ward.map.protected"), wardCell);
            // The top-left cell is border, so its hover text reports it as outside.
            assertTrue(Ui.shownAt(left + cell / 2, top + cell / 2).contains("gateway_of_doom.ward.map.outside"));
        } finally {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void modMenuPageSendsDoomMenu() {
        Ui.open(StandInHost.modMenuFactory.create(null));
        assertInstanceOf(GatewayModMenuScreen.class, Ui.screen());
        assertTrue(Ui.shown().contains("doom.mod_menu.ready"));
        Ui.click("doom.mod_menu.open_config");
        // Which screen follows depends on whether the portal content choice was already made.
        Class<?> expected = GatewayConfig.getInstance().isPortalContentSetupComplete() ? GatewayConfigScreen.class : PortalContentScreen.class;
        assertInstanceOf(expected, Ui.screen());
    }

    @Test
    void disconnectDropsTheSnapshotAndThePendingSave() {
        // At permission 0 the server cannot accept the save clicked below.
        TestHost.host().player.setPermissionLevel(0);
        Ui.open(new GatewayConfigScreen(Ui.editing()));
        Ui.click("doom.menu.save");
        // Saving leaves the client with its own config instance, distinct from the server's.
        assertNotSame(GatewayConfig.getInstance(), GatewayConfig.getClientInstance());
        Minecraft minecraft = Minecraft.getInstance();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.getConnection(), minecraft);
        assertSame(GatewayConfig.getInstance(), GatewayConfig.getClientInstance());
        String told = TestHost.tick(1);
        assertTrue(told.contains("doom.menu.no_permission"), told);
        assertNull(Ui.screen());
        // syncConfig sends the server config to the client again, giving it a separate snapshot as
        // before.
        Gateway_of_doom.syncConfig(TestHost.host().server);
        assertNotSame(GatewayConfig.getInstance(), GatewayConfig.getClientInstance());
    }

    @Test
    void creativeTabListsTheActiveProfilesEyes() {
        // The live config is exported first and applied back in the finally block, so the extra
        // profile does not outlive this check.
        String before = GatewayConfig.getInstance().exportToJson();
        GatewayConfig changed = Ui.editing();
        changed.addProfile(changed.newProfile("client_tab", "Tab", 0x445566));
        try {
            Ui.apply(changed.exportToJson());
            var tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(ModItems.GATEWAY_GROUP_KEY.identifier());
            // Reads the EYE_DATA of every item on the tab, skipping items without it, and needs
            // one whose profile id is client_tab.
            assertTrue(tab.getDisplayItems().stream().map(stack -> stack.get(ModComponents.EYE_DATA))
                    .filter(Objects::nonNull).map(EyeData::profileId).anyMatch("client_tab"::equals));
        } finally {
            Ui.apply(before);
        }
    }
}
