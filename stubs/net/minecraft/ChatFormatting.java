// Stand-in for Minecraft's chat colours.
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only six colours; Minecraft's enum has more, plus styles such as bold.
     */
    GOLD, GRAY, GREEN, RED, WHITE, YELLOW
}
