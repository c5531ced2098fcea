/*
 * Follows a player's first join from the greeting to the starter hand-out on the tenth tick, in
 * both the default timing and the three-scan mode. It checks who is skipped: returning players,
 * and players marked as served by death, respawn or a prior load. It also checks that leaving
 * stops tracking. The settings for enabling the mod, sounds, the welcome text and chat messages
 * are shown to change what is printed. Each test starts a fresh harness, so the config folder and
 * save are new each time.
 */
package net.jaltavik.customstartinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

class StarterInventoryTest {
    private static final String ALICE_ITEMS = "0 minecraft:diamond x5\n100 minecraft:iron_boots x1\n106 minecraft:shield x1\n";

    @Test
    void modStartRegistersConfigScreenDetectionAndListeners() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            // With no settings given the mod writes its defaults on start.
            String toml = Files.readString(ServerHarness.CONFIG);
            assertTrue(toml.contains("mod_enabled = true"), toml);
            assertTrue(toml.contains("accessories_mode = \"AUTO\""), toml);
            // These lines print while the server starts, so they are in startOutput, not in later
            // run output.
            assertTrue(h.startOutput.contains("[CSI] Curios API detected: true"), h.startOutput);
            assertTrue(h.startOutput.contains("[CSI] Accessories CC Layer detected: false"), h.startOutput);
            // The config screen is registered as an extension on the first mod container.
            assertTrue(h.server.getModContainers().get(0).getCustomExtension(IConfigScreenFactory.class).isPresent());
            assertTrue(h.run("join Bob").contains("[to Bob] [CSI] Preparing your starter inventory..."));
        }
    }

    @Test
    void firstJoinReplacesItemsWithStarterInventoryAtTickTen() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.saveAliceStarter();
            assertTrue(Files.exists(ServerHarness.STARTER));
            h.run("join Bob", "give Bob 3 stone 64");
            // Nothing happens for nine ticks; the tenth tick runs the hand-out.
            assertFalse(h.run("tick 9").contains("Giving"));
            String out = h.run("tick");
            // The count is of stacks: 64 stone in one slot counts as 1.
            assertTrue(out.contains("[to Bob] [CSI] Clearing 1 items from your inventory..."), out);
            assertTrue(out.contains("[to Bob] [CSI] Welcome! You received your starter inventory"), out);
            assertTrue(out.contains("[sound] minecraft:entity.experience_orb.pickup"), out);
            assertEquals(ALICE_ITEMS, h.inv("Bob"));
            assertTrue(h.received("Bob"));
        }
    }

    @Test
    void threePhaseScanningReportsAtTicksTwoSixAndTen() throws Exception {
        // With intelligent_scanning off the three scans fall at ticks 2, 6 and 10: tick 2, then 4
        // more to reach 6, then 4 more to reach 10, where the clearing and hand-out happen.
        try (ServerHarness h = new ServerHarness("intelligent_scanning = false")) {
            h.saveAliceStarter();
            h.run("join Bob", "give Bob 3 stone 64");
            assertTrue(h.run("tick 2").contains("[to Bob] [CSI] Scan 1: found 1 items in your inventory"));
            assertTrue(h.run("tick 4").contains("[to Bob] [CSI] Scan 2: 1 items are still there"));
            String out = h.run("tick 4");
            assertTrue(out.contains("[to Bob] [CSI] Inventory cleared"), out);
            assertEquals(ALICE_ITEMS, h.inv("Bob"));

            // Only the first scan decides clearing: items that arrive after tick 2 stay.
            h.run("join Carol");
            // Carol is empty at scan 1, so nothing will be cleared.
            assertTrue(h.run("tick 2").contains("[to Carol] [CSI] Scan 1: your inventory is empty"));
            h.run("give Carol 3 stone 64");
            // Eight more ticks bring her to tick 10; the stone given after scan 1 is kept at slot
            // 3 beside the starter items, and inv lists slots in ascending order.
            out = h.run("tick 8");
            assertFalse(out.contains("[to Carol] [CSI] Inventory cleared"), out);
            assertEquals("0 minecraft:diamond x5\n3 minecraft:stone x64\n100 minecraft:iron_boots x1\n106 minecraft:shield x1\n",
                    h.inv("Carol"));
        }
    }

    @Test
    void firstJoinWithoutStarterFileKeepsItems() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            String out = h.run("join Bob", "give Bob 3 stone 64", "tick 10");
            // With no save the player keeps his items but is still marked as received.
            assertTrue(out.contains("[to Bob] [CSI] No starter inventory has been set, you keep your items"), out);
            assertEquals("3 minecraft:stone x64\n", h.inv("Bob"));
            assertTrue(h.received("Bob"));
        }
    }

    @Test
    void returningAndExistingPlayersAreSkipped() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.saveAliceStarter();
            // Bob has the flag after his first hand-out, so on rejoin nothing is sent and his new
            // stone stays.
            h.run("join Bob", "tick 10", "leave Bob");
            String out = h.run("join Bob", "give Bob 7 stone", "tick 10");
            assertFalse(out.contains("[to Bob]"), out);
            assertTrue(h.inv("Bob").contains("7 minecraft:stone x1"));

            // Left before the give: her play time does not make her an existing player.
            h.run("join Carol", "tick 3", "leave Carol");
            // The flag was never set for Carol, so she gets the starter on this join.
            out = h.run("join Carol", "tick 10");
            assertTrue(out.contains("[to Carol] [CSI] Giving you the starter inventory..."), out);
            assertTrue(h.received("Carol"));
        }
        // With skip_existing_players off the same rejoin also gets the starter.
        try (ServerHarness h = new ServerHarness("skip_existing_players = false")) {
            h.saveAliceStarter();
            h.run("join Carol", "tick 3", "leave Carol");
            assertTrue(h.run("join Carol", "tick 10").contains("[to Carol] [CSI] Giving you the starter inventory..."));
        }
    }

    @Test
    void deathRespawnAndLogoutStopTracking() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.saveAliceStarter();
            // Dying at tick 3 stops the pending hand-out and marks Bob as received.
            h.run("join Bob", "tick 3", "kill Bob");
            assertFalse(h.run("tick 10").contains("Giving"));
            assertTrue(h.received("Bob"));

            // A respawn at tick 3 does the same.
            h.run("join Carol", "tick 3", "respawn Carol");
            assertTrue(h.received("Carol"));
            assertFalse(h.run("tick 10").contains("Giving"));

            // Leaving at tick 3 drops Dave from tracking, so later ticks give nothing.
            h.run("join Dave", "tick 3", "leave Dave");
            assertFalse(h.run("tick 10").contains("Giving"));
        }
        try (ServerHarness h = new ServerHarness("skip_existing_players = false")) {
            h.run("join Bob", "tick 10");
            h.run("respawn Bob");
            // The clone carries the flag to the new entity.
            assertTrue(h.received("Bob"));
            // Because the flag survived the respawn, a relog brings no messages.
            assertFalse(h.run("leave Bob", "join Bob", "tick 10").contains("[to Bob]"));
        }
    }

    @Test
    void disabledModIgnoresLoginsAndAnswersCommandsDisabled() throws Exception {
        // With the mod disabled a join sends nothing and sets no flag.
        try (ServerHarness h = new ServerHarness("mod_enabled = false")) {
            String out = h.run("join Bob", "give Bob 3 stone", "tick 10");
            assertFalse(out.contains("[to Bob]"), out);
            assertFalse(h.received("Bob"));
            out = h.run("/csi_set Bob", "/csi_load Bob", "/csi_remove");
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // how often the text appears: one per command, three in all.
            assertEquals(3, out.split("\\[Server\\] Custom Start Inventory is disabled", -1).length - 1, out);
            assertFalse(Files.exists(ServerHarness.STARTER));
        }
    }

    @Test
    void soundWelcomeAndChatSettingsAreHonoured() throws Exception {
        // With sounds and the welcome text off, the items still load.
        try (ServerHarness h = new ServerHarness("enable_sounds = false", "show_welcome_message = false")) {
            h.saveAliceStarter();
            String out = h.run("join Bob", "tick 10");
            assertFalse(out.contains("[sound]"), out);
            assertFalse(out.contains("Welcome"), out);
            assertEquals(ALICE_ITEMS, h.inv("Bob"));
        }
        try (ServerHarness h = new ServerHarness("hide_chat_messages = true")) {
            h.saveAliceStarter();
            // hide_chat_messages silences the messages to the player, but the console reply to
            // /csi_load is still printed.
            String out = h.run("join Bob", "tick 10", "/csi_load Bob");
            assertFalse(out.contains("[to Bob]"), out);
            assertTrue(out.contains("[Server] Loaded the starter inventory into Bob"), out);
            assertEquals(ALICE_ITEMS, h.inv("Bob"));
        }
    }
}
