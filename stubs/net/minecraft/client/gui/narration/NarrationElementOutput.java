// Stand-in for Minecraft's narration output: collects what a screen reader would say.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    /**
     * Takes no element type, unlike Minecraft's add(type, text).
     */
    void add(Component text);
}
