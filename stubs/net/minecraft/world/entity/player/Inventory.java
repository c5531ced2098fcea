// Stand-in for Minecraft's player inventory: 36 main slots, 4 armor slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;

    public final List<ItemStack> items = Arrays.asList(new ItemStack[INVENTORY_SIZE]);
    public final List<ItemStack> armor = Arrays.asList(new ItemStack[4]);
    public final List<ItemStack> offhand = Arrays.asList(new ItemStack[1]);

    public Inventory() {
        for (List<ItemStack> list : List.of(items, armor, offhand)) {
            list.replaceAll(stack -> ItemStack.EMPTY);
        }
    }

    /**
     * Only the main slots here; the game's inventory maps later indices to armor and offhand.
     */
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < INVENTORY_SIZE ? items.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }
}
