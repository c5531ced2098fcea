// Stand-in for the Trinkets mod's API: per-entity groups "hands" (ring: 2) and "chest" (necklace: 1).
package dev.emi.trinkets.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class TrinketsApi {
    private static final Map<LivingEntity, TrinketComponent> COMPONENTS = new WeakHashMap<>();

    public static Optional<TrinketComponent> getTrinketComponent(LivingEntity entity) {
        // Always present here, made on first request per entity; Trinkets gives an empty Optional
        // for an entity without the component.
        return Optional.of(COMPONENTS.computeIfAbsent(entity, e -> new TrinketComponent()));
    }

    public static class TrinketComponent {
        private final Map<String, Map<String, TrinketInventory>> inventory = new LinkedHashMap<>();

        TrinketComponent() {
            inventory.put("hands", new LinkedHashMap<>(Map.of("ring", new TrinketInventory(2))));
            inventory.put("chest", new LinkedHashMap<>(Map.of("necklace", new TrinketInventory(1))));
        }

        public Map<String, Map<String, TrinketInventory>> getInventory() {
            return inventory;
        }

        /** One entry per non-empty stack, keyed group/slot/index. */
        public List<Map.Entry<String, ItemStack>> getAllEquipped() {
            // Trinkets returns slot-reference and stack pairs rather than string keys.
            List<Map.Entry<String, ItemStack>> equipped = new ArrayList<>();
            inventory.forEach((group, slots) -> slots.forEach((slot, stacks) -> {
                for (int i = 0; i < stacks.size(); i++) {
                    if (!stacks.getStack(i).isEmpty()) {
                        equipped.add(Map.entry(group + "/" + slot + "/" + i, stacks.getStack(i)));
                    }
                }
            }));
            return equipped;
        }
    }

    public static class TrinketInventory {
        private final ItemStack[] stacks;

        TrinketInventory(int size) {
            stacks = new ItemStack[size];
            Arrays.fill(stacks, ItemStack.EMPTY);
        }

        public int size() {
            return stacks.length;
        }

        public ItemStack getStack(int slot) {
            return stacks[slot];
        }

        public void setStack(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }
    }
}
