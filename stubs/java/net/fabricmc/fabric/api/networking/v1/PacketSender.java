// Stand-in for Fabric API's PacketSender: the sender handed to JOIN listeners (the mod sends through ServerPlayNetworking).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
