// Stand-in for Minecraft's open container menu; there is no client to sync slots to.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void broadcastChanges() {
    }
}
