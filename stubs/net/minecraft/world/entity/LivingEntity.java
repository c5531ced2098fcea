// Stand-in for Minecraft's living entity: id, name, level, position, life and persistent data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class LivingEntity {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    private final UUID uuid;
    private final String name;
    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();
    private boolean alive = true;
    /**
     * The position is fixed here, while a real entity's position changes as it moves.
     */
    private double x = 0.5;
    private double y = 64;
    private double z = 0.5;

    public LivingEntity(UUID uuid, String name, Level level) {
        this.uuid = uuid;
        this.name = name;
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Level level() {
        return level;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * This only clears the alive flag, while the game's kill removes the entity from its level.
     */
    public void kill() {
        alive = false;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public HolderLookup.Provider registryAccess() {
        return REGISTRIES;
    }
}
