// Stand-in for NeoForge's loader: the list of mod ids the host has loaded.
package net.neoforged.fml.loading;

import java.util.LinkedHashSet;
import java.util.Set;

public class FMLLoader {
    private static final LoadingModList MOD_LIST = new LoadingModList();

    public static LoadingModList getLoadingModList() {
        return MOD_LIST;
    }

    public static class LoadingModList {
        private final Set<String> modIds = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

        public void add(String modId) {
            modIds.add(modId);
        }

        /** The mod's file, here its id, or null when no such mod is loaded. */
        public Object getModFileById(String modId) {
            return modIds.contains(modId) ? modId : null;
        }
    }
}
