// Stand-in for Minecraft's narratable screen element.
package net.minecraft.client.gui.narration;

/**
 * Empty here; Minecraft's interface also gives a narration priority.
 */
public interface NarratableEntry {
}
