/*
 * Fights the Runenwurz boss in the shared arena with a probe player. It waits for a charge to
 * root-stun the probe, checks that while stunned attacks, item, block and entity interactions and
 * block breaking are all refused, and that they work again once the stun ends. It then lowers the
 * boss's health, waits for an entangling root, breaks it by hand, and clears the boss by command.
 * The finally block removes probe and boss and puts back the grass block the probe tries to break,
 * so later arena tests find the same ground.
 */
package de.selrivik.gateway_of_doom.bramblebacktest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.mobs.Arena;
import java.util.List;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RunenwurzBossTest {
    @Test
    void runenwurzChargeRootStunsRootsBindUntilBrokenAndClearRemovesAll() {
        assertTrue(Arena.command("/runenwurz spawn", 4400.5).contains("Runenwurz gespawnt"));
        Arena.Probe probe = Arena.probe(4400.5, 0.5);
        RunenwurzEntity boss = bosses().getFirst();
        assertEquals(8.5, boss.getZ(), 1e-6, "spawned ahead of the player, whatever the pitch");
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(probe);
        BlockPos block = new BlockPos(4402, 63, -3);
        try {
            assertTrue(Arena.tickUntil(probe, 600, () -> {
                // Whenever the boss is idle (action 0) and within 4 blocks, the probe is moved 6
                // blocks to the other side of z 0 from it, putting distance between them; the wait
                // ends once the stun lands, within 600 ticks.
                if (boss.action() == 0 && boss.distanceTo(probe) < 4) probe.teleportTo(boss.getX(), 64, boss.getZ() < 0 ? 6 : -6);
                return RootStunEffect.stunned(probe);
            }), "hits: " + probe);
            // Runs the same checks twice: first while stunned, when the attack does no damage,
            // each callback answers FAIL and the block survives; then, after waiting up to 60
            // ticks for the stun to end, damage lands, callbacks answer PASS and the block is
            // broken.
            for (boolean stunned : new boolean[] {true, false}) {
                if (!stunned) assertTrue(Arena.tickUntil(probe, 60, () -> !RootStunEffect.stunned(probe)));
                InteractionResult refused = stunned ? InteractionResult.FAIL : InteractionResult.PASS;
                float health = boss.getHealth();
                probe.attack(boss);
                assertEquals(stunned, boss.getHealth() == health);
                assertEquals(refused, UseItemCallback.EVENT.invoker().interact(probe, Arena.level(), InteractionHand.MAIN_HAND));
                assertEquals(refused, UseBlockCallback.EVENT.invoker().interact(probe, Arena.level(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(block), Direction.UP, block, false)));
                assertEquals(refused, AttackBlockCallback.EVENT.invoker().interact(probe, Arena.level(), InteractionHand.MAIN_HAND, block, Direction.UP));
                assertEquals(refused, UseEntityCallback.EVENT.invoker().interact(probe, Arena.level(), InteractionHand.MAIN_HAND, boss, null));
                // STOP_DESTROY_BLOCK sent through the packet listener is the server's path for
                // finishing a dig, so the grass block surviving shows the stun also blocks
                // breaking.
                connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, block, Direction.UP));
                assertEquals(stunned, Arena.level().getBlockState(block).is(Blocks.GRASS_BLOCK));
            }
            // With health lowered to 120, waits up to 900 ticks for the probe to be rooted, the
            // boss to hold an active root and a heavy runeroot hit to land.
            boss.setHealth(120);
            assertTrue(Arena.tickUntil(probe, 900, () -> probe.hasEffect(RunenwurzTest.rooted()) && boss.activeRoot() != null
                    && probe.hitBy("runeroot_heavy")), "hits: " + probe);
            EntanglingRootEntity root = boss.activeRoot();
            // The root survives nine attacks, each followed by a tick, and is gone after the
            // tenth; breaking it also lifts the rooted effect.
            for (int hit = 1; hit <= 10; hit++) {
                assertFalse(root.isRemoved());
                probe.attack(root);
                TestHost.tick(1);
            }
            assertTrue(root.isRemoved());
            assertFalse(probe.hasEffect(RunenwurzTest.rooted()));
            // A fresh 100 tick stun is put on by hand so that clearing the boss can be seen to
            // lift it as well.
            probe.addEffect(new net.minecraft.world.effect.MobEffectInstance(RunenwurzTest.stun(), 100));
            assertEquals("1 Runenwurz-Bosse entfernt.", TestHost.run("/runenwurz clear").strip());
            assertTrue(boss.isRemoved());
            assertFalse(RootStunEffect.stunned(probe));
        } finally {
            Arena.clear(probe, boss);
            Arena.level().setBlock(block, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        }
    }

    /**
     * The box spans x 4390 to 4410 and z -20 to 20 around the spawn point, so only bosses in this
     * arena are found.
     */
    private static List<RunenwurzEntity> bosses() {
        return Arena.level().getEntitiesOfClass(RunenwurzEntity.class, new net.minecraft.world.phys.AABB(4390, 0, -20, 4410, 100, 20));
    }
}
