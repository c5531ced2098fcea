/*
 * Opens the mod's config screen at a fixed 480 by 640 size and clicks its widgets by coordinates.
 * It checks that each change is written to the TOML file at once and takes effect in the running
 * mod.
 */
package net.jaltavik.customstartinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class ConfigScreenTest {
    // On a 480 by 640 screen: the mod_enabled switch, the accessories_mode button, and Done.
    private static final String SWITCH = "click 390 115";
    private static final String MODE = "click 370 335";
    private static final String DONE = "click 300 615";

    @Test
    void switchesAndModeButtonWriteThroughAndDoneReturnsToParent() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            // The click coordinates below only hold for this screen size.
            h.run("screen 480 640");
            assertEquals("Custom Start Inventory Settings", Minecraft.getInstance().screen.getTitle().getString());
            // The footer bar, not the plain backdrop, fills the bottom corner.
            h.run("shot shot.png");
            // Masking drops the alpha byte so only the colour is compared.
            assertNotEquals(0x3A4A5C, ImageIO.read(new File("shot.png")).getRGB(2, 1278) & 0xFFFFFF);
            // The switch turns mod_enabled off, playing a click at pitch 0.9 and saving to the
            // file straight away; the next command already sees the mod disabled.
            assertTrue(h.run(SWITCH).contains("[sound] minecraft:ui.button.click pitch 0.9"));
            assertTrue(Files.readString(ServerHarness.CONFIG).contains("mod_enabled = false"));
            assertTrue(h.run("/csi_remove").contains("Custom Start Inventory is disabled"));

            // The mode button cycles: from the default AUTO one click gives ACCESSORIES, and from
            // BOTH it wraps back to AUTO.
            h.run(MODE);
            assertTrue(Files.readString(ServerHarness.CONFIG).contains("accessories_mode = \"ACCESSORIES\""));
            CustomStartInventory.ACCESSORIES_MODE.set("BOTH");
            h.run(MODE);
            assertEquals("AUTO", CustomStartInventory.ACCESSORIES_MODE.get());

            // This button reports the config file's path.
            assertTrue(h.run("click 150 615").contains("config/customstartinventory-common.toml"));
            h.run(DONE);
            // Done closes the screen and returns to the Mods list it was opened from.
            assertEquals("Mods", Minecraft.getInstance().screen.getTitle().getString());
        }
    }
}
