// Stand-in for Minecraft's client sound manager: prints each sound it plays.
package net.minecraft.client.sounds;

import java.util.Locale;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        System.out.println(String.format(Locale.ROOT, "[sound] %s pitch %.1f", sound.sound().location(), sound.pitch()));
    }
}
