// Stand-in for Minecraft's statistic: one value of a stat type.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
