package net.jaltavik.customstartinventory.compat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Kompatibilitäts-Mapping zwischen Curios und Trinkets Slots.
 * Dies ermöglicht es, Trinkets in Curios zu laden und umgekehrt.
 */
public class AccessoriesCompat {
    
    // Mapping zwischen Curios-Slot-IDs und Trinkets-Slot-Paths
    private static final Map<String, String[]> CURIOS_TO_TRINKETS = new HashMap<>();
    /**
     * Several Trinkets paths collapse onto one Curios id, so the reverse map is many-to-one.
     */
    private static final Map<String, String> TRINKETS_TO_CURIOS = new HashMap<>();
    
    static {
        // Curios → Trinkets Mapping
        CURIOS_TO_TRINKETS.put("back", new String[]{"chest/back"});
        CURIOS_TO_TRINKETS.put("body", new String[]{"chest/front"});
        CURIOS_TO_TRINKETS.put("bracelet", new String[]{"hands/bracelet"});
        // For multi-path entries only the first path is used by convertSlot; here "charm" becomes
        // "chest/charm".
        CURIOS_TO_TRINKETS.put("charm", new String[]{"chest/charm", "chest/necklace"});
        CURIOS_TO_TRINKETS.put("hands", new String[]{"hands/gloves"});
        CURIOS_TO_TRINKETS.put("head", new String[]{"head/hat"});
        CURIOS_TO_TRINKETS.put("necklace", new String[]{"chest/necklace"});
        // Both ring paths map back to "ring", so a round trip of "hands/ring2" ends at
        // "hands/ring1".
        CURIOS_TO_TRINKETS.put("ring", new String[]{"hands/ring1", "hands/ring2"});
        CURIOS_TO_TRINKETS.put("belt", new String[]{"legs/belt"});
        CURIOS_TO_TRINKETS.put("feet", new String[]{"legs/feet"});
        CURIOS_TO_TRINKETS.put("cape", new String[]{"chest/cape"});
        
        // Trinkets → Curios Mapping (umgekehrt)
        TRINKETS_TO_CURIOS.put("head/hat", "head");
        TRINKETS_TO_CURIOS.put("chest/back", "back");
        TRINKETS_TO_CURIOS.put("chest/necklace", "necklace");
        TRINKETS_TO_CURIOS.put("hands/gloves", "hands");
        TRINKETS_TO_CURIOS.put("hands/ring1", "ring");
        TRINKETS_TO_CURIOS.put("hands/ring2", "ring");
        TRINKETS_TO_CURIOS.put("legs/belt", "belt");
        TRINKETS_TO_CURIOS.put("legs/feet", "feet");
        TRINKETS_TO_CURIOS.put("chest/cape", "cape");
        
        // Zusätzliche Trinkets-spezifische Slots
        TRINKETS_TO_CURIOS.put("hands/bracelet", "bracelet");
        TRINKETS_TO_CURIOS.put("chest/charm", "charm");
        TRINKETS_TO_CURIOS.put("chest/front", "body");
    }
    
    /**
     * Konvertiert einen Curios-Slot-Namen zu Trinkets-Slot-Paths.
     * @param curiosSlot Der Curios-Slot-Name (z.B. "ring")
     * @return Array von Trinkets-Slot-Paths (z.B. ["hands/ring1", "hands/ring2"])
     */
    public static String[] getTrinketsSlotsForCurios(String curiosSlot) {
        // Unmapped Curios names pass through unchanged as a single-element array, so the result is
        // never empty.
        return CURIOS_TO_TRINKETS.getOrDefault(curiosSlot, new String[]{curiosSlot});
    }
    
    /**
     * Konvertiert einen Trinkets-Slot-Path zu Curios-Slot-Namen.
     * @param trinketsSlot Der Trinkets-Slot-Path (z.B. "hands/ring1")
     * @return Der Curios-Slot-Name (z.B. "ring")
     */
    public static String getCuriosSlotForTrinkets(String trinketsSlot) {
        // Unmapped paths pass through unchanged, e.g. "legs/unknown" stays "legs/unknown".
        return TRINKETS_TO_CURIOS.getOrDefault(trinketsSlot, trinketsSlot);
    }
    
    /**
     * Prüft, ob ein Slot zwischen Curios und Trinkets zugeordnet ist.
     * @param slot Der Slot-Name
     * @return true wenn kompatibel
     */
    public static boolean isCompatibleSlot(String slot) {
        return CURIOS_TO_TRINKETS.containsKey(slot) || TRINKETS_TO_CURIOS.containsKey(slot);
    }
    
    /**
     * Konvertiert einen Accessory-Slot von einem System zum anderen.
     * @param slot Der ursprüngliche Slot-Name
     * @param fromSystem Das Quellsystem (CURIOS oder TRINKETS)
     * @param toSystem Das Zielsystem (CURIOS oder TRINKETS)
     * @return Der konvertierte Slot-Name
     */
    public static String convertSlot(String slot, String fromSystem, String toSystem) {
        // System names are compared case-sensitively; any other pair, including the same system
        // twice, returns the slot unchanged.
        if (fromSystem.equals("CURIOS") && toSystem.equals("TRINKETS")) {
            String[] trinketsSlots = getTrinketsSlotsForCurios(slot);
            // The length check cannot fail given the default above, but keeps the first-path rule
            // explicit.
            return trinketsSlots.length > 0 ? trinketsSlots[0] : slot;
        } else if (fromSystem.equals("TRINKETS") && toSystem.equals("CURIOS")) {
            return getCuriosSlotForTrinkets(slot);
        }
        return slot;
    }
    
    /**
     * Passt ein Accessory-Item an das Ziel-System an, falls nur das jeweils andere System vorhanden ist.
     * @param itemTag Der Item-NBT
     * @param targetHasCurios Ob das Ziel-System Curios hat
     * @param targetHasTrinkets Ob das Ziel-System Trinkets hat
     * @return Angepasster ItemTag mit korrektem Slot
     */
    public static CompoundTag convertAccessoryForCompatibility(CompoundTag itemTag, boolean targetHasCurios, boolean targetHasTrinkets) {
        // Entries without Type or SlotId, or of any other type such as ACCESSORIES, are returned
        // as given.
        if (!itemTag.contains("Type") || !itemTag.contains("SlotId")) {
            return itemTag;
        }
        
        String type = itemTag.getString("Type");
        String slotId = itemTag.getString("SlotId");
        
        // Wenn Curios → Trinkets Konvertierung nötig
        if (type.equals("CURIOS") && !targetHasCurios && targetHasTrinkets) {
            String convertedSlot = convertSlot(slotId, "CURIOS", "TRINKETS");
            // A copy is returned so the caller's original tag keeps its Curios slot and type.
            CompoundTag newTag = itemTag.copy();
            newTag.putString("SlotId", convertedSlot);
            newTag.putString("Type", "TRINKETS");
            return newTag;
        }
        
        // Wenn Trinkets → Curios Konvertierung nötig
        if (type.equals("TRINKETS") && targetHasCurios && !targetHasTrinkets) {
            String convertedSlot = convertSlot(slotId, "TRINKETS", "CURIOS");
            CompoundTag newTag = itemTag.copy();
            newTag.putString("SlotId", convertedSlot);
            newTag.putString("Type", "CURIOS");
            return newTag;
        }
        
        return itemTag;
    }
}
