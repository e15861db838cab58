// Stand-in for Minecraft's MinecraftServer: its world folder and its online players.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final PlayerList playerList = new PlayerList();

    /**
     * Built from a plain folder path, not Minecraft's level storage.
     */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.path()).normalize();
    }
}
