// Stand-in for Minecraft's formatted text line, as a wrapped line of plain text.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
