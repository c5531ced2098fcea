// Stand-in for Minecraft's player entity: its inventory and open menu.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    /**
     * The game starts this as the player's inventory menu.
     */
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();

    public Player(UUID uuid, String name, Level level) {
        super(uuid, name, level);
    }

    public Inventory getInventory() {
        return inventory;
    }
}
