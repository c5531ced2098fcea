// Stand-in for the Accessories mod's capability: per-entity containers "ring" (2) and "necklace" (1), regular and cosmetic.
package io.wispforest.accessories.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Every entity gets the same two fixed containers here, ring with two slots and necklace with one,
 * whatever slots the game defines.
 */
public class AccessoriesCapability {
    private static final Map<LivingEntity, AccessoriesCapability> CAPABILITIES = new WeakHashMap<>();
    private final Map<String, AccessoriesContainer> containers = new LinkedHashMap<>();

    private AccessoriesCapability() {
        containers.put("ring", new AccessoriesContainer(2));
        containers.put("necklace", new AccessoriesContainer(1));
    }

    public static AccessoriesCapability get(LivingEntity entity) {
        return CAPABILITIES.computeIfAbsent(entity, e -> new AccessoriesCapability());
    }

    public Map<String, AccessoriesContainer> getContainers() {
        return containers;
    }

    public static class AccessoriesContainer {
        private final Container accessories;
        private final Container cosmeticAccessories;

        AccessoriesContainer(int size) {
            accessories = new SimpleContainer(size);
            cosmeticAccessories = new SimpleContainer(size);
        }

        public Container getAccessories() {
            return accessories;
        }

        public Container getCosmeticAccessories() {
            return cosmeticAccessories;
        }
    }
}
