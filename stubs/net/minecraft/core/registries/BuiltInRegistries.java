// Stand-in for Minecraft's built-in registries: a dozen vanilla items and the custom statistics.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * ITEM holds only these seventeen items, and any other id gives null, where the game's item
 * registry falls back to air.
 */
public class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<ResourceLocation> CUSTOM_STAT = new Registry<>();

    static {
        for (String name : new String[] { "stone", "oak_log", "torch", "apple", "bread", "cooked_beef", "diamond",
                "emerald", "gold_ingot", "iron_ingot", "iron_sword", "diamond_sword", "iron_helmet",
                "iron_chestplate", "iron_leggings", "iron_boots", "shield" }) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
            ITEM.register(id, new Item(id));
        }
        for (String name : new String[] { "play_time", "total_world_time" }) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
            CUSTOM_STAT.register(id, id);
        }
    }
}
