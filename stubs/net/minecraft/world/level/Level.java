// Stand-in for Minecraft's level: sounds played in it are printed.
package net.minecraft.world.level;

import java.util.Locale;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class Level {
    /**
     * Only prints: no player hears it, and except is ignored.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        System.out.println(String.format(Locale.ROOT, "[sound] %s (%s) at %.1f %.1f %.1f volume %.1f pitch %.1f",
                sound.location(), source.name().toLowerCase(Locale.ROOT), x, y, z, volume, pitch));
    }
}
