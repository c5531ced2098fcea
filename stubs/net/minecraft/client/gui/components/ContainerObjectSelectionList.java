// Stand-in for Minecraft's list of rows holding widgets: rows of itemHeight in a band, clipped, clickable.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * There is no scrolling here: row tops never shift, so rows below the band stay hidden, and the
 * scrollbar drawn when rows overflow cannot move; rows start at the band's top without the game's
 * four-pixel padding. A click is offered to every row's children in order, not only the row under
 * the mouse.
 */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private GuiEventListener focusedChild;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    protected int getRowTop(int index) {
        return getY() + index * itemHeight;
    }

    protected int getScrollbarPosition() {
        return getX() + width - 6;
    }

    protected void renderListBackground(GuiGraphics graphics) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x80000000);
    }

    protected void renderListSeparators(GuiGraphics graphics) {
        graphics.fill(getX(), getY() - 1, getX() + width, getY(), 0xFF000000);
        graphics.fill(getX(), getY() + height, getX() + width, getY() + height + 1, 0xFF000000);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderListBackground(graphics);
        graphics.enableScissor(getX(), getY(), getX() + width, getY() + height);
        int left = getRowLeft();
        int rowWidth = getRowWidth();
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight < getY() || top > getY() + height) {
                continue;
            }
            boolean hovered = isMouseOver(mouseX, mouseY) && mouseX >= left && mouseX < left + rowWidth
                    && mouseY >= top && mouseY < top + itemHeight;
            entries.get(i).render(graphics, i, top, left, rowWidth, itemHeight, mouseX, mouseY, hovered, partialTick);
        }
        graphics.disableScissor();
        renderListSeparators(graphics);
        int contentHeight = entries.size() * itemHeight;
        if (contentHeight > height) {
            int bar = getScrollbarPosition();
            graphics.fill(bar, getY(), bar + 6, getY() + height, 0xFF000000);
            graphics.fill(bar, getY(), bar + 6, getY() + height * height / contentHeight, 0xFF808080);
        }
    }

    /** A click inside the band goes to the children of the row under it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        GuiEventListener clicked = GuiEventListener.clickFirst(
                entries.stream().flatMap(entry -> entry.children().stream()).toList(), focusedChild, mouseX, mouseY, button);
        if (clicked == null) {
            return false;
        }
        focusedChild = clicked;
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    public abstract static class Entry<E extends Entry<E>> {
        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick);

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();
    }
}
