// Stand-in for the Curios mod's API: per-entity slot types "ring" (2), "necklace" (1) and "back" (1).
package top.theillusivec4.curios.api;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class CuriosApi {
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();

    public static Optional<CuriosInventory> getCuriosInventory(LivingEntity entity) {
        // Every entity gets one here; Curios returns empty for entities without curio slots.
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new CuriosInventory()));
    }

    public static CuriosHelper getCuriosHelper() {
        return new CuriosHelper();
    }

    public static class CuriosHelper {
        public Optional<CuriosInventory> getCuriosInventory(LivingEntity entity) {
            return CuriosApi.getCuriosInventory(entity);
        }
    }

    public static class CuriosInventory {
        private final Map<String, StacksHandler> curios = new LinkedHashMap<>();

        CuriosInventory() {
            // Fixed here; Curios loads slot types and counts from data.
            curios.put("ring", new StacksHandler(2));
            curios.put("necklace", new StacksHandler(1));
            curios.put("back", new StacksHandler(1));
        }

        public Map<String, StacksHandler> getCurios() {
            return curios;
        }
    }

    public static class StacksHandler {
        private final ItemStack[] stacks;

        StacksHandler(int slots) {
            stacks = new ItemStack[slots];
            Arrays.fill(stacks, ItemStack.EMPTY);
        }

        public int getSlots() {
            return stacks.length;
        }

        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }
    }
}
