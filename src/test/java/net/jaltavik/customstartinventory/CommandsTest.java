/*
 * Drives the four /csi commands through the harness console and checks their replies and side
 * effects: who may run /csi_set and whose inventory it saves, that /csi_load clears before loading
 * and marks the player as served, that /csi_remove deletes the save, and that /csi_help works for
 * anyone.
 */
package net.jaltavik.customstartinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommandsTest {
    @Test
    void setSavesTheNamedOrCallingPlayerForOperatorsOnly() throws Exception {
        try (ServerHarness h = new ServerHarness("skip_existing_players = false")) {
            h.run("join Bob", "give Bob 2 apple 4", "tick 10");
            // Bob is not an operator, so the command's requirement fails and it is reported as
            // unknown.
            assertTrue(h.run("as Bob /csi_set").contains("[to Bob] Unknown command: csi_set"));
            // From the console with no name there is no calling player to save.
            assertTrue(h.run("/csi_set").contains("[Server] A player is required to run this command here"));
            // Neither refused call wrote a save.
            assertFalse(Files.exists(ServerHarness.STARTER));
            String out = h.run("/csi_set Bob");
            assertTrue(out.contains("[Server] Saved the inventory and accessories of Bob as the starter inventory (accessories mode: AUTO)"), out);
            assertTrue(Files.exists(ServerHarness.STARTER));
            // After op, Bob's own /csi_set overwrites the save: Carol then gets apples x4 in slot
            // 2 and the bread in slot 3, which the first save lacked.
            h.run("give Bob 3 bread", "op Bob");
            assertTrue(h.run("as Bob /csi_set").contains("[to Bob] Saved the inventory"));
            h.run("join Carol", "tick 10");
            assertEquals("2 minecraft:apple x4\n3 minecraft:bread x1\n", h.inv("Carol"));
        }
    }

    @Test
    void loadClearsThenLoadsAndMarksReceived() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.run("join Bob", "give Bob 5 torch 3");
            // With no save the load refuses and Bob keeps his torches.
            assertTrue(h.run("/csi_load Bob").contains("[Server] No starter inventory found"));
            assertEquals("5 minecraft:torch x3\n", h.inv("Bob"));
            assertTrue(h.run("/csi_load Nobody").contains("[Server] No player was found"));

            h.saveAliceStarter();
            // Torches are given again so the next check shows the load cleared them before adding
            // Alice's items.
            h.run("give Bob 5 torch 3");
            assertTrue(h.run("/csi_load Bob").contains("[Server] Loaded the starter inventory into Bob"));
            assertEquals("0 minecraft:diamond x5\n100 minecraft:iron_boots x1\n106 minecraft:shield x1\n", h.inv("Bob"));
            // Loading also sets the received flag, so the first-join hand-out will not run again
            // for Bob.
            assertTrue(h.received("Bob"));
        }
    }

    @Test
    void removeDeletesTheStarterFile() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            assertTrue(h.run("/csi_remove").contains("[Server] No starter inventory found"));
            h.saveAliceStarter();
            assertTrue(h.run("/csi_remove").contains("[Server] Starter inventory removed"));
            assertFalse(Files.exists(ServerHarness.STARTER));
            h.run("join Bob", "give Bob 3 stone");
            // With the save gone a new player keeps his stone after the tick-ten step.
            assertTrue(h.run("tick 10", "inv Bob").contains("3 minecraft:stone x1"));
        }
    }

    @Test
    void helpNeedsNoPermissionAndNamesSystemsAndMode() throws Exception {
        // The mode is echoed as written, here in lower case.
        try (ServerHarness h = new ServerHarness("accessories_mode = \"both\"")) {
            String out = h.run("join Bob", "as Bob /csi_help");
            assertTrue(out.contains("[to Bob] === Custom Start Inventory ==="), out);
            assertTrue(out.contains("(accessories: Accessories, Curios API, Trinkets)"), out);
            assertTrue(out.contains("Accessories mode: both"), out);
            assertTrue(out.contains("/csi_remove - delete the starter inventory"), out);
        }
    }
}
