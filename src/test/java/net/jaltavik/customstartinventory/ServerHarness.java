package net.jaltavik.customstartinventory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in server with the mod loaded on a fresh config folder, its console output captured. */
final class ServerHarness implements AutoCloseable {
    /**
     * Relative to the working directory; every harness deletes the whole config folder first.
     */
    static final Path CONFIG = Path.of("config/customstartinventory-common.toml");
    static final Path STARTER = Path.of("config/csi_inventory.dat");

    final MinecraftServer server;
    final String startOutput;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream original = System.out;

    /** Each setting is a TOML line such as "intelligent_scanning = false", written before the start. */
    ServerHarness(String... settings) throws Exception {
        if (Files.exists(Path.of("config"))) {
            try (Stream<Path> files = Files.walk(Path.of("config"))) {
                // Reverse order visits files before their folders, which must be empty to delete.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
        // Without settings no file is written, so the mod starts on its defaults and writes them.
        if (settings.length > 0) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, "[general]\n" + String.join("\n", settings) + "\n");
        }
        // Captured before the server starts, so startOutput holds the detection lines.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        server = new MinecraftServer(List.of(CustomStartInventory.class));
        startOutput = out.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) throws IOException {
        // Reset so each call returns only its own output.
        out.reset();
        for (String line : lines) {
            server.execute(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    String inv(String name) throws IOException {
        return run("inv " + name);
    }

    ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    boolean received(String name) {
        return player(name).getPersistentData().getCompound("PlayerPersisted").getBoolean("csi_inventory_received");
    }

    /** Alice, an operator, saves diamonds, boots and a shield as the starter inventory, then leaves. */
    void saveAliceStarter(String... extraGives) throws IOException {
        run("join Alice", "give Alice 0 diamond 5", "give Alice 100 iron_boots", "give Alice 106 shield");
        run(extraGives);
        // op comes first, as /csi_set is unknown to a player who is not an operator.
        run("op Alice", "as Alice /csi_set", "leave Alice");
    }

    @Override
    public void close() {
        server.stop();
        System.setOut(original);
    }
}
