/*
 * Checks how the starter inventory treats the three accessory systems (Accessories, Curios,
 * Trinkets) under each accessories_mode setting. Alice saves her vanilla items plus one item in
 * each system. Carol then joins holding her own item in a different slot of each system. The
 * expected inv text shows which systems were cleared and refilled from the save, and which were
 * left as Carol had them. A hand-written save file checks that entries naming a missing slot,
 * index or item are dropped while a valid one still loads.
 */
package net.jaltavik.customstartinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

class AccessoriesTest {
    /** Alice's items in every system, beside her vanilla ones. */
    private static final String[] ALICE_ACCESSORIES = { "give Alice accessories/ring/1 gold_ingot",
            "give Alice accessories/necklace/0/cosmetic emerald", "give Alice curios/back/0 iron_ingot",
            "give Alice trinkets/hands/ring/0 iron_sword" };

    /**
     * Expected inv lines for Alice's three vanilla gives. Even the settings that leave accessory
     * slots alone still swap Carol's vanilla items for these.
     */
    private static final String VANILLA = "0 minecraft:diamond x5\n100 minecraft:iron_boots x1\n106 minecraft:shield x1\n";

    /**
     * hasCurios is static, so the false set by the Curios-absent test would otherwise carry into
     * later tests run in the same JVM.
     */
    @AfterEach
    void detectAgain() {
        CustomStartInventory.hasCurios = true;
    }

    /** Carol joins holding her own accessories, then gets the starter inventory. */
    private static String carolAfterFirstJoin(ServerHarness h) throws Exception {
        // Carol's items sit in slots that differ from Alice's (Accessories ring/0, Curios ring/1,
        // Trinkets chest/necklace/0), so a surviving line means that system was not cleared; ten
        // ticks let the first-join hand-out run.
        h.run("join Carol", "give Carol accessories/ring/0 apple", "give Carol curios/ring/1 bread",
                "give Carol trinkets/chest/necklace/0 torch", "tick 10");
        return h.inv("Carol");
    }

    @Test
    void accessoriesSlotsRegularAndCosmeticAreSavedClearedAndLoaded() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            // Expected: Carol's apple is cleared and both Accessories entries load, the cosmetic
            // one included, while her Curios bread and Trinkets torch stay and Alice's Curios and
            // Trinkets items are not given.
            h.saveAliceStarter(ALICE_ACCESSORIES);
            // AUTO with all three present picks Accessories alone.
            assertEquals(VANILLA + "accessories/ring/1 minecraft:gold_ingot x1\n"
                    + "accessories/necklace/0/cosmetic minecraft:emerald x1\n"
                    + "curios/ring/1 minecraft:bread x1\ntrinkets/chest/necklace/0 minecraft:torch x1\n",
                    carolAfterFirstJoin(h));
        }
    }

    @Test
    void curiosSlotsAreSavedClearedAndLoaded() throws Exception {
        try (ServerHarness h = new ServerHarness("accessories_mode = \"curios\"")) {
            h.saveAliceStarter(ALICE_ACCESSORIES);
            // Only Curios is touched: Carol's bread at ring/1 is gone and Alice's iron ingot lands
            // in back/0, while the apple and torch remain; the lower-case mode value works like
            // the upper-case ones.
            assertEquals(VANILLA + "accessories/ring/0 minecraft:apple x1\ncurios/back/0 minecraft:iron_ingot x1\n"
                    + "trinkets/chest/necklace/0 minecraft:torch x1\n", carolAfterFirstJoin(h));
        }
    }

    @Test
    void curiosEntryGoesToAccessoriesWhenCuriosIsAbsent() throws Exception {
        try (ServerHarness h = new ServerHarness("accessories_mode = \"CURIOS\"")) {
            h.saveAliceStarter("give Alice curios/ring/1 gold_ingot");
            // Flipped after the save, so the entry was recorded as Curios but counts as absent at
            // load time; it goes to the same ring/1 slot of Accessories.
            CustomStartInventory.hasCurios = false;
            h.run("join Carol", "/csi_load Carol");
            assertEquals(VANILLA + "accessories/ring/1 minecraft:gold_ingot x1\n", h.inv("Carol"));
        }
    }

    @Test
    void trinketsSlotsAreSavedClearedAndLoaded() throws Exception {
        try (ServerHarness h = new ServerHarness("accessories_mode = \"TRINKETS\"")) {
            h.saveAliceStarter(ALICE_ACCESSORIES);
            // Only Trinkets is touched: the torch is cleared and Alice's sword fills hands/ring/0.
            assertEquals(VANILLA + "accessories/ring/0 minecraft:apple x1\ncurios/ring/1 minecraft:bread x1\n"
                    + "trinkets/hands/ring/0 minecraft:iron_sword x1\n", carolAfterFirstJoin(h));
        }
        // BOTH takes Accessories and Trinkets; Curios only stands in when Accessories is absent.
        try (ServerHarness h = new ServerHarness("accessories_mode = \"BOTH\"")) {
            h.saveAliceStarter(ALICE_ACCESSORIES);
            // Accessories and Trinkets are both replaced; Carol's Curios bread stays and Alice's
            // Curios back/0 item is not loaded.
            assertEquals(VANILLA + "accessories/ring/1 minecraft:gold_ingot x1\n"
                    + "accessories/necklace/0/cosmetic minecraft:emerald x1\ncurios/ring/1 minecraft:bread x1\n"
                    + "trinkets/hands/ring/0 minecraft:iron_sword x1\n", carolAfterFirstJoin(h));
        }
    }

    @Test
    void unknownModeOrSaveAccessoriesOffLeavesAccessorySlotsAlone() throws Exception {
        // Carol's three accessory items are kept and none of Alice's are added; only the vanilla
        // part changes.
        String untouched = VANILLA + "accessories/ring/0 minecraft:apple x1\ncurios/ring/1 minecraft:bread x1\n"
                + "trinkets/chest/necklace/0 minecraft:torch x1\n";
        for (String setting : new String[] { "accessories_mode = \"NONE\"", "save_accessories = false" }) {
            try (ServerHarness h = new ServerHarness(setting)) {
                h.saveAliceStarter(ALICE_ACCESSORIES);
                // The setting string is the failure message, naming which of the two runs broke.
                assertEquals(untouched, carolAfterFirstJoin(h), setting);
            }
        }
    }

    @Test
    void entriesWhoseSlotNoLongerExistsAreSkipped() throws Exception {
        try (ServerHarness h = new ServerHarness("accessories_mode = \"BOTH\"")) {
            // Of these five entries only the ring/0 diamond should load; the belt slot, ring index
            // 5, unknown item id and Trinkets legs/belt group all miss, the last because the
            // Trinkets stub has only hands and chest groups.
            ListTag accessories = new ListTag();
            accessories.add(entry("ACCESSORIES", "belt", 0, "gold_ingot"));
            accessories.add(entry("ACCESSORIES", "ring", 5, "gold_ingot"));
            accessories.add(entry("ACCESSORIES", "necklace", 0, "no_such_item"));
            // A Trinkets entry names its place by Group and Slot, leaving SlotId empty.
            CompoundTag trinket = entry("TRINKETS", "", 0, "emerald");
            trinket.putString("Group", "legs");
            trinket.putString("Slot", "belt");
            accessories.add(trinket);
            accessories.add(entry("ACCESSORIES", "ring", 0, "diamond"));
            CompoundTag data = new CompoundTag();
            data.put("Inventory", new ListTag());
            data.put("Accessories", accessories);
            ServerHarness.STARTER.toFile().getParentFile().mkdirs();
            // NbtIo.write gives plain uncompressed NBT, which the load below accepts.
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(ServerHarness.STARTER.toFile()))) {
                NbtIo.write(data, out);
            }
            // The load still reports success although four entries were dropped.
            assertTrue(h.run("join Carol", "/csi_load Carol").contains("Loaded the starter inventory into Carol"));
            assertEquals("accessories/ring/0 minecraft:diamond x1\n", h.inv("Carol"));
        }
    }

    /**
     * Builds one saved accessory record: system name in Type, slot name and index, and the stack
     * as an Item compound with a minecraft: id and count 1.
     */
    private static CompoundTag entry(String type, String slotId, int index, String item) {
        CompoundTag stack = new CompoundTag();
        stack.putString("id", "minecraft:" + item);
        stack.putInt("count", 1);
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", type);
        tag.putString("SlotId", slotId);
        tag.putInt("SlotIndex", index);
        tag.put("Item", stack);
        return tag;
    }
}
