// Stand-in for the game's server console: loads the mods named on the command line, then runs lines from standard input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Main {
    public static void main(String[] args) throws Exception {
        List<Class<?>> modClasses = new ArrayList<>();
        for (String className : args) {
            modClasses.add(Class.forName(className));
        }
        MinecraftServer server = new MinecraftServer(modClasses);
        System.out.println("Done! Type a line, or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            System.out.println("> " + line);
            try {
                server.execute(line);
            } catch (RuntimeException e) {
                System.out.println("Bad line: " + line + " (" + e + ")");
            }
        }
        server.stop();
    }
}
