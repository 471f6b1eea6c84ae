/*
 * Drives the portal ward through the packets a client would send, placing it with a use-item-on
 * packet and breaking it with a stop-destroy packet. A ward must refuse a devil-eye gateway
 * anywhere in its chunk and withstand both another player and an explosion. It must fall to its
 * owner and to the Rig player, and expire through cleanupExpired once its owner has left. After a
 * restart it must still protect its overworld position but not the Nether one.
 */
package de.selrivik.gateway_of_doom.protection;

import static org.junit.jupiter.api.Assertions.*;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.api.GatewaySpawnFailure;
import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;
import de.selrivik.gateway_of_doom.api.GatewaySpawnResult;
import de.selrivik.gateway_of_doom.block.ModBlocks;
import de.selrivik.gateway_of_doom.entity.Rig;
import de.selrivik.gateway_of_doom.item.ModItems;
import java.lang.reflect.Method;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PortalWardTest {
    /**
     * One day in milliseconds, the unit of the time passed to cleanupExpired.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    static BlockPos place(ServerPlayer player, int x, int z) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PORTAL_WARD_1));
        // The click hits the top face of the block at y 63, so the ward stands at y 64, the
        // position place returns.
        BlockPos ground = new BlockPos(x, 63, z);
        player.getServer().getPlayerList().getConnection(player).handleUseItemOn(new ServerboundUseItemOnPacket(
                InteractionHand.MAIN_HAND, new BlockHitResult(ground.getCenter(), Direction.UP, ground, false)));
        return ground.above();
    }

    static String breakBlock(ServerPlayer player, BlockPos pos) {
        return TestHost.captured(() -> player.getServer().getPlayerList().getConnection(player).handlePlayerAction(
                new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, Direction.UP)));
    }

    static boolean ward(BlockPos pos) {
        return Rig.level().getBlockState(pos).is(ModBlocks.PORTAL_WARD_1);
    }

    static GatewaySpawnFailure eyeAt(BlockPos pos) {
        GatewaySpawnResult result = Rig.request(GatewaySpawnRequest.builder(Rig.level(), pos.getBottomCenter(), "easy")
                .source(GatewaySpawnRequest.Source.DEVIL_EYE));
        // A successful spawn is closed at once so that no portal is left standing.
        if (result.succeeded()) GatewayApi.close(result.portal().getUUID());
        return result.failure();
    }

    static void cleanupAt(long now) throws Exception {
        // Being private, cleanupExpired is invoked by reflection with a chosen time rather than by
        // waiting real days.
        Method cleanup = PortalProtectionManager.class.getDeclaredMethod("cleanupExpired", MinecraftServer.class, long.class);
        cleanup.setAccessible(true);
        cleanup.invoke(null, TestHost.host().server, now);
    }

    @Test
    void placedWardProtectsItsChunkRefusesOthersSurvivesExplosionsAndExpiresWithItsOwner() throws Exception {
        MinecraftServer server = TestHost.host().server;
        ServerLevel level = Rig.level();
        ServerPlayer gm = Rig.player();
        ServerPlayer other = new ServerPlayer(server, level, "Other");
        server.getPlayerList().placeNewPlayer(other);
        BlockPos mine = place(gm, 2150, 40);
        assertTrue(ward(mine));
        // The ward at x 2150, z 40 is in chunk (134, 2), which spans x 2144 to 2159 and z 32 to
        // 47; x 2156, z 46 falls in it too.
        assertEquals(GatewaySpawnFailure.PROTECTED_CHUNK, eyeAt(mine.offset(6, 0, 6)));

        assertTrue(breakBlock(other, mine).contains("gateway_of_doom.ward.not_owner"));
        assertTrue(ward(mine));
        level.explode(null, 2150.5, 64, 42.5, 3, Level.ExplosionInteraction.MOB);
        assertTrue(ward(mine));
        // The ground two blocks from the ward is gone, so the blast did break blocks and the ward
        // withstood it.
        assertTrue(level.getBlockState(new BlockPos(2150, 63, 42)).isAir());

        BlockPos theirs = place(other, 2170, 40);
        assertTrue(ward(theirs));
        // The Rig player may break another player's ward, and its chunk then no longer refuses the
        // eye.
        breakBlock(gm, theirs);
        assertFalse(ward(theirs));
        assertNotEquals(GatewaySpawnFailure.PROTECTED_CHUNK, eyeAt(theirs));
        theirs = place(other, 2170, 40);
        breakBlock(other, theirs);
        assertFalse(ward(theirs));

        BlockPos absent = place(other, 2190, 40);
        server.getPlayerList().remove(other);
        long now = System.currentTimeMillis();
        // At 29 days past now the absent owner's ward remains and at 31 days it is removed, while
        // the ward of gm, who never left, stays.
        cleanupAt(now + 29 * DAY);
        assertTrue(ward(absent));
        cleanupAt(now + 31 * DAY);
        assertFalse(ward(absent));
        assertNotEquals(GatewaySpawnFailure.PROTECTED_CHUNK, eyeAt(absent));
        assertTrue(ward(mine));

        TestHost.restart();
        assertTrue(PortalProtectionManager.isProtected(Rig.level(), mine));
        assertFalse(PortalProtectionManager.isProtected(TestHost.host().server.getLevel(Level.NETHER), mine));
        // Unregisters the ward so that the chunk is free for later tests.
        PortalProtectionManager.unregister(Rig.level(), mine);
        Rig.cleanup();
    }
}
