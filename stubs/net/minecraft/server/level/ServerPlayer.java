// Stand-in for Minecraft's ServerPlayer: a player online on a server, with its client connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final ServerLevel level;

    public ServerPlayer(ServerLevel level, UUID uuid, ServerGamePacketListenerImpl connection) {
        super(uuid);
        this.level = level;
        this.connection = connection;
    }

    public ServerLevel level() {
        return level;
    }
}
