/*
 * Reads, saves, clears and restores a player's Accessories items through reflection only, so this
 * code runs whether or not that library is installed. getContainers resolves the player's
 * capability and its map from slot name to container, and accessoriesOf picks either the regular
 * or the cosmetic inventory of one container. count, save and clear walk every container twice,
 * regular half first and then cosmetic. Each saved entry carries Type, SlotId, SlotIndex, Cosmetic
 * and Item, and load reads those keys back to put one stack into place. A missing capability or
 * inventory yields 0, an empty list, no change or false.
 */
package net.jaltavik.customstartinventory.compat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Reflectionsbrücke zu Accessories.
 * <p>
 * Accessories ist ein weiteres Curios&Trinkets-artiges System. Es gibt {@code AccessoriesContainer}s
 * mit regulären Container-Slots, die über die Map {@code capability.getContainers()} erreichbar sind.
 * Reguläre UND kosmetische Zubehörstapel werden gesichert.
 * <p>
 * Reflection hält die Abhängigkeit optional.
 */
public final class AccessoriesApi {

    /**
     * Used both by the presence check and by every capability lookup, so if this class cannot be
     * loaded, every method falls back to its empty result.
     */
    public static final String CAPABILITY_CLASS = "io.wispforest.accessories.api.AccessoriesCapability";

    /**
     * Written into the Type key of each saved entry; load itself never reads this key.
     */
    public static final String TYPE = "ACCESSORIES";

    private AccessoriesApi() {
    }

    /** True, wenn die AccessoriesCapability-Klasse im Classpath liegt. */
    public static boolean isClassPresent() {
        // Catching Throwable also treats linkage errors raised while loading the class as absence.
        try {
            Class.forName(CAPABILITY_CLASS);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Holt die Accessories-Container-Map des Spielers per Reflection:
     * {@code cap.getContainers() -> Map<String, AccessoriesContainer>}. Liefert {@code null}, wenn
     * die Capability (noch) nicht verfügbar ist.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getContainers(LivingEntity entity) {
        try {
            Class<?> capClass = Class.forName(CAPABILITY_CLASS);
            Object cap;
            try {
                // Versuche zuerst get(LivingEntity)
                Method get = capClass.getMethod("get", LivingEntity.class);
                cap = get.invoke(null, entity);
            } catch (NoSuchMethodException e) {
                // Falls get() nicht existiert, versuche getOptionally() als Fallback
                Method getOpt = capClass.getMethod("getOptionally", LivingEntity.class);
                Object opt = getOpt.invoke(null, entity);
                // A result that is not an Optional, or an empty Optional, leaves cap null.
                cap = (opt instanceof Optional<?> o) ? o.orElse(null) : null;
            }
            if (cap == null) {
                return null;
            }
            // The method is looked up on the runtime class of the capability object.
            Method getContainers = cap.getClass().getMethod("getContainers");
            // The values are only ever passed to accessoriesOf as reflection targets, so their
            // real type is never named.
            return (Map<String, Object>) getContainers.invoke(cap);
        } catch (Throwable t) {
            // Any failure, including a missing method, is logged and returned as null, which
            // callers treat like a player without Accessories.
            System.out.println("[CSI] Accessories: cannot get containers: " + t);
            return null;
        }
    }

    /** Liest den (kosmetischen) Accessories-Container eines AccessoriesContainer per Reflection. */
    private static Container accessoriesOf(Object container, boolean cosmetic) {
        try {
            Method m = container.getClass().getMethod(cosmetic ? "getCosmeticAccessories" : "getAccessories");
            Object result = m.invoke(container);
            // A result that is not a Container becomes null, and callers then skip that half.
            return result instanceof Container c ? c : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static int count(ServerPlayer player) {
        Map<String, Object> containers = getContainers(player);
        if (containers == null) {
            return 0;
        }
        int total = 0;
        for (Object container : containers.values()) {
            // A container with 3 filled regular slots and 2 filled cosmetic slots adds 5 to the
            // total.
            for (boolean cosmetic : new boolean[]{false, true}) {
                Container c = accessoriesOf(container, cosmetic);
                if (c == null) {
                    continue;
                }
                // This counts occupied slots, not item quantity, so a stack of 16 counts as 1.
                for (int i = 0; i < c.getContainerSize(); i++) {
                    if (!c.getItem(i).isEmpty()) {
                        total++;
                    }
                }
            }
        }
        return total;
    }

    public static ListTag save(ServerPlayer player) {
        ListTag list = new ListTag();
        Map<String, Object> containers = getContainers(player);
        if (containers == null) {
            return list;
        }
        // The registry access lets stack.save encode the stack's registry-bound data.
        HolderLookup.Provider registries = player.registryAccess();
        for (var entry : containers.entrySet()) {
            for (boolean cosmetic : new boolean[]{false, true}) {
                Container c = accessoriesOf(entry.getValue(), cosmetic);
                if (c == null) {
                    continue;
                }
                for (int i = 0; i < c.getContainerSize(); i++) {
                    ItemStack stack = c.getItem(i);
                    if (stack.isEmpty()) {
                        continue;
                    }
                    Tag stackTag = stack.save(registries);
                    // A stack that does not save as a compound is skipped without any log message.
                    if (!(stackTag instanceof CompoundTag)) {
                        continue;
                    }
                    CompoundTag tag = new CompoundTag();
                    tag.putString("Type", TYPE);
                    // The map key becomes SlotId and i is the index inside the chosen half, so an
                    // item in cosmetic slot 1 is saved with SlotIndex 1 and Cosmetic true.
                    tag.putString("SlotId", entry.getKey());
                    tag.putInt("SlotIndex", i);
                    tag.putBoolean("Cosmetic", cosmetic);
                    tag.put("Item", stackTag);
                    list.add(tag);
                }
            }
        }
        return list;
    }

    public static void clear(ServerPlayer player) {
        Map<String, Object> containers = getContainers(player);
        if (containers == null) {
            return;
        }
        for (Object container : containers.values()) {
            for (boolean cosmetic : new boolean[]{false, true}) {
                Container c = accessoriesOf(container, cosmetic);
                if (c == null) {
                    continue;
                }
                for (int i = 0; i < c.getContainerSize(); i++) {
                    if (!c.getItem(i).isEmpty()) {
                        // The old stacks are dropped without being returned, so callers that want
                        // to keep them must call save before clear.
                        c.setItem(i, ItemStack.EMPTY);
                    }
                }
            }
        }
    }

    public static boolean load(ServerPlayer player, CompoundTag tag) {
        try {
            // This check runs before parsing so that entries without an Item compound are rejected
            // up front.
            if (!tag.contains("Item", Tag.TAG_COMPOUND)) {
                return false;
            }
            // A stack that fails to parse becomes EMPTY and is rejected on the next line.
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag.getCompound("Item"))
                    .orElse(ItemStack.EMPTY);
            if (stack.isEmpty()) {
                return false;
            }
            Map<String, Object> containers = getContainers(player);
            if (containers == null) {
                return false;
            }
            // The container is looked up by the name that save stored; if this player has no
            // container under that name, the item is not placed.
            Object container = containers.get(tag.getString("SlotId"));
            if (container == null) {
                return false;
            }
            Container c = accessoriesOf(container, tag.getBoolean("Cosmetic"));
            if (c == null) {
                return false;
            }
            int index = tag.getInt("SlotIndex");
            // With 4 slots, only indexes 0 to 3 pass, so a saved SlotIndex of 4 returns false.
            if (index < 0 || index >= c.getContainerSize()) {
                return false;
            }
            // This replaces whatever stack is already in the slot rather than merging with it.
            c.setItem(index, stack);
            return true;
        } catch (Throwable t) {
            // Any error during parsing or placement is logged and reported as false rather than
            // thrown.
            System.out.println("[CSI] Accessories: error loading item: " + t);
            return false;
        }
    }
}
