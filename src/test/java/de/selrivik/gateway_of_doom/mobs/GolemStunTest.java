/*
 * Lets a rooted moss golem stun a probe player, then checks the effect twice: once while the stun
 * lasts and once after it ends. Moving, jumping, using an item, attacking a zombie and breaking a
 * block must each be blocked only while stunned. The finally block removes the entities and
 * restores the grass block.
 */
package de.selrivik.gateway_of_doom.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.GolemStun;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.entity.StoneGolemEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class GolemStunTest {
    @Test
    void aStunnedPlayerCannotMoveJumpUseOrAttackUntilTheStunEnds() {
        Arena.Probe probe = Arena.probe(4250.5, 0.5);
        StoneGolemEntity golem = Arena.spawn(ModEntities.MOSS_GOLEM, 4250.5, 12.5);
        Zombie zombie = Arena.spawn(EntityTypes.ZOMBIE, 4242.5, 2.5);
        zombie.setNoAi(true);
        // A packet listener on the probe sends the block-break action through the server's normal
        // handler.
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(probe);
        BlockPos block = new BlockPos(4242, 63, 0);
        try {
            Arena.rooted(golem);
            assertTrue(Arena.tickUntil(probe, 400, () -> GolemStun.isStunned(probe)), "hits: " + probe);
            golem.discard();
            // The golem goes away so no new stun can start, and the probe is moved within reach of
            // the zombie at (4242.5, 2.5).
            probe.teleportTo(4244.5, 64, 0.5);
            // First pass: still stunned after 2 ticks. Second pass: waits up to DURATION_TICKS for
            // the stun to end.
            for (boolean stunned : new boolean[] {true, false}) {
                if (!stunned) assertTrue(Arena.tickUntil(probe, GolemStun.DURATION_TICKS, () -> !GolemStun.isStunned(probe)));
                else TestHost.tick(2);
                double x = probe.getX(), y = probe.getY();
                // Forward input and a jump are held for one tick, then released.
                probe.zza = 1;
                probe.setJumping(true);
                TestHost.tick(1);
                probe.zza = 0;
                probe.setJumping(false);
                // A squared distance under 1e-6 from the start point means the probe did not move
                // at all.
                assertEquals(stunned, probe.distanceToSqr(x, y, 0.5) < 1.0E-6, "moved");
                assertEquals(stunned, probe.getY() == y, "jumped");
                probe.startUsingItem(InteractionHand.MAIN_HAND);
                assertEquals(!stunned, probe.isUsingItem());
                probe.releaseUsingItem();
                float health = zombie.getHealth();
                probe.attack(zombie);
                assertEquals(stunned, zombie.getHealth() == health);
                // STOP_DESTROY_BLOCK finishes a break. The block must stay grass only while the
                // probe is stunned.
                connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, block, Direction.UP));
                assertEquals(stunned, Arena.level().getBlockState(block).is(Blocks.GRASS_BLOCK));
                TestHost.tick(20);
            }
        } finally {
            Arena.clear(probe, golem, zombie);
            Arena.level().setBlock(block, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        }
    }
}
