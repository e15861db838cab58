// Stand-in for NeoForge's PacketDistributor: hands payloads to a player's connection.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    /**
     * Takes one payload, while NeoForge's sendToPlayer also takes more as varargs.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload);
    }

    private PacketDistributor() {}
}
