// Stand-in for Minecraft's font, measured with Java's own sans-serif font.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Widths come from Java's sans-serif font, not Minecraft's glyphs, and split breaks only at
 * spaces, leaving an over-wide word whole where the game would break it.
 */
public class Font {
    static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    public final int lineHeight = 9;
    private final FontMetrics metrics;

    public Font() {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        GuiGraphics.textHints(graphics);
        metrics = graphics.getFontMetrics(AWT_FONT);
    }

    public int width(String text) {
        return (int) Math.ceil(metrics.getStringBounds(text, null).getWidth());
    }

    /** Word wrap: each line at most maxWidth wide, unless a single word is wider. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && width(candidate) > maxWidth) {
                lines.add(new FormattedCharSequence(line.toString()));
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }
}
