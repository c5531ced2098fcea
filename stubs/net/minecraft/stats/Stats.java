// Stand-in for Minecraft's statistics: the custom ones counted while a player is online.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    public static final ResourceLocation PLAY_TIME = custom("play_time");
    public static final ResourceLocation TOTAL_WORLD_TIME = custom("total_world_time");

    private static ResourceLocation custom(String name) {
        return BuiltInRegistries.CUSTOM_STAT.get(ResourceLocation.withDefaultNamespace(name));
    }
}
