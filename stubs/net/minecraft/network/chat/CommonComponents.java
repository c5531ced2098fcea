// Stand-in for Minecraft's shared button texts.
package net.minecraft.network.chat;

public class CommonComponents {
    /**
     * This is a literal here; the game translates gui.done.
     */
    public static final Component GUI_DONE = Component.literal("Done");
}
