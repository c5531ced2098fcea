// Stand-in for Minecraft's screen: its widgets, drawing, clicks, Escape and closing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * Escape always closes the screen here, with no shouldCloseOnEsc check or keyboard navigation, and
 * clicks keep no dragging state; tooltips are drawn by the screen after all widgets, as one text
 * line beside the mouse.
 */
public abstract class Screen {
    public static final int KEY_ESCAPE = 256;

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        children.clear();
        focused = null;
        init();
    }

    protected void init() {
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** The background, then the widgets and the hovered widget's tooltip. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
        for (Renderable renderable : renderables) {
            if (renderable instanceof AbstractWidget widget && widget.isHovered() && widget.getTooltip() != null) {
                String text = widget.getTooltip().getMessage().getString();
                int x = Math.min(mouseX + 12, width - font.width(text) - 8);
                int y = mouseY - 16;
                graphics.fill(x - 3, y - 3, x + font.width(text) + 3, y + 11, 0xF0100010);
                graphics.drawString(font, text, x, y, 0xFFFFFFFF, true);
            }
        }
    }

    /** The world behind the screen, here a plain dark backdrop. */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF3A4A5C);
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        GuiEventListener clicked = GuiEventListener.clickFirst(children, focused, mouseX, mouseY, button);
        if (clicked == null) {
            return false;
        }
        focused = clicked;
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return false;
    }
}
