// Stand-in for Minecraft's item type.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Item {
    private final ResourceLocation id;

    public Item(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    public String getDescriptionId() {
        return "item." + id.namespace() + "." + id.path();
    }
}
