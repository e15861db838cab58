// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

/**
 * Concrete here; Minecraft's Player is abstract.
 */
public class Player extends Entity {
    public Player(UUID uuid) {
        super(uuid);
    }
}
