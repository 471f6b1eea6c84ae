// Stand-in for Minecraft's ClientboundAddEntityPacket: the spawn data a client entity is recreated from.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(Vec3 getMovement) {
}
