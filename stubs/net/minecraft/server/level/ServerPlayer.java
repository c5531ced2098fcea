// Stand-in for Minecraft's server-side player: offline id, statistics, operator level and chat.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final ServerStatsCounter stats;
    private int permissionLevel;

    public ServerPlayer(String name, ServerLevel level, ServerStatsCounter stats) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, level);
        this.stats = stats;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** One server tick while online: the play-time statistics count up. */
    public void tick() {
        // Only these two statistics count here, whereas the game's tick also counts others, such
        // as the time since death.
        stats.increment(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
        stats.increment(Stats.CUSTOM.get(Stats.TOTAL_WORLD_TIME), 1);
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[to " + getName().getString() + "] " + message.getString());
    }
}
