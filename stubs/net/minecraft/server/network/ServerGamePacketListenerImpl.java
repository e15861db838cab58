// Stand-in for Minecraft's ServerGamePacketListenerImpl: one client's connection, with the
// channels that client declared and the way payloads reach it.
package net.minecraft.server.network;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ServerGamePacketListenerImpl {
    private final Set<Identifier> channels;
    private final Consumer<CustomPacketPayload> client;

    public ServerGamePacketListenerImpl(Set<Identifier> channels, Consumer<CustomPacketPayload> client) {
        this.channels = Set.copyOf(channels);
        this.client = client;
    }

    public boolean hasChannel(Identifier id) {
        return channels.contains(id);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    /**
     * Passes the payload object straight to the client callback without encoding it, where a real
     * connection serializes it.
     */
    public void send(CustomPacketPayload payload) {
        client.accept(payload);
    }
}
