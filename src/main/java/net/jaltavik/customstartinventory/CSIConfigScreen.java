/*
 * Builds an in-game settings screen that edits boolean and string mode values held in
 * CustomStartInventory's config spec, saving each change as soon as a control is used. init lays
 * out a scrolling SettingsList between a fixed header and footer, fills it with section, toggle
 * and cycle rows, and adds two footer buttons. render paints the background, dim and footer first,
 * lets the superclass draw the widgets, then paints the header and compat badges last so rows
 * scrolled under the top are covered. Toggle rows wrap a custom Switch widget whose callback
 * writes the value, and cycle rows step through MODES.
 */
package net.jaltavik.customstartinventory;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Settings screen: a custom-drawn card list
 * (section headers + setting cards with pill toggles) sitting on a
 * dimmed background, topped by a header bar that shows
 * which compat layers were detected.
 *
 * <p>Everything renders with vanilla {@link GuiGraphics} fills — no
 * textures to ship.</p>
 */
public class CSIConfigScreen extends Screen {

    // --- Palette -----------------------------------------------------------

    private static final int COL_BG_DIM = 0xC0080A10;
    /**
     * Colours are ARGB ints: the high byte is alpha, so the 0xE0 and 0xF0 fills let a little of
     * the dimmed world show through.
     */
    private static final int COL_HEADER = 0xF0141824;
    private static final int COL_CARD = 0xE01B2030;
    private static final int COL_CARD_HOVER = 0xE0252C42;
    private static final int COL_ACCENT = 0xFF4DA3FF;
    private static final int COL_ON = 0xFF3DDC84;
    private static final int COL_OFF = 0xFF4A4F63;
    private static final int COL_TEXT = 0xFFFFFFFF;
    private static final int COL_TEXT_DIM = 0xFF9AA3B8;
    private static final int COL_CURIOS = 0xFFFFB347;
    private static final int COL_TRINKETS = 0xFF6EA8FF;
    private static final int COL_ACCESSORIES = 0xFFB07CFF;
    private static final int COL_LAYER = 0xFF4ADE9A;
    private static final int COL_NONE = 0xFF5C6275;

    /**
     * The list starts at this y, and the header fill drawn after the list covers rows scrolled
     * above it; the badges at y 28 with height 14 fit inside.
     */
    private static final int HEADER_H = 52;
    /**
     * The list ends this far above the bottom, and the footer buttons sit inside this band.
     */
    private static final int FOOTER_H = 44;

    /**
     * Array order is the cycle order used by nextMode, so after BOTH the next click wraps to AUTO.
     */
    private static final String[] MODES = { "AUTO", "ACCESSORIES", "CURIOS", "TRINKETS", "BOTH" };

    /**
     * Screen to return to when this one closes.
     */
    private final Screen parent;
    /**
     * Assigned anew on every init call, with sizes taken from the screen dimensions at that time.
     */
    private SettingsList list;

    public CSIConfigScreen(Screen parent) {
        super(Component.translatable("csi.config.title"));
        this.parent = parent;
    }

    // --- Layout ------------------------------------------------------------

    @Override
    protected void init() {
        int listTop = HEADER_H;
        int listBottom = this.height - FOOTER_H;

        // List height is the screen height minus both bars, e.g. a 240 px screen gives a 144 px
        // list starting at y 52.
        this.list = new SettingsList(this.minecraft, this.width, listBottom - listTop, listTop);

        this.list.addSection(tr("section.general"));
        this.list.addToggle("mod_enabled", CustomStartInventory.MOD_ENABLED);
        this.list.addToggle("skip_existing_players", CustomStartInventory.SKIP_EXISTING_PLAYERS);
        this.list.addToggle("intelligent_scanning", CustomStartInventory.INTELLIGENT_SCANNING);

        this.list.addSection(tr("section.accessories"));
        this.list.addToggle("save_accessories", CustomStartInventory.SAVE_ACCESSORIES);
        this.list.addCycle("accessories_mode", CustomStartInventory.ACCESSORIES_MODE);

        this.list.addSection(tr("section.messages"));
        this.list.addToggle("enable_sounds", CustomStartInventory.ENABLE_SOUNDS);
        this.list.addToggle("show_welcome_message", CustomStartInventory.SHOW_WELCOME_MESSAGE);
        this.list.addToggle("hide_chat_messages", CustomStartInventory.HIDE_CHAT_MESSAGES);

        addRenderableWidget(this.list);

        int buttonWidth = 140;
        int gap = 8;
        // Centres two 140 px buttons with an 8 px gap (288 px total): on a 400 px wide screen the
        // first starts at 56 and the second at 204.
        int x = this.width / 2 - (buttonWidth * 2 + gap) / 2;
        // 12 px below the footer's top edge, so the 20 px buttons end 12 px above the screen
        // bottom.
        int y = this.height - FOOTER_H + 12;
        addRenderableWidget(Button.builder(tr("open_file"), b -> openConfigFile())
                .bounds(x, y, buttonWidth, 20)
                .tooltip(Tooltip.create(tr("open_file.tooltip")))
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(x + buttonWidth + gap, y, buttonWidth, 20)
                .build());
    }

    /**
     * Every key gets the same prefix, e.g. "mod_enabled" becomes "csi.config.mod_enabled".
     */
    private static Component tr(String key) {
        return Component.translatable("csi.config." + key);
    }

    /**
     * Matching is on the upper-cased value, so "auto" still gets the translated label; every other
     * mode shows as its upper-cased raw text, e.g. "curios" becomes "CURIOS".
     */
    private static Component modeLabel(String mode) {
        return switch (mode.toUpperCase()) {
            case "AUTO" -> tr("mode.auto");
            case "BOTH" -> tr("mode.both");
            default -> Component.literal(mode.toUpperCase());
        };
    }

    private void openConfigFile() {
        // The path is fixed relative to the game directory, and the platform opens it with the
        // system's default handler.
        File file = new File(Minecraft.getInstance().gameDirectory, "config/customstartinventory-common.toml");
        Util.getPlatform().openFile(file);
    }

    // --- Rendering ---------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dim the world and draw the footer bar. The background is drawn here once; the override
        // below keeps super.render from drawing it again over these fills.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // Drawn after the vanilla background so the translucent dim darkens it.
        g.fill(0, 0, this.width, this.height, COL_BG_DIM);
        g.fill(0, this.height - FOOTER_H, this.width, this.height, COL_HEADER);
        // One-pixel divider along the top edge of the footer.
        g.fill(0, this.height - FOOTER_H, this.width, this.height - FOOTER_H + 1, 0xFF2A3045);

        // Draws the list and footer buttons; the empty renderBackground override below keeps this
        // call from repainting the background.
        super.render(g, mouseX, mouseY, partialTick);

        // Header chrome on top of the scrolling list.
        g.fill(0, 0, this.width, HEADER_H, COL_HEADER);
        // One-pixel accent line on the header's bottom row.
        g.fill(0, HEADER_H - 1, this.width, HEADER_H, COL_ACCENT);
        g.drawCenteredString(this.font, this.title, this.width / 2, 12, COL_TEXT);

        renderApiBadges(g);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Already drawn at the start of render, under the dim and footer fills.
    }

    private void renderApiBadges(GuiGraphics g) {
        // The three arrays are index-aligned; Trinkets is last so it can be dropped just by
        // shortening count.
        String[] names = { "Accessories", "CC Layer", "Curios API", "Trinkets" };
        boolean[] on = {
                CustomStartInventory.hasAccessories,
                CustomStartInventory.hasCCLayer,
                CustomStartInventory.hasCurios,
                CustomStartInventory.hasTrinkets };
        int[] colors = { COL_ACCESSORIES, COL_LAYER, COL_CURIOS, COL_TRINKETS };

        // Measure, then center the row.
        int widths = 0;
        // With Trinkets absent only the first three entries are measured and drawn.
        int count = on[3] ? 4 : 3; // only list Trinkets when present
        int gap = 6;
        int[] w = new int[count];
        for (int i = 0; i < count; i++) {
            // Badge width is text plus 14 px: the text starts 8 px in, after the 2 px accent
            // strip, leaving 6 px on the right.
            w[i] = this.font.width(names[i]) + 14;
            widths += w[i];
        }
        widths += gap * (count - 1);
        // Centring example: badges of 60, 70 and 80 px plus two 6 px gaps total 222, so on a 400
        // px screen the row starts at 200 - 111 = 89.
        int x = this.width / 2 - widths / 2;
        int y = 28;

        for (int i = 0; i < count; i++) {
            drawBadge(g, x, y, w[i], names[i], on[i] ? colors[i] : COL_NONE, on[i]);
            x += w[i] + gap;
        }
    }

    private void drawBadge(GuiGraphics g, int x, int y, int w, String text, int color, boolean active) {
        int h = 14;
        // Keeps the badge colour's RGB but replaces its alpha with 0x40 when active or 0x30 when
        // not, e.g. COL_CURIOS active gives 0x40FFB347.
        int bg = (active ? 0x40000000 : 0x30000000) | (color & 0x00FFFFFF);
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + 2, y + h, color); // left accent
        g.drawString(this.font, text, x + 8, y + 3, active ? color : COL_TEXT_DIM, false);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    // --- List & rows -------------------------------------------------------

    private class SettingsList extends ContainerObjectSelectionList<SettingsList.Row> {

        SettingsList(Minecraft mc, int width, int height, int y) {
            // 44 is the height of every row; cards draw 4 px shorter, leaving a gap between rows.
            super(mc, width, height, y, 44);
        }

        @Override
        public int getRowWidth() {
            // Rows are capped at 360 px and keep a 20 px margin each side on narrow screens, e.g.
            // a 300 px wide list gives 260 px rows.
            return Math.min(360, this.width - 40);
        }

        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 8 px right of the centred rows' right edge rather than at the
            // list's edge.
            return this.getX() + this.width / 2 + getRowWidth() / 2 + 8;
        }

        @Override
        protected void renderListBackground(GuiGraphics g) {
            // transparent - the screen already dimmed the background
        }

        @Override
        protected void renderListSeparators(GuiGraphics g) {
            // cards carry their own edges
        }

        void addSection(Component title) {
            this.addEntry(new SectionRow(title));
        }

        void addToggle(String key, ModConfigSpec.BooleanValue value) {
            // Each setting needs two translation keys, its name and the same key with ".desc" for
            // the description.
            this.addEntry(new ToggleRow(tr(key), tr(key + ".desc"), value));
        }

        void addCycle(String key, ModConfigSpec.ConfigValue<String> value) {
            this.addEntry(new CycleRow(tr(key), tr(key + ".desc"), value));
        }

        /**
         * Common base so section, toggle and cycle rows can share one typed list.
         */
        abstract class Row extends ContainerObjectSelectionList.Entry<Row> {
        }

        // ---- Section header row ---------------------------------------

        class SectionRow extends Row {
            private final Component title;

            SectionRow(Component title) {
                this.title = title;
            }

            @Override
            public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                    int mouseX, int mouseY, boolean hovered, float partialTick) {
                // Text sits 16 px above the row bottom so the header hugs the card below it, with
                // a one-pixel rule 11 px under the text's top.
                int y = top + height - 16;
                // Upper-cased with Locale.ROOT so the result does not depend on the system
                // language.
                g.drawString(CSIConfigScreen.this.font, title.getString().toUpperCase(Locale.ROOT), left + 2, y, COL_ACCENT, false);
                g.fill(left + 2, y + 11, left + width - 2, y + 12, 0xFF2A3045);
            }

            @Override
            public List<? extends GuiEventListener> children() {
                // Headers have no interactive parts and nothing to narrate.
                return List.of();
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return List.of();
            }
        }

        // ---- Boolean row with pill switch -----------------------------

        class ToggleRow extends Row {
            private final Component title;
            private final Component desc;
            private final Switch toggle;

            ToggleRow(Component title, Component desc, ModConfigSpec.BooleanValue value) {
                this.title = title;
                this.desc = desc;
                // The switch starts from the stored value, and every flip sets and saves the
                // config at once, so no separate apply step exists.
                this.toggle = new Switch(value.get(), on -> {
                    value.set(on);
                    value.save();
                });
            }

            @Override
            public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                    int mouseX, int mouseY, boolean hovered, float partialTick) {
                // The strip colour follows the switch state immediately while the knob is still
                // sliding.
                drawCard(g, left, top, width, height - 4, hovered, toggle.state ? COL_ON : COL_OFF);
                // Description width leaves room for the 36 px switch plus its 10 px right margin.
                drawTexts(g, title, desc, left, top, width - 50);
                toggle.setX(left + width - toggle.getWidth() - 10);
                // Repositioned on every frame because scrolling moves the row; with a 44 px row
                // the card is 40 px high, so the 14 px switch sits at top + 13, vertically
                // centred.
                toggle.setY(top + (height - 4) / 2 - 7);
                toggle.render(g, mouseX, mouseY, partialTick);
            }

            @Override
            public List<? extends GuiEventListener> children() {
                return List.of(toggle);
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return List.of(toggle);
            }
        }

        // ---- Cycle row (MODE buttons) ---------------------------------

        class CycleRow extends Row {
            private final Component title;
            private final Component desc;
            private final Button button;

            CycleRow(Component title, Component desc, ModConfigSpec.ConfigValue<String> value) {
                this.title = title;
                this.desc = desc;
                // The label starts from the stored value; each click advances the mode, saves it
                // and relabels the button.
                this.button = Button.builder(modeLabel(value.get()), b -> {
                    String next = nextMode(value.get());
                    value.set(next);
                    value.save();
                    b.setMessage(modeLabel(next));
                }).bounds(0, 0, 80, 18).build();
            }

            /**
             * Case-insensitive lookup: "curios" yields TRINKETS, "BOTH" wraps to AUTO, and any
             * value not in MODES falls back to AUTO.
             */
            private static String nextMode(String current) {
                for (int i = 0; i < MODES.length; i++) {
                    if (MODES[i].equalsIgnoreCase(current)) {
                        return MODES[(i + 1) % MODES.length];
                    }
                }
                return MODES[0];
            }

            @Override
            public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                    int mouseX, int mouseY, boolean hovered, float partialTick) {
                drawCard(g, left, top, width, height - 4, hovered, COL_ACCENT);
                // Description width leaves room for the 80 px button and its margins.
                drawTexts(g, title, desc, left, top, width - 94);
                button.setX(left + width - button.getWidth() - 10);
                // Centres the 18 px button in the 40 px card: top + 20 - 9 = top + 11.
                button.setY(top + (height - 4) / 2 - 9);
                button.render(g, mouseX, mouseY, partialTick);
            }

            @Override
            public List<? extends GuiEventListener> children() {
                return List.of(button);
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return List.of(button);
            }
        }

        // ---- Shared card drawing --------------------------------------

        private void drawCard(GuiGraphics g, int x, int y, int w, int h, boolean hovered, int accent) {
            g.fill(x, y, x + w, y + h, hovered ? COL_CARD_HOVER : COL_CARD);
            g.fill(x, y, x + 3, y + h, accent); // left status strip
        }

        private void drawTexts(GuiGraphics g, Component title, Component desc, int left, int top, int textWidth) {
            Font font = CSIConfigScreen.this.font;
            g.drawString(font, title, left + 12, top + 6, COL_TEXT, false);
            // Description wraps to the reserved width minus the 12 px indent, never narrower than
            // 40 px; only the first two lines are drawn, at top + 18 and top + 28, and any further
            // text is not shown.
            List<FormattedCharSequence> lines = font.split(desc, Math.max(40, textWidth - 12));
            int ly = top + 18;
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.drawString(font, lines.get(i), left + 12, ly, COL_TEXT_DIM, false);
                ly += 10;
            }
        }
    }

    /**
     * Animated pill switch: a stepped rounded casing with a knob that eases
     * between the two positions and a brightness nudge on hover. Clicking it
     * flips its state and reports it to the change callback.
     */
    private static class Switch extends AbstractWidget {
        /**
         * Read by ToggleRow to colour the card strip, so it stays package-visible.
         */
        boolean state;
        private final Consumer<Boolean> onChange;
        /**
         * Animated knob position, eased toward state on each rendered frame.
         */
        private float anim; // 0 = off position, 1 = on position

        Switch(boolean initial, Consumer<Boolean> onChange) {
            super(0, 0, 36, 14, Component.empty());
            this.state = initial;
            // Starts at the resting position so the knob does not slide when the screen opens.
            this.anim = initial ? 1f : 0f;
            this.onChange = onChange;
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // State flips before the callback so the consumer receives the new value.
            this.state = !this.state;
            this.onChange.accept(this.state);
        }

        @Override
        public void playDownSound(SoundManager sound) {
            // Pitch follows the new state (higher when turning on). The click sound is played
            // before onClick flips state, so the new state is the opposite of the current one.
            sound.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, this.state ? 0.9f : 1.2f));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Approach the knob target a fraction per frame for smooth motion.
            float target = this.state ? 1f : 0f;
            // Moves 35% of the remaining distance each frame, e.g. from 0 toward 1: 0.35, 0.5775,
            // 0.725, then snaps to the target once within 0.01.
            this.anim += (target - this.anim) * 0.35f;
            if (Math.abs(target - this.anim) < 0.01f) {
                this.anim = target;
            }

            int x = this.getX();
            int y = this.getY();
            int w = this.getWidth();
            int h = this.getHeight();

            int trackBg = lerpColor(COL_OFF, COL_ON, this.anim);
            if (this.isHoveredOrFocused()) {
                trackBg = brighten(trackBg);
            }
            // Rounded pill from three overlapping fills with stepped insets.
            g.fill(x + 2, y, x + w - 2, y + h, trackBg);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, trackBg);
            // Three fills inset 2, 1 and 0 px give stepped corners that read as a rounded pill.
            g.fill(x, y + 2, x + w, y + h - 2, trackBg);

            // Knob eases between the left and right resting slots.
            int knob = h - 4;
            int travel = w - knob - 4;
            // With the 36x14 size the knob is 10 px and travel is 22 px, so its left edge moves
            // from x + 2 to x + 24, leaving 2 px of track on either side.
            int knobX = x + 2 + Math.round(travel * this.anim);
            g.fill(knobX + 1, y + 2, knobX + knob - 1, y + 2 + knob, 0xFFFFFFFF);
            // Two overlapping fills round the knob's corners the same way as the track.
            g.fill(knobX, y + 3, knobX + knob, y + 1 + knob, 0xFFFFFFFF);

            // Only keyboard focus gets an outline; mouse hover just brightens the track.
            if (this.isFocused()) {
                g.renderOutline(x - 1, y - 1, w + 2, h + 2, COL_ACCENT);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            // Narrates the widget's message, which the constructor sets to empty.
            defaultButtonNarrationText(out);
        }

        /**
         * Blends each RGB channel linearly and forces full alpha; halfway between COL_OFF and
         * COL_ON the red channel is (74 + 61) / 2 = 67.5, truncated to 67.
         */
        private static int lerpColor(int from, int to, float t) {
            int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
            int gr = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
            int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
            return 0xFF000000 | (r << 16) | (gr << 8) | b;
        }

        /**
         * Adds 24 to each channel, clamped at 255, e.g. COL_ON's green 220 becomes 244; alpha is
         * forced opaque.
         */
        private static int brighten(int color) {
            int r = Math.min(255, ((color >> 16) & 0xFF) + 24);
            int g = Math.min(255, ((color >> 8) & 0xFF) + 24);
            int b = Math.min(255, (color & 0xFF) + 24);
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }
}
