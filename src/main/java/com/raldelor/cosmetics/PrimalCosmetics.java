/*
 * Connects the cosmetic store and protocol to the NeoForge server lifecycle and payload network.
 * The store and protocol exist only between server start and server stop; handlers treat null
 * fields as "not running". Select packets pass through the protocol on the server thread. An
 * accepted choice is broadcast to every online player, while a rejection goes back to the sender
 * only. Join, tracking and logout events push sync packets. Each sync reads the store's effective
 * choice at send time, so players without an entry appear with the default.
 */
package com.raldelor.cosmetics;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wires the cosmetic store and protocol into the server lifecycle and network. Select packets are
 * handled on the server thread ({@code enqueueWork}).
 */
@Mod("primalrealms_cosmetics")
public final class PrimalCosmetics {
    /**
     * Both fields are null before start and after stop. Every handler checks one of them before
     * use.
     */
    private CosmeticStore store;
    private CosmeticProtocol protocol;

    public PrimalCosmetics(IEventBus modBus) {
        modBus.addListener(this::register);
        NeoForge.EVENT_BUS.addListener(this::started);
        NeoForge.EVENT_BUS.addListener(this::stopped);
        NeoForge.EVENT_BUS.addListener(this::joined);
        NeoForge.EVENT_BUS.addListener(this::tracking);
        NeoForge.EVENT_BUS.addListener(this::left);
    }

    private void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("mandatory-monkey-1");
        registrar.playToClient(CosmeticPackets.Sync.TYPE, CosmeticPackets.Sync.CODEC);
        registrar.playToServer(CosmeticPackets.Select.TYPE, CosmeticPackets.Select.CODEC,
                (CosmeticPackets.Select packet, IPayloadContext context) -> {
            // Moves handling off the network thread onto the main server thread, where the player
            // list and store are consulted.
            context.enqueueWork(() -> {
                if (!(context.player() instanceof ServerPlayer player)) {
                    return;
                }
                if (protocol == null) {
                    // Before server start there is no store to consult; echo the always-valid default.
                    context.reply(new CosmeticPackets.Sync(player.getUUID(), CosmeticChoice.DEFAULT.style(),
                            CosmeticChoice.DEFAULT.presentation().wire(), "NOT_READY"));
                    return;
                }
                // The subject is the connection's own player UUID, never a value from the packet,
                // so a client can only change its own choice.
                CosmeticStore.Result result = protocol.handleSet(player.getUUID(), packet.style(), packet.presentation());
                // On ACCEPTED, every online player, including the sender, receives the sender's
                // new choice. Any other status (INVALID, READ_ONLY, FULL, WRITE_FAILED,
                // RATE_LIMITED) is reported with the sender's unchanged state.
                if (result.status() == CosmeticStore.Status.ACCEPTED) {
                    for (ServerPlayer peer : player.level().getServer().getPlayerList().getPlayers()) {
                        sync(peer, player, result.status().name());
                    }
                } else {
                    // Rejected: echo the authoritative state back to the sender only.
                    sync(player, player, result.status().name());
                }
            });
        });
    }

    private void started(ServerStartedEvent event) {
        // The file lives under the world root. If it exists but is malformed, open leaves the
        // store read-only rather than failing startup.
        Path file = event.getServer().getWorldPath(LevelResource.ROOT).resolve("data/primalrealms-cosmetics.txt");
        store = CosmeticStore.open(file);
        protocol = CosmeticProtocol.withDefaults(store);
    }

    /**
     * Clearing both fields makes select packets answer NOT_READY and makes join and sync skip work
     * until the next start.
     */
    private void stopped(ServerStoppedEvent event) {
        store = null;
        protocol = null;
    }

    /**
     * Sends the store's current effective choice for about, not a value passed in. The packet
     * therefore always matches server state, even after a rejected select.
     */
    private void sync(ServerPlayer to, ServerPlayer about, String status) {
        if (store == null || !to.connection.hasChannel(CosmeticPackets.Sync.TYPE.id())) {
            return; // No server, or the recipient never declared the channel.
        }
        CosmeticChoice choice = store.effective(about.getUUID());
        PacketDistributor.sendToPlayer(to,
                new CosmeticPackets.Sync(
                        about.getUUID(),
                        choice.style(),
                        choice.presentation().wire(),
                        status));
    }

    private void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer joiner) || store == null) {
            return;
        }
        // Checked once before the loop. Example: a first-time joiner receives its own entry with
        // status NEW, while every other packet in this loop is SYNC.
        boolean absent = store.get(joiner.getUUID()).isEmpty();
        // Full roster to the new connection; just the newcomer's effective state to everyone else.
        for (ServerPlayer peer : joiner.level().getServer().getPlayerList().getPlayers()) {
            // "NEW" marks a joiner with no stored choice; everything else is a plain SYNC.
            sync(joiner, peer, (peer == joiner && absent) ? "NEW" : "SYNC");
            // The joiner appears in the player list too. Skipping it here avoids sending the
            // joiner a second packet about itself.
            if (peer != joiner) {
                sync(peer, joiner, "SYNC");
            }
        }
    }

    /**
     * When one player begins tracking another player entity, the viewer is sent that player's
     * current choice.
     */
    private void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer to && event.getTarget() instanceof ServerPlayer about) {
            sync(to, about, "SYNC");
        }
    }

    private void left(PlayerEvent.PlayerLoggedOutEvent event) {
        // The limiter window is dropped before the ServerPlayer check, so it is cleared for any
        // logged-out entity while the protocol exists.
        if (protocol != null) {
            protocol.onLeave(event.getEntity().getUUID());
        }
        if (!(event.getEntity() instanceof ServerPlayer leaver)) {
            return;
        }
        for (ServerPlayer peer : leaver.level().getServer().getPlayerList().getPlayers()) {
            if (peer != leaver && peer.connection.hasChannel(CosmeticPackets.Sync.TYPE)) {
                // Tells each remaining player that has the channel about the departure. The style
                // is empty and the presentation fixed, so the UUID and the REMOVE status identify
                // the event.
                PacketDistributor.sendToPlayer(peer, new CosmeticPackets.Sync(leaver.getUUID(), "", "male", "REMOVE"));
            }
        }
    }
}
