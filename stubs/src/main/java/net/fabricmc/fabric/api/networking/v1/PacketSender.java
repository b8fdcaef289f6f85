// Stand-in for the Fabric API (not served by a registry here): the stand-in server sends no packets.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
