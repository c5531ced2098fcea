// Stand-in for Minecraft's platform helper; with no desktop here, opening a file prints its path.
package net.minecraft;

import java.io.File;

public class Util {
    public enum OS {
        LINUX;

        public void openFile(File file) {
            System.out.println("Opening " + file.getAbsolutePath());
        }
    }

    public static OS getPlatform() {
        // Always LINUX here; Minecraft detects the running system.
        return OS.LINUX;
    }
}
