/*
 * Unit-tests the static slot mapping between Curios names and Trinkets group/slot paths. It also
 * tests how a saved accessory entry is converted when its system is not installed. Slot conversion
 * maps known names both ways and passes unknown or same-system names through. Entry conversion
 * returns the given tag when nothing needs changing and a changed copy otherwise.
 */
package net.jaltavik.customstartinventory.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;

class AccessoriesCompatTest {
    @Test
    void convertsSlotNamesBetweenCuriosAndTrinkets() {
        // Curios ring becomes the numbered Trinkets slot hands/ring1, and hands/ring2 maps back to
        // plain ring.
        assertEquals("hands/ring1", AccessoriesCompat.convertSlot("ring", "CURIOS", "TRINKETS"));
        assertEquals("ring", AccessoriesCompat.convertSlot("hands/ring2", "TRINKETS", "CURIOS"));
        // Names with no mapping, and conversions within one system, come back unchanged.
        assertEquals("tail", AccessoriesCompat.convertSlot("tail", "CURIOS", "TRINKETS"));
        assertEquals("legs/unknown", AccessoriesCompat.convertSlot("legs/unknown", "TRINKETS", "CURIOS"));
        assertEquals("ring", AccessoriesCompat.convertSlot("ring", "CURIOS", "CURIOS"));
        // One Curios name may map to several Trinkets slots, returned in this order.
        assertArrayEquals(new String[] { "chest/charm", "chest/necklace" }, AccessoriesCompat.getTrinketsSlotsForCurios("charm"));
        assertTrue(AccessoriesCompat.isCompatibleSlot("chest/front"));
        assertFalse(AccessoriesCompat.isCompatibleSlot("tail"));
    }

    @Test
    void convertsAnEntryOnlyWhenItsOwnSystemIsMissing() {
        CompoundTag curios = new CompoundTag();
        curios.putString("Type", "CURIOS");
        curios.putString("SlotId", "necklace");
        // The two flags say whether Curios and Trinkets are present: with Curios absent the entry
        // is rewritten for Trinkets.
        CompoundTag converted = AccessoriesCompat.convertAccessoryForCompatibility(curios, false, true);
        assertEquals("TRINKETS", converted.getString("Type"));
        assertEquals("chest/necklace", converted.getString("SlotId"));
        // The input tag is left as it was, so the result is a copy.
        assertEquals("CURIOS", curios.getString("Type"));
        // With Curios present the same tag object comes back.
        assertSame(curios, AccessoriesCompat.convertAccessoryForCompatibility(curios, true, true));

        CompoundTag trinkets = new CompoundTag();
        trinkets.putString("Type", "TRINKETS");
        trinkets.putString("SlotId", "hands/gloves");
        // With Trinkets absent, hands/gloves converts to the Curios slot hands.
        assertEquals("hands", AccessoriesCompat.convertAccessoryForCompatibility(trinkets, true, false).getString("SlotId"));

        CompoundTag accessories = new CompoundTag();
        accessories.putString("Type", "ACCESSORIES");
        accessories.putString("SlotId", "ring");
        // An Accessories entry is returned as is even with Curios absent.
        assertSame(accessories, AccessoriesCompat.convertAccessoryForCompatibility(accessories, false, true));
    }
}
