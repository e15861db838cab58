// Stand-in for NeoForge's IPayloadContext: the sender of a payload and the server thread; the
// host implements it.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * enqueueWork returns void here; NeoForge's returns a CompletableFuture.
 */
public interface IPayloadContext {
    /** Runs {@code work} on the server thread. */
    void enqueueWork(Runnable work);

    Player player();

    /** Sends {@code payload} back to the sender. */
    void reply(CustomPacketPayload payload);
}
