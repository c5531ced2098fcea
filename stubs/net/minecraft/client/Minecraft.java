// Stand-in for Minecraft's client: the game folder, the open screen, its font and sounds, frames drawn to a picture.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    /** Picture pixels per screen pixel, as the game's GUI scale. */
    public static final int GUI_SCALE = 2;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public Screen screen;
    private final SoundManager soundManager = new SoundManager();
    private int width = 480;
    private int height = 640;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() {
        if (instance == null) {
            // The game folder is the working folder here; the real client takes it from its launch
            // settings.
            instance = new Minecraft(new File(System.getProperty("user.dir")));
        }
        return instance;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
        System.out.println("[screen] " + (screen == null ? "none" : screen.getTitle().getString()));
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Draws one frame of the open screen with the mouse at the given point. */
    public BufferedImage renderFrame(int mouseX, int mouseY) {
        BufferedImage image = new BufferedImage(width * GUI_SCALE, height * GUI_SCALE, BufferedImage.TYPE_INT_ARGB);
        if (screen != null) {
            screen.render(new GuiGraphics(image, GUI_SCALE), mouseX, mouseY, 0f);
        }
        return image;
    }
}
