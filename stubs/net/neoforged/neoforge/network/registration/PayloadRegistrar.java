// Stand-in for NeoForge's PayloadRegistrar: keeps each payload's codec, direction and handler so
// the host can encode, decode and dispatch with them.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One registered payload; {@code handler} is null for a payload sent to clients. */
    public record Registration<T extends CustomPacketPayload>(
            StreamCodec<FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private final Map<Identifier, Registration<?>> registered = new LinkedHashMap<>();

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec) {
        registered.put(type.id(), new Registration<>(codec, null));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registered.put(type.id(), new Registration<>(codec, handler));
        return this;
    }

    /**
     * Only this registrar exposes its registrations, which is how the host gets back each
     * payload's codec and handler.
     */
    public Map<Identifier, Registration<?>> registered() {
        return registered;
    }
}
