// Stand-in for Minecraft's registry lookup that item stacks are encoded and decoded with.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
