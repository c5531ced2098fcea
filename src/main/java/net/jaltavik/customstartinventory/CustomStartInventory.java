/*
 * Hands each newly seen player a shared starter inventory read from one NBT file, which operators
 * capture from a player's current slots by command. Login queues a player whose persisted data
 * lacks the received flag in a UUID-keyed map. Each server tick advances that player's counter
 * and, at a fixed tick or on timeout, clears what they hold when the file exists, loads the file
 * and sets the flag. Accessory slots of the Accessories, Curios and Trinkets systems go through
 * reflection, gated by detection flags set in the constructor and by the configured mode.
 */
package net.jaltavik.customstartinventory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.jaltavik.customstartinventory.compat.AccessoriesApi;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The loader creates one instance and passes it the mod bus and container. The constructor is the
 * only place that registers the config, the config screen and the game-bus listeners, so every
 * handler below relies on it having run.
 */
@Mod("customstartinventory")
public class CustomStartInventory {
    
    /**
     * Order matters here. CONFIG_SPEC is already built by the static block below, because class
     * initialisation finishes before any constructor body runs. Detection runs before the
     * listeners are registered, so the static flags are set before any tick, login or command
     * reads them. The screen factory is a supplier of a lambda, so a screen object is only created
     * when the menu invokes it.
     */
    public CustomStartInventory(IEventBus modEventBus, ModContainer modContainer) {
        // Register configuration specification
        modContainer.registerConfig(ModConfig.Type.COMMON, CONFIG_SPEC);

        // Register configuration screen for mod menu
        ModLoadingContext.get().registerExtensionPoint(IConfigScreenFactory.class,
                () -> (minecraft, parentScreen) -> new CSIConfigScreen(parentScreen));

        // Check for accessories mods
        checkAccessoriesMods();

        // Register the mod's event listeners on the game's event bus
        NeoForge.EVENT_BUS.register(this);
    }
    
    /**
     * Each flag ORs a lookup in the loader's mod list with, for three of them, a probe that tries
     * to load a marker class, so either source alone is enough. The flags are static and are
     * written only here. The wants* helpers, the per-system count, clear, save and load methods,
     * and the help command all read them.
     */
    private void checkAccessoriesMods() {
        // Check for fabric-accessories natively via its API
        hasAccessories = isModLoaded("accessories") || AccessoriesApi.isClassPresent();
        // The CC layer flag is checked by mod id only. In the code shown it is read only by the
        // help command's list of detected systems.
        hasCCLayer = isModLoaded("accessories_cclayer") || isModLoaded("cclayer");
        hasCurios = isModLoaded("curios") || isClassPresent("top.theillusivec4.curios.api.CuriosApi");
        hasTrinkets = isModLoaded("trinkets") || isClassPresent("dev.emi.trinkets.api.TrinketsApi");
        
        System.out.println("[CSI] Accessories API detected: " + hasAccessories);
        System.out.println("[CSI] Accessories CC Layer detected: " + hasCCLayer);
        System.out.println("[CSI] Curios API detected: " + hasCurios);
        System.out.println("[CSI] Trinkets API detected: " + hasTrinkets);
    }
    
    // Helper method to check if a class exists
    private static boolean isClassPresent(String className) {
        // Class.forName also initialises the class it loads. Catching Throwable rather than only
        // ClassNotFoundException also turns a LinkageError into false instead of aborting mod
        // construction. An example is NoClassDefFoundError, raised when the class exists but
        // something it references is absent.
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) { // Use Throwable to catch ClassNotFoundException or other errors
            return false;
        }
    }
    
    private static boolean isModLoaded(String modId) {
        // Check using FML mod list
        try {
            // getModFileById yields null for an id that is not in the list, so only a listed id
            // gives true. If the lookup itself throws, the fallback below decides instead.
            return FMLLoader.getLoadingModList().getModFileById(modId) != null;
        } catch (Exception e) {
            // Fallback to class and file system check
            return checkModViaReflection(modId);
        }
    }
    
    /**
     * Fallback detection in two steps. For "curios" and "trinkets", a successful class load
     * answers true at once. A ClassNotFoundException, or any other id, moves on to scanning the
     * mods directory relative to the working directory. That scan is a substring test on
     * lowercased file names: id "curios" matches "MyCuriosAddon.jar" because "mycuriosaddon.jar"
     * contains it. The id itself is not lowercased, so an id with capitals never matches. A
     * missing directory or an IOException gives false.
     */
    private static boolean checkModViaReflection(String modId) {
        try {
            // Try to detect via class loading
            if (modId.equals("curios")) {
                Class.forName("top.theillusivec4.curios.api.CuriosApi");
                return true;
            }
            if (modId.equals("trinkets")) {
                Class.forName("dev.emi.trinkets.api.TrinketsApi");
                return true;
            }
        } catch (ClassNotFoundException e) {
            // Class not found
        }
        
        // Check mods directory
        Path modsPath = Paths.get("mods");
        if (Files.exists(modsPath)) {
            // try-with-resources closes the directory stream that Files.list opens, including when
            // anyMatch returns early on the first match.
            try (Stream<Path> files = Files.list(modsPath)) {
                return files
                    .anyMatch(path -> {
                        String fileName = path.getFileName().toString().toLowerCase();
                        return fileName.contains(modId);
                    });
            } catch (IOException e) {
                // Ignore
            }
        }
        
        return false;
    }
    
    // Static fields
    private static final String INVENTORY_FILE = "config/csi_inventory.dat";

    /**
     * These config handles are assigned in the static block. Every reader calls get() at the point
     * of use rather than keeping a copy, so each check sees the value the config holds at that
     * moment.
     */
    public static ModConfigSpec.BooleanValue MOD_ENABLED;
    public static ModConfigSpec.BooleanValue INTELLIGENT_SCANNING;
    public static ModConfigSpec.BooleanValue ENABLE_SOUNDS;
    public static ModConfigSpec.BooleanValue SHOW_WELCOME_MESSAGE;
    public static ModConfigSpec.BooleanValue HIDE_CHAT_MESSAGES;
    public static ModConfigSpec.BooleanValue SAVE_ACCESSORIES;
    public static ModConfigSpec.BooleanValue SKIP_EXISTING_PLAYERS;
    public static ModConfigSpec.ConfigValue<String> ACCESSORIES_MODE;
    public static ModConfigSpec CONFIG_SPEC;

    static {
        // Every value is defined between push("general") and pop(), so all keys live in one
        // "general" section. A new key joins that section only if it is defined before the pop()
        // call.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("General settings").push("general");

        MOD_ENABLED = builder
            .comment("Enable or disable the mod functionality")
            .translation("csi.config.mod_enabled")
            .define("mod_enabled", true);

        INTELLIGENT_SCANNING = builder
            .comment("Intelligent scanning: immediately clears inventory and gives starter items")
            .translation("csi.config.intelligent_scanning")
            .define("intelligent_scanning", true);

        ENABLE_SOUNDS = builder
            .comment("Play sounds when inventory is saved/loaded")
            .translation("csi.config.enable_sounds")
            .define("enable_sounds", true);

        SHOW_WELCOME_MESSAGE = builder
            .comment("Show welcome message when player receives starting inventory")
            .translation("csi.config.show_welcome_message")
            .define("show_welcome_message", true);

        HIDE_CHAT_MESSAGES = builder
            .comment("Hide all chat messages from the mod (command feedback will still work)")
            .translation("csi.config.hide_chat_messages")
            .define("hide_chat_messages", false);

        SKIP_EXISTING_PLAYERS = builder
            .comment("Skip players that already played in this world (checked via play time statistics), so installing the mod in an old world does not wipe their inventory")
            .translation("csi.config.skip_existing_players")
            .define("skip_existing_players", true);

        SAVE_ACCESSORIES = builder
            .comment("Save and load accessories from Curios, Trinkets and other mods")
            .translation("csi.config.save_accessories")
            .define("save_accessories", true);

        // A free-form string, not an enum. Readers uppercase it, so "auto" behaves like "AUTO".
        // Any value other than the five listed makes all three wants* helpers answer false, so
        // counting, clearing and saving skip every accessory system. Loading ignores this mode and
        // routes saved entries by detection flags alone.
        ACCESSORIES_MODE = builder
            .comment("Which accessories API to use: AUTO, ACCESSORIES, CURIOS, TRINKETS, BOTH")
            .translation("csi.config.accessories_mode")
            .define("accessories_mode", "AUTO");
        
        builder.pop();
        CONFIG_SPEC = builder.build();
    }
    
    // Per-player scanning state
    private static class PlayerData {
        boolean hasReceivedInventory = false;
        /**
         * Incremented once per tick before any processing, starting from zero, so the first tick a
         * player is processed sees 1. The scan thresholds and the timeout are compared against
         * this value.
         */
        int waitTicks = 0;
        boolean isProcessing = false;
        /**
         * Set once giveInventory has run for this player. The tick loop removes the entry as soon
         * as it sees the flag.
         */
        boolean gaveInventory = false;
        /**
         * Three-phase state: 0 waits for the first scan, 1 for the second, and 2 for the third
         * scan and the give. Each tick advances at most one phase.
         */
        int scanPhase = 0;
        /**
         * Set only by a phase-1 scan that finds items. The phase-3 clear requires it, so in
         * three-phase mode items that first appear after phase 1 are not cleared.
         */
        boolean needsClearing = false;
        /**
         * The entity captured at login. Each tick compares it by identity with the entity the
         * server now reports, and a different entity ends tracking.
         */
        ServerPlayer player; // Hold reference to invalidate if needed
    }
    
    // Players waiting for their starter inventory
    private static final Map<UUID, PlayerData> playerDataMap = new HashMap<>();
    
    // Scan timings in ticks
    private static final int SCAN_PHASE_1_TICKS = 2; // 0.1 seconds - first scan
    /**
     * Thresholds compared with waitTicks. At the normal 20 ticks per second, 2, 6 and 10 ticks are
     * 0.1, 0.3 and 0.5 seconds. Both modes perform the give on tick 10.
     */
    private static final int SCAN_PHASE_2_TICKS = 6; // 0.3 seconds - second scan
    private static final int SCAN_PHASE_3_TICKS = 10; // 0.5 seconds - third scan and give
    /**
     * With the thresholds above, both modes give on tick 10 (three-phase runs phase 0 at tick 2,
     * phase 1 at tick 6 and the give at tick 10). This 40-tick limit therefore only acts if that
     * path has not given by then.
     */
    private static final int MAX_WAIT_TICKS = 40; // Maximum wait time: 2 seconds

    // Accessories mods detection
    public static boolean hasCurios = false;
    /**
     * Detection results, false until the constructor's check runs. They are public, so code
     * outside this class can read them.
     */
    public static boolean hasTrinkets = false;
    public static boolean hasAccessories = false;
    public static boolean hasCCLayer = false;
    
    // Event listener for server ticks
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Don't process if mod is disabled
        if (!MOD_ENABLED.get()) {
            // While the mod is disabled, nothing below runs. Tracked players stay queued with
            // waitTicks frozen and resume counting once it is enabled again, unless logout removes
            // them first.
            return;
        }
        
        // Process each player's data
        Iterator<Map.Entry<UUID, PlayerData>> iterator = playerDataMap.entrySet().iterator();
        // An explicit iterator lets entries be dropped mid-loop through iterator.remove().
        // Removing through the map inside this loop would throw ConcurrentModificationException.
        // Each tracked player gets at most one step per tick.
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlayerData> entry = iterator.next();
            UUID playerId = entry.getKey();
            PlayerData data = entry.getValue();
            
            // Check if player is still valid
            ServerPlayer player = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(playerId);
            // getPlayer returns null once the player is no longer online. An entry that was
            // already given is dropped without further work.
            if (player == null || data.gaveInventory) {
                // Player logged out or already received - clean up
                iterator.remove();
                continue;
            }
            
            // Verify we still have a valid player reference
            if (player != data.player || !player.isAlive()) {
                // Player reference changed or player died - clean up
                markInventoryReceived(player);
                // Here the entity online is not the one stored at login, or it is dead. The flag
                // set just above ends first-join handling without any give, so dying inside the
                // scan window means the player never gets the starter inventory.
                iterator.remove();
                continue;
            }
            
            // Counting before processing means thresholds are met on exactly the tick numbers in
            // the constants. For example, waitTicks becomes 10 on the tenth processed tick, and
            // the give runs then.
            data.waitTicks++;
            
            // Process based on mode
            if (INTELLIGENT_SCANNING.get()) {
                // The mode is read every tick, so toggling it mid-scan switches paths. Intelligent
                // mode ignores scanPhase and needsClearing.
                processIntelligentScanning(player, data);
            } else {
                // Classic three-phase scanning
                processThreePhaseScanning(player, data);
            }
            
            // Clean up after giving inventory
            if (data.gaveInventory) {
                // The entry leaves the map on the same tick it is given, so this loop gives each
                // player at most once per tracking.
                iterator.remove();
            } else if (data.waitTicks >= MAX_WAIT_TICKS) {
                // Force give after max wait time
                System.out.println("[CSI] Max wait time reached for " + player.getName().getString());
                // Backstop. forceGiveInventory ignores scanPhase and needsClearing, and then the
                // entry is removed.
                forceGiveInventory(player, data);
                iterator.remove();
            }
        }
    }
    
    /**
     * One decision at tick 10. It counts once, clears only if something is held and a starter file
     * exists, then always calls giveInventory and sets gaveInventory. Without a file the player
     * keeps their items, and giveInventory reports that no starter is set but still marks them
     * received. Example: three stacks plus a helmet count as 4, the clearing message shows 4,
     * every slot is emptied and the file is loaded.
     */
    private void processIntelligentScanning(ServerPlayer player, PlayerData data) {
        // Wait a bit to ensure inventory is loaded
        if (data.waitTicks >= SCAN_PHASE_3_TICKS) { // 0.5 seconds to catch all items
            int itemCount = countAllItems(player);
            
            if (itemCount > 0 && hasStarterInventory()) {
                // Has items and starter inventory - clear all
                sendMessage(player, csiMsg(ChatFormatting.YELLOW, "csi.msg.clearing", itemCount));
                clearAllInventoryNow(player);
                sendMessage(player, csiMsg(ChatFormatting.GREEN, "csi.msg.cleared"));
            }
            
            // Give starter inventory (whether it was empty or not)
            giveInventory(player);
            data.gaveInventory = true;
        }
    }
    
    /**
     * Spreads three scans over ticks 2, 6 and 10, messaging the player after each. Only the first
     * scan sets needsClearing; the second only reports. The third clears when needsClearing is
     * set, items remain and a file exists, then gives. Example: items at tick 2 set needsClearing.
     * If they are gone by tick 10, the count is 0, nothing is cleared and the clean message shows.
     * Items that appear only after tick 2 are neither cleared nor reported, and the load writes
     * saved slots over whichever of those slots the file fills.
     */
    private void processThreePhaseScanning(ServerPlayer player, PlayerData data) {
        switch (data.scanPhase) {
            case 0: // First scan
                if (data.waitTicks >= SCAN_PHASE_1_TICKS) {
                    int itemCount = countAllItems(player);
                    if (itemCount > 0) {
                        sendMessage(player, csiMsg(ChatFormatting.YELLOW, "csi.msg.scan_detected", 1, itemCount));
                        data.needsClearing = true;
                    } else {
                        sendMessage(player, csiMsg(ChatFormatting.GREEN, "csi.msg.scan_empty", 1));
                    }
                    data.scanPhase = 1;
                }
                break;
                
            case 1: // Second scan
                if (data.waitTicks >= SCAN_PHASE_2_TICKS) {
                    int itemCount = countAllItems(player);
                    if (itemCount > 0) {
                        sendMessage(player, csiMsg(ChatFormatting.YELLOW, "csi.msg.scan_still", 2, itemCount));
                    } else if (data.needsClearing) {
                        sendMessage(player, csiMsg(ChatFormatting.GREEN, "csi.msg.scan_gone", 2));
                    }
                    data.scanPhase = 2;
                }
                break;
                
            case 2: // Third scan and action
                if (data.waitTicks >= SCAN_PHASE_3_TICKS) {
                    int itemCount = countAllItems(player);
                    if (data.needsClearing && itemCount > 0 && hasStarterInventory()) {
                        sendMessage(player, csiMsg(ChatFormatting.YELLOW, "csi.msg.clearing", itemCount));
                        clearAllInventoryNow(player);
                        sendMessage(player, csiMsg(ChatFormatting.GREEN, "csi.msg.cleared"));
                    } else if (itemCount == 0) {
                        sendMessage(player, csiMsg(ChatFormatting.GREEN, "csi.msg.scan_clean", 3));
                    }
                    giveInventory(player);
                    data.gaveInventory = true;
                }
                break;
        }
    }
    
    /**
     * The timeout path does not check needsClearing. Anything still held is cleared whenever a
     * starter file exists, then the normal give runs and sets gaveInventory for the tick loop.
     */
    private void forceGiveInventory(ServerPlayer player, PlayerData data) {
        sendMessage(player, csiMsg(ChatFormatting.YELLOW, "csi.msg.timeout"));
        if (countAllItems(player) > 0 && hasStarterInventory()) {
            clearAllInventoryNow(player);
            sendMessage(player, csiMsg(ChatFormatting.GREEN, "csi.msg.forced_clear"));
        }
        giveInventory(player);
        data.gaveInventory = true;
    }
    
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!MOD_ENABLED.get()) {
            return;
        }
        
        // Only server-side player entities are handled. The flags live in a "PlayerPersisted"
        // sub-compound of the entity's persistent data. getCompound hands back a new, detached
        // compound when that key is absent, which is why every write puts the compound back under
        // the key. A missing boolean reads as false, so a player never seen before counts as not
        // received.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Check if already received inventory
            CompoundTag data = player.getPersistentData();
            CompoundTag persistentData = data.getCompound("PlayerPersisted");
            boolean hasReceivedInventory = persistentData.getBoolean("csi_inventory_received");

            // Existing-player detection: if the player never received our starter
            // inventory but already has play statistics in this world (e.g. the
            // mod was installed later), skip them entirely. The flag is set so
            // we never re-evaluate this player. A player who was already tracked as new and left
            // before the give has play time too, so the pending flag keeps them out of this check.
            if (!hasReceivedInventory && !persistentData.getBoolean("csi_inventory_pending")
                    && SKIP_EXISTING_PLAYERS.get() && hasAlreadyPlayed(player)) {
                markInventoryReceived(player);
                System.out.println("[CSI] Player " + player.getName().getString()
                        + " has already played in this world (stats), skipping starter inventory");
                return;
            }

            // A new player is tracked from here with the counter at zero. The live entity is
            // recorded for the tick loop's identity check.
            if (!hasReceivedInventory) {
                // New player: mark for inventory
                PlayerData playerData = new PlayerData();
                playerData.player = player; // Hold the reference
                playerDataMap.put(player.getUUID(), playerData);
                // Put back under the key so the flag is saved with the player. After a logout
                // before the give, the next login queues this player again.
                persistentData.putBoolean("csi_inventory_pending", true);
                data.put("PlayerPersisted", persistentData);

                // This count only feeds the log line; the scans count again later.
                int itemCount = countAllItems(player);
                String mode = INTELLIGENT_SCANNING.get() ? "Intelligent" : "Three-Phase";
                System.out.println("[CSI] Player " + player.getName().getString() + " logged in with " + itemCount + " items, mode: " + mode);
                sendMessage(player, csiMsg(ChatFormatting.GREEN, "csi.msg.setting_up"));
            }
        }
    }

    // Returns true if any of the vanilla play-time statistics (play_time,
    // play_one_minute, total_world_time) of the player is above zero, i.e.
    // they already have history in this world.
    private static boolean hasAlreadyPlayed(ServerPlayer player) {
        try {
            // Tries three stat names in order and stops at the first one that is registered and
            // has a value above zero. containsKey guards each lookup, so a name absent from the
            // custom-stat registry is skipped before its stat is fetched. A brand-new player has 0
            // in each, so the result is false. Any exception is logged and also gives false, which
            // treats the player as new.
            for (String name : new String[] { "play_time", "play_one_minute", "total_world_time" }) {
                ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
                if (BuiltInRegistries.CUSTOM_STAT.containsKey(id)
                        && player.getStats().getValue(Stats.CUSTOM.get(BuiltInRegistries.CUSTOM_STAT.get(id))) > 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            System.out.println("[CSI] Failed to read player statistics: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Only the in-memory entry is removed. The persisted pending flag stays, so the next login
     * starts a fresh scan with waitTicks back at zero.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clean up player data
        playerDataMap.remove(event.getEntity().getUUID());
    }
    
    // Check for starter inventory file
    private boolean hasStarterInventory() {
        // Checks existence only. Every path that clears a player's inventory checks this first, so
        // nobody is emptied while no starter file is present.
        return Files.exists(Paths.get(INVENTORY_FILE));
    }
    
    // Count all items including accessories
    private int countAllItems(ServerPlayer player) {
        // Counts occupied slots, not items, so a stack of 64 counts as 1. Example: two hotbar
        // stacks, a helmet and an offhand shield give 4. Occupied accessory slots reported by the
        // selected systems are added when accessory handling is on.
        int count = countItems(player);
        if (SAVE_ACCESSORIES.get()) {
            count += countAccessories(player);
        }
        return count;
    }
    
    // Item counting
    private int countItems(ServerPlayer player) {
        // Covers the 36 main and hotbar slots (Inventory.INVENTORY_SIZE), the four armor slots and
        // the single offhand slot, so vanilla slots add at most 41.
        Inventory inv = player.getInventory();
        int count = 0;
        
        // Count main inventory
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            if (!inv.getItem(i).isEmpty()) {
                count++;
            }
        }
        
        // Count armor
        for (int i = 0; i < 4; i++) {
            if (!inv.armor.get(i).isEmpty()) {
                count++;
            }
        }
        
        // Check offhand
        if (!inv.offhand.get(0).isEmpty()) {
            count++;
        }
        
        return count;
    }

    // Returns true if the given mode string should include fabric-accessories
    private static boolean wantsAccessories(String mode) {
        // Accessories is used in AUTO, ACCESSORIES and BOTH whenever it was detected. The mode
        // must already be uppercase, and each caller uppercases the config value before calling.
        return hasAccessories && (mode.equals("AUTO") || mode.equals("ACCESSORIES") || mode.equals("BOTH"));
    }

    // Returns true if the given mode string should include Curios
    private static boolean wantsCurios(String mode) {
        // Curios is used in CURIOS mode, and in AUTO or BOTH only when Accessories was not
        // detected. AUTO and BOTH therefore never drive Accessories and Curios together.
        if (!hasCurios)
            return false;
        return switch (mode) {
            case "CURIOS" -> true;
            case "AUTO", "BOTH" -> !hasAccessories;
            default -> false;
        };
    }

    // Returns true if the given mode string should include Trinkets
    private static boolean wantsTrinkets(String mode) {
        // In AUTO, Trinkets is the last choice, used only when neither Accessories nor Curios was
        // found, so AUTO picks at most one system. BOTH adds Trinkets whenever it is present. For
        // example, with Accessories and Trinkets installed, BOTH uses those two while AUTO uses
        // Accessories alone.
        if (!hasTrinkets)
            return false;
        return switch (mode) {
            case "AUTO" -> !hasAccessories && !hasCurios;
            case "TRINKETS", "BOTH" -> true;
            default -> false;
        };
    }

    // Count accessories from all mods
    private int countAccessories(ServerPlayer player) {
        // Sums what each selected system reports. clearAccessories and saveAccessories apply the
        // same three wants* checks, so for a given mode counting, clearing and saving touch the
        // same set of systems.
        if (!SAVE_ACCESSORIES.get())
            return 0;
        int count = 0;
        String mode = ACCESSORIES_MODE.get().toUpperCase();

        if (wantsAccessories(mode)) {
            count += AccessoriesApi.count(player);
        }

        if (wantsCurios(mode)) {
            count += countCuriosAccessories(player);
        }

        if (wantsTrinkets(mode)) {
            count += countTrinketsAccessories(player);
        }

        return count;
    }
    
    /**
     * Walks the Curios API by reflection. Static CuriosApi.getCuriosInventory(LivingEntity)
     * returns a value with isPresent and get. Its get() yields the inventory, and that inventory's
     * getCurios() maps slot-type ids to stack handlers. Here each handler's slot count comes from
     * getSlots only, and each slot is read through getCuriosStack. A handler without getSlots is
     * skipped; any other failure ends the walk and returns the number counted so far.
     */
    private int countCuriosAccessories(ServerPlayer player) {
        if (!hasCurios) {
            System.out.println("[CSI] Curios not detected for counting");
            return 0;
        }
        
        int total = 0;
        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventoryMethod = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object optionalInventory = getCuriosInventoryMethod.invoke(null, player);
            
            if (optionalInventory == null)
                return 0;
            
            Method isPresentMethod = optionalInventory.getClass().getMethod("isPresent");
            boolean isPresent = (boolean) isPresentMethod.invoke(optionalInventory);
            
            if (!isPresent)
                return 0;
            
            Method getMethod = optionalInventory.getClass().getMethod("get");
            Object curiosInventory = getMethod.invoke(optionalInventory);
            Method getCuriosMethod = curiosInventory.getClass().getMethod("getCurios");
            Map<String, ?> curiosMap = (Map<String, ?>) getCuriosMethod.invoke(curiosInventory);
            
            System.out.println("[CSI] Counting accessories in " + curiosMap.size() + " slot types");
            
            for (Map.Entry<String, ?> entry : curiosMap.entrySet()) {
                String slotType = entry.getKey();
                Object stackHandler = entry.getValue();
                
                if (stackHandler != null) {
                    try {
                        Method getSlotsMethod = stackHandler.getClass().getMethod("getSlots");
                        // getSlots returns a primitive int, which invoke boxes, hence the Integer
                        // cast.
                        int slots = (Integer) getSlotsMethod.invoke(stackHandler);
                        
                        System.out.println("[CSI] Slot type " + slotType + " has " + slots + " slots");
                        
                        for (int i = 0; i < slots; i++) {
                            ItemStack stack = getCuriosStack(stackHandler, i);
                            if (!stack.isEmpty()) {
                                // Counts slots, not items, matching countItems.
                                total++;
                                System.out.println("[CSI] Found item in " + slotType + "[" + i + "]: " + stack.getItem().getDescriptionId());
                            }
                        }
                    } catch (NoSuchMethodException e) {
                        System.out.println("[CSI] Cannot get slots for " + slotType);
                    }
                }
            }
            
            System.out.println("[CSI] Total Curios accessories counted: " + total);
            
        } catch (Exception e) {
            System.out.println("[CSI] Error counting Curios accessories: " + e.getMessage());
        }
        
        return total;
    }
    
    /**
     * Follows the same reflective path through the Trinkets API, but the result is just the size
     * of the list that getAllEquipped returns. Any failure, including a missing method, yields 0.
     */
    private int countTrinketsAccessories(ServerPlayer player) {
        if (!hasTrinkets)
            return 0;
        
        try {
            Class<?> trinketsApiClass = Class.forName("dev.emi.trinkets.api.TrinketsApi");
            Method getTrinketComponentMethod = trinketsApiClass.getMethod("getTrinketComponent", LivingEntity.class);
            Object optionalComponent = getTrinketComponentMethod.invoke(null, player);
            
            if (optionalComponent == null)
                return 0;
            
            Method isPresentMethod = optionalComponent.getClass().getMethod("isPresent");
            boolean isPresent = (boolean) isPresentMethod.invoke(optionalComponent);
            
            if (!isPresent)
                return 0;
            
            Method getMethod = optionalComponent.getClass().getMethod("get");
            Object trinketComponent = getMethod.invoke(optionalComponent);
            Method getAllEquippedMethod = trinketComponent.getClass().getMethod("getAllEquipped");
            List<?> equipped = (List<?>) getAllEquippedMethod.invoke(trinketComponent);
            
            return equipped.size();
            
        } catch (Exception e) {
            System.out.println("[CSI] Error counting Trinkets accessories: " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * Clears vanilla slots first, then the accessory slots of the selected systems when accessory
     * handling is on. These are the same groups of slots that countAllItems counts.
     */
    private void clearAllInventoryNow(ServerPlayer player) {
        clearInventoryNow(player);
        if (SAVE_ACCESSORIES.get()) {
            clearAccessories(player);
        }
    }
    
    // Clearing method
    private void clearInventoryNow(ServerPlayer player) {
        Inventory inv = player.getInventory();
        
        // Clear main inventory
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            inv.setItem(i, ItemStack.EMPTY);
        }
        
        // Clear armor
        for (int i = 0; i < 4; i++) {
            inv.armor.set(i, ItemStack.EMPTY);
        }
        
        // Clear offhand
        inv.offhand.set(0, ItemStack.EMPTY);
        
        // broadcastChanges sends the changed slots of the player's open container menu to their
        // client, so the emptied slots show at once.
        player.containerMenu.broadcastChanges();
    }
    
    /**
     * Re-checks the config, then applies the same uppercased mode and wants* selection as counting
     * and saving.
     */
    private void clearAccessories(ServerPlayer player) {
        if (!SAVE_ACCESSORIES.get())
            return;

        String mode = ACCESSORIES_MODE.get().toUpperCase();

        if (wantsAccessories(mode)) {
            AccessoriesApi.clear(player);
        }

        if (wantsCurios(mode)) {
            clearCuriosAccessories(player);
        }

        if (wantsTrinkets(mode)) {
            clearTrinketsAccessories(player);
        }
    }
    
    /**
     * Same reflective path as countCuriosAccessories, but the slot count may come from getSlots,
     * getSize or size, whichever is found first. A slot type whose count cannot be read, or is 0
     * or less, is skipped. Only occupied slots are written, with ItemStack.EMPTY through
     * setCuriosStack. A failure inside one slot type is logged and the other types are still
     * processed.
     */
    private void clearCuriosAccessories(ServerPlayer player) {
        if (!hasCurios)
            return;
        
        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventoryMethod = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object optionalInventory = getCuriosInventoryMethod.invoke(null, player);
            
            if (optionalInventory == null)
                return;
            
            Method isPresentMethod = optionalInventory.getClass().getMethod("isPresent");
            boolean isPresent = (boolean) isPresentMethod.invoke(optionalInventory);
            
            if (!isPresent)
                return;
            
            Method getMethod = optionalInventory.getClass().getMethod("get");
            Object curiosInventory = getMethod.invoke(optionalInventory);
            Method getCuriosMethod = curiosInventory.getClass().getMethod("getCurios");
            Map<String, ?> curiosMap = (Map<String, ?>) getCuriosMethod.invoke(curiosInventory);
            
            int clearedCount = 0;
            
            for (Map.Entry<String, ?> entry : curiosMap.entrySet()) {
                String slotType = entry.getKey();
                Object stackHandler = entry.getValue();
                
                if (stackHandler != null) {
                    try {
                        Integer slots = null;
                        String[] methods = { "getSlots", "getSize", "size" };
                        
                        // The first of the three names present wins, and break stops further
                        // lookups. A missing name just moves on to the next.
                        for (String methodName : methods) {
                            try {
                                Method getSlotsMethod = stackHandler.getClass().getMethod(methodName);
                                slots = (Integer) getSlotsMethod.invoke(stackHandler);
                                break;
                            } catch (NoSuchMethodException e) {
                            }
                        }
                        
                        if (slots == null || slots <= 0) {
                            System.out.println("[CSI] Could not determine slots for " + slotType);
                            continue;
                        }
                        
                        for (int i = 0; i < slots; i++) {
                            ItemStack currentStack = getCuriosStack(stackHandler, i);
                            if (!currentStack.isEmpty()) {
                                if (setCuriosStack(stackHandler, i, ItemStack.EMPTY)) {
                                    clearedCount++;
                                } else {
                                    System.out.println("[CSI] Failed to clear slot " + i + " for " + slotType);
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("[CSI] Error clearing slots for " + slotType + ": " + e.getMessage());
                    }
                }
            }
            
            System.out.println("[CSI] Cleared " + clearedCount + " Curios accessories");
            
        } catch (Exception e) {
            System.out.println("[CSI] Error clearing Curios accessories: " + e.getMessage());
        }
    }
    
    /**
     * A Trinkets inventory is a two-level map from group name to slot name to slot object. Each
     * slot object must have getStack(int) and setStack(int, ItemStack). Both are looked up before
     * anything is written, so a slot lacking either is logged and skipped. The slot's size comes
     * from size(), defaulting to 1 when that method is missing, and occupied indexes are set to
     * ItemStack.EMPTY.
     */
    private void clearTrinketsAccessories(ServerPlayer player) {
        if (!hasTrinkets)
            return;

        try {
            Class<?> trinketsApiClass = Class.forName("dev.emi.trinkets.api.TrinketsApi");
            Method getTrinketComponentMethod = trinketsApiClass.getMethod("getTrinketComponent", LivingEntity.class);
            Object optionalComponent = getTrinketComponentMethod.invoke(null, player);

            if (optionalComponent != null) {
                Method isPresentMethod = optionalComponent.getClass().getMethod("isPresent");
                boolean isPresent = (boolean) isPresentMethod.invoke(optionalComponent);

                if (isPresent) {
                    Method getMethod = optionalComponent.getClass().getMethod("get");
                    Object trinketComponent = getMethod.invoke(optionalComponent);
                    Method getInventoryMethod = trinketComponent.getClass().getMethod("getInventory");
                    Map<String, Map<String, ?>> inventory = (Map<String, Map<String, ?>>) getInventoryMethod
                            .invoke(trinketComponent);

                    for (Map.Entry<String, Map<String, ?>> groupEntry : inventory.entrySet()) {
                        Map<String, ?> slots = groupEntry.getValue();

                        for (Map.Entry<String, ?> slotEntry : slots.entrySet()) {
                            Object slot = slotEntry.getValue();

                            try {
                                Method getStackMethod = slot.getClass().getMethod("getStack", int.class);
                                Method setStackMethod = slot.getClass().getMethod("setStack", int.class, ItemStack.class);

                                int size = 1;
                                try {
                                    Method getSizeMethod = slot.getClass().getMethod("size");
                                    size = (Integer) getSizeMethod.invoke(slot);
                                } catch (NoSuchMethodException e) {
                                    // Default to 1 slot
                                }

                                for (int i = 0; i < size; i++) {
                                    ItemStack current = (ItemStack) getStackMethod.invoke(slot, i);
                                    if (!current.isEmpty()) {
                                        setStackMethod.invoke(slot, i, ItemStack.EMPTY);
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("[CSI] Error clearing Trinkets slot: " + e.getMessage());
                            }
                        }
                    }

                    System.out.println("[CSI] Cleared Trinkets accessories");
                }
            }
        } catch (Exception e) {
            System.out.println("[CSI] Error clearing Trinkets accessories: " + e.getMessage());
        }
    }
    
    /**
     * The "giving" message goes out before loading, and both outcomes mark the player as received.
     * With no file, or a file that fails to load, the player is still flagged and gets no starter
     * inventory on later logins, even after one is set.
     */
    private void giveInventory(ServerPlayer player) {
        sendMessage(player, csiMsg(ChatFormatting.GREEN, "csi.msg.giving"));

        System.out.println("[CSI] Loading inventory for " + player.getName().getString());

        // Load inventory
        boolean loaded = loadInventory(player);

        if (loaded) {
            // Play custom sound if enabled
            if (ENABLE_SOUNDS.get()) {
                // A null first argument excludes no player from hearing the sound, so the player
                // it plays for hears it too.
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.0f);
            }

            if (SHOW_WELCOME_MESSAGE.get()) {
                sendMessage(player, csiMsg(ChatFormatting.GREEN, "csi.msg.received"));
            }
            markInventoryReceived(player);
            System.out.println("[CSI] Inventory given to " + player.getName().getString());
        } else {
            sendMessage(player, csiMsg(ChatFormatting.YELLOW, "csi.msg.no_starter"));
            markInventoryReceived(player);
            System.out.println("[CSI] No inventory to give to " + player.getName().getString());
        }
    }
    
    // "[CSI] <body>" with a coloured prefix and white body, built from a
    // lang key so the result is translated client-side.
    private static Component csiMsg(ChatFormatting prefixColor, String key, Object... args) {
        return Component.literal("[CSI] ").withStyle(prefixColor)
                .append(Component.translatable(key, args)
                        .withStyle(ChatFormatting.WHITE));
    }

    // Message respecting config
    private void sendMessage(ServerPlayer player, Component message) {
        // A null player is ignored. The hide option mutes only what goes through this helper;
        // command replies are sent through the command source instead.
        if (player != null && !HIDE_CHAT_MESSAGES.get()) {
            player.sendSystemMessage(message);
        }
    }
    
    /**
     * Sets only the received flag, reading the sub-compound and putting it back so a newly created
     * one is attached. In the code shown this flag is only ever set to true here; the clone
     * handler copies it.
     */
    private void markInventoryReceived(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persistentData = data.getCompound("PlayerPersisted");
        persistentData.putBoolean("csi_inventory_received", true);
        data.put("PlayerPersisted", persistentData);
    }
    
    /**
     * Runs even while the mod is disabled. A respawning player leaves tracking and is flagged as
     * received, so a player who dies before the give never receives the starter inventory.
     */
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Remove from tracking if respawning
            playerDataMap.remove(player.getUUID());
            // Mark as received to prevent re-processing
            markInventoryReceived(player);
        }
    }
    
    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        // With the mod disabled, this handler copies nothing to the new entity. When enabled it
        // copies only the received flag, not the pending flag.
        if (!MOD_ENABLED.get()) {
            return;
        }
        
        // Keep the inventory flag when the player entity is cloned
        if (event.getOriginal() instanceof ServerPlayer original && 
            event.getEntity() instanceof ServerPlayer newPlayer) {
            CompoundTag originalData = original.getPersistentData();
            CompoundTag originalPersistent = originalData.getCompound("PlayerPersisted");
            
            CompoundTag newPlayerData = newPlayer.getPersistentData();
            CompoundTag newPersistent = newPlayerData.getCompound("PlayerPersisted");
            
            newPersistent.putBoolean("csi_inventory_received", 
                originalPersistent.getBoolean("csi_inventory_received"));
            
            newPlayerData.put("PlayerPersisted", newPersistent);
        }
    }
    
    // Save inventory
    private boolean saveInventory(ServerPlayer player) {
        // Replaces the shared file with the target's current slots. The layout is a root compound
        // with an "Inventory" list of {Slot, Item} entries, plus an "Accessories" list when
        // accessory handling is on and something was found. Main slots keep numbers 0 to 35, armor
        // index i becomes 100 + i (index 3 is stored as 103), and offhand is 106. loadInventory
        // decodes the same numbers.
        try {
            Path path = Paths.get(INVENTORY_FILE);
            // Creates the parent "config" directory if it is missing; createDirectories does
            // nothing when it already exists.
            Files.createDirectories(path.getParent());
            
            CompoundTag data = new CompoundTag();
            Inventory inventory = player.getInventory();
            ListTag inventoryList = new ListTag();

            // Save inventory slots
            int savedMainItems = 0;
            int savedArmorItems = 0;
            int savedOffhandItems = 0;

            // Main inventory (0-35)
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty()) {
                    savedMainItems++;
                    CompoundTag itemTag = new CompoundTag();
                    itemTag.putInt("Slot", i);
                    // stack.save needs the registry access to encode the item's data. A result
                    // that is not a compound is left out of the file.
                    Tag stackTag = stack.save(player.registryAccess());
                    if (stackTag instanceof CompoundTag) {
                        itemTag.put("Item", stackTag);
                        inventoryList.add(itemTag);
                    }
                }
            }

            // Save armor (100-103)
            for (int i = 0; i < 4; i++) {
                ItemStack stack = inventory.armor.get(i);
                if (!stack.isEmpty()) {
                    savedArmorItems++;
                    CompoundTag itemTag = new CompoundTag();
                    itemTag.putInt("Slot", 100 + i);
                    Tag stackTag = stack.save(player.registryAccess());
                    if (stackTag instanceof CompoundTag) {
                        itemTag.put("Item", stackTag);
                        inventoryList.add(itemTag);
                    }
                }
            }

            // Save offhand (106)
            ItemStack offhandStack = inventory.offhand.get(0);
            if (!offhandStack.isEmpty()) {
                savedOffhandItems++;
                CompoundTag itemTag = new CompoundTag();
                itemTag.putInt("Slot", 106);
                Tag stackTag = offhandStack.save(player.registryAccess());
                if (stackTag instanceof CompoundTag) {
                    itemTag.put("Item", stackTag);
                    inventoryList.add(itemTag);
                }
            }

            System.out.println("[CSI] Saved " + savedMainItems + " main items, " +
                savedArmorItems + " armor items, " + savedOffhandItems + " offhand items");

            // Save accessories from all mods
            if (SAVE_ACCESSORIES.get()) {
                ListTag accessoriesList = saveAccessories(player);
                // The "Accessories" key is omitted when nothing was collected, and loadInventory
                // checks for it with contains before reading.
                if (!accessoriesList.isEmpty()) {
                    data.put("Accessories", accessoriesList);
                    System.out.println("[CSI] Saved " + accessoriesList.size() + " accessories");
                } else {
                    System.out.println("[CSI] No accessories to save");
                }
            }

            // Always written, even when empty. Saving an empty inventory still produces a file, so
            // hasStarterInventory becomes true and new players are cleared and then given nothing.
            data.put("Inventory", inventoryList);
            
            // Write to file
            try (DataOutputStream output = new DataOutputStream(new FileOutputStream(path.toFile()))) {
                NbtIo.write(data, output);
                System.out.println("[CSI] Inventory saved successfully to " + INVENTORY_FILE);
                return true;
            }
        } catch (Exception e) {
            System.err.println("[CSI] Error saving inventory: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Concatenates the entries of each selected system into one list. The Curios and Trinkets
     * entries carry a "Type" string, and loadAccessories routes every entry by that field.
     */
    private ListTag saveAccessories(ServerPlayer player) {
        ListTag accessoriesList = new ListTag();
        String mode = ACCESSORIES_MODE.get().toUpperCase();

        // Save fabric-accessories natively via API
        if (wantsAccessories(mode)) {
            accessoriesList.addAll(AccessoriesApi.save(player));
        }

        // Save Curios accessories if installed and enabled and we want Curios
        if (wantsCurios(mode)) {
            accessoriesList.addAll(saveCuriosAccessories(player));
        }

        // Save Trinkets accessories if installed and enabled and we want Trinkets
        if (wantsTrinkets(mode)) {
            accessoriesList.addAll(saveTrinketsAccessories(player));
        }
        
        return accessoriesList;
    }
    
    /**
     * Collects occupied Curios slots as entries of the form {Type "CURIOS", SlotId, SlotIndex,
     * Item}, the keys that loadCuriosAccessory reads back.
     */
    private ListTag saveCuriosAccessories(ServerPlayer player) {
        ListTag curiosList = new ListTag();
        
        if (!hasCurios) {
            System.out.println("[CSI] Curios not detected, skipping accessory save");
            return curiosList;
        }
        
        try {
            System.out.println("[CSI] Starting Curios accessory save...");
            
            // Alternative approach: Try to get inventory through CuriosApi utility methods
            try {
                Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                Method getCuriosHelperMethod = curiosApiClass.getMethod("getCuriosHelper");
                Object curiosHelper = getCuriosHelperMethod.invoke(null);
                
                // Method 1: Standard getCuriosInventory
                Method getCuriosInventoryMethod = curiosHelper.getClass()
                        .getMethod("getCuriosInventory", LivingEntity.class);
                Object optionalInventory = getCuriosInventoryMethod.invoke(curiosHelper, player);
                
                if (optionalInventory != null) {
                    Method isPresentMethod = optionalInventory.getClass().getMethod("isPresent");
                    boolean isPresent = (boolean) isPresentMethod.invoke(optionalInventory);
                    
                    if (isPresent) {
                        Method getMethod = optionalInventory.getClass().getMethod("get");
                        Object curiosInventory = getMethod.invoke(optionalInventory);
                        
                        // Probe whether findCurios is available
                        try {
                            curiosInventory.getClass().getMethod("findCurios", ItemStack.class);
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("[CSI] Alternative API approach failed: " + e.getMessage());
            }
            
            // Primary approach
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventoryMethod = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object optionalInventory = getCuriosInventoryMethod.invoke(null, player);
            
            if (optionalInventory == null) {
                System.out.println("[CSI] Optional inventory is null");
                return curiosList;
            }
            
            Method isPresentMethod = optionalInventory.getClass().getMethod("isPresent");
            boolean isPresent = (boolean) isPresentMethod.invoke(optionalInventory);
            
            if (!isPresent) {
                System.out.println("[CSI] Curios inventory not present for player");
                return curiosList;
            }
            
            Method getMethod = optionalInventory.getClass().getMethod("get");
            Object curiosInventory = getMethod.invoke(optionalInventory);
            
            // Try to use getCurios method
            Method getCuriosMethod = curiosInventory.getClass().getMethod("getCurios");
            Map<String, ?> curiosMap = (Map<String, ?>) getCuriosMethod.invoke(curiosInventory);
            
            System.out.println("[CSI] Found " + curiosMap.size() + " Curios slot types");
            
            int savedCount = 0;
            for (Map.Entry<String, ?> entry : curiosMap.entrySet()) {
                String slotType = entry.getKey();
                Object stackHandler = entry.getValue();
                
                System.out.println("[CSI] Processing slot type: " + slotType);
                
                if (stackHandler != null) {
                    try {
                        // Try getSlots first
                        Integer slots = null;
                        // Same first-found slot-count lookup as in clearing. A count that cannot
                        // be read, or is 0 or less, skips the slot type.
                        String[] methods = { "getSlots", "getSize", "size" };
                        for (String methodName : methods) {
                            try {
                                Method getSlotsMethod = stackHandler.getClass().getMethod(methodName);
                                slots = (Integer) getSlotsMethod.invoke(stackHandler);
                                System.out.println("[CSI] Slot " + slotType + " has " + slots + " slots (method: "
                                        + methodName + ")");
                                break;
                            } catch (NoSuchMethodException e) {
                            }
                        }
                        
                        if (slots == null || slots <= 0) {
                            System.out.println("[CSI] Could not determine slots for " + slotType + ", skipping");
                            continue;
                        }
                        
                        // The loop index becomes SlotIndex, so a stack in the second slot of a
                        // type called "ring" is stored with SlotId "ring" and SlotIndex 1.
                        for (int i = 0; i < slots; i++) {
                            ItemStack stack = getCuriosStack(stackHandler, i);
                            
                            if (!stack.isEmpty()) {
                                CompoundTag itemTag = new CompoundTag();
                                itemTag.putString("Type", "CURIOS");
                                itemTag.putString("SlotId", slotType);
                                itemTag.putInt("SlotIndex", i);
                                
                                Tag stackTag = stack.save(player.registryAccess());
                                if (stackTag instanceof CompoundTag) {
                                    itemTag.put("Item", stackTag);
                                    curiosList.add(itemTag);
                                    savedCount++;
                                    System.out.println("[CSI] Saved Curios accessory: " + slotType + "[" + i + "] - "
                                            + stack.getItem().getDescriptionId() + " (Count: " + stack.getCount()
                                            + ")");
                                }
                            } else {
                                System.out.println("[CSI] Slot " + slotType + "[" + i + "] is empty");
                            }
                        }
                    } catch (Exception e) {
                        // A failure inside one slot type is logged and the loop goes on, so the
                        // other types are still saved.
                        System.out.println("[CSI] Error processing " + slotType + " slot: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("[CSI] StackHandler is null for slot type: " + slotType);
                }
            }
            
            System.out.println("[CSI] Total saved Curios accessories: " + savedCount);
            
        } catch (ClassNotFoundException e) {
            System.out.println("[CSI] Curios API not installed: " + e.getMessage());
        } catch (Exception e) {
            System.out.println("[CSI] Error saving Curios accessories: " + e.getMessage());
            e.printStackTrace();
        }
        
        return curiosList;
    }
    
    /**
     * Entries take the form {Type "TRINKETS", Group, Slot, SlotIndex, Item}. The group and slot
     * names are keys of the two-level inventory map, and loadTrinketsAccessory looks them up the
     * same way.
     */
    private ListTag saveTrinketsAccessories(ServerPlayer player) {
        ListTag trinketsList = new ListTag();
        
        if (!hasTrinkets)
            return trinketsList;
        
        try {
            Class<?> trinketsApiClass = Class.forName("dev.emi.trinkets.api.TrinketsApi");
            Method getTrinketComponentMethod = trinketsApiClass.getMethod("getTrinketComponent", LivingEntity.class);
            Object optionalComponent = getTrinketComponentMethod.invoke(null, player);
            
            if (optionalComponent != null) {
                Method isPresentMethod = optionalComponent.getClass().getMethod("isPresent");
                boolean isPresent = (boolean) isPresentMethod.invoke(optionalComponent);
                
                if (isPresent) {
                    Method getMethod = optionalComponent.getClass().getMethod("get");
                    Object trinketComponent = getMethod.invoke(optionalComponent);
                    Method getInventoryMethod = trinketComponent.getClass().getMethod("getInventory");
                    Map<String, Map<String, ?>> inventory = (Map<String, Map<String, ?>>) getInventoryMethod
                            .invoke(trinketComponent);

                    for (Map.Entry<String, Map<String, ?>> groupEntry : inventory.entrySet()) {
                        String group = groupEntry.getKey();
                        Map<String, ?> slots = groupEntry.getValue();

                        for (Map.Entry<String, ?> slotEntry : slots.entrySet()) {
                            String slot = slotEntry.getKey();
                            // fullSlotId is used only in the log line.
                            String fullSlotId = group + "/" + slot;

                            Object trinketSlot = slotEntry.getValue();

                            try {
                                Method getStackMethod = trinketSlot.getClass().getMethod("getStack", int.class);
                                
                                // Without a size() method, the slot is treated as holding one
                                // stack, at index 0.
                                int size = 1;
                                try {
                                    Method getSizeMethod = trinketSlot.getClass().getMethod("size");
                                    size = (Integer) getSizeMethod.invoke(trinketSlot);
                                } catch (NoSuchMethodException e) {
                                    // Default to 1 slot
                                }

                                for (int i = 0; i < size; i++) {
                                    ItemStack stack = (ItemStack) getStackMethod.invoke(trinketSlot, i);

                                    if (!stack.isEmpty()) {
                                        CompoundTag itemTag = new CompoundTag();
                                        itemTag.putString("Type", "TRINKETS");
                                        itemTag.putString("Group", group);
                                        itemTag.putString("Slot", slot);
                                        itemTag.putInt("SlotIndex", i);

                                        Tag stackTag = stack.save(player.registryAccess());
                                        if (stackTag instanceof CompoundTag) {
                                            itemTag.put("Item", stackTag);
                                            trinketsList.add(itemTag);
                                            System.out.println("[CSI] Saved Trinkets accessory: " + fullSlotId + "[" + i + "] - " + stack.getItem().getDescriptionId());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("[CSI] Error saving Trinkets slot: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            System.out.println("[CSI] Trinkets API not installed");
        } catch (Exception e) {
            System.out.println("[CSI] Error saving Trinkets accessories: " + e.getMessage());
            e.printStackTrace();
        }
        
        return trinketsList;
    }
    
    // Load inventory
    private boolean loadInventory(ServerPlayer player) {
        // Returns false when the file is missing or unreadable, or when an exception occurs. A
        // readable file returns true even if it holds no items. Saved stacks are written over the
        // current contents of their slots, and slots the file does not mention are left alone,
        // which is why callers clear first.
        try {
            Path path = Paths.get(INVENTORY_FILE);
            if (!Files.exists(path)) {
                System.out.println("[CSI] Inventory file not found: " + INVENTORY_FILE);
                return false;
            }
            
            CompoundTag data;
            try (DataInputStream input = new DataInputStream(new FileInputStream(path.toFile()))) {
                // NbtIo.read reads the uncompressed form that saveInventory writes.
                data = NbtIo.read(input);
            }
            
            if (data == null) {
                System.out.println("[CSI] Failed to read inventory data");
                return false;
            }
            
            System.out.println("[CSI] Loading inventory data for " + player.getName().getString());

            // Load inventory
            if (data.contains("Inventory")) {
                // getList with TAG_COMPOUND gives an empty list when the key holds a different
                // list type, and then the loop does nothing.
                ListTag inventoryList = data.getList("Inventory", Tag.TAG_COMPOUND);
                Inventory inventory = player.getInventory();

                System.out.println("[CSI] Loading " + inventoryList.size() + " inventory items");

                // Load items in order
                for (int i = 0; i < inventoryList.size(); i++) {
                    CompoundTag itemTag = inventoryList.getCompound(i);
                    // getInt returns 0 when "Slot" is missing, so such an entry lands in slot 0.
                    int slot = itemTag.getInt("Slot");

                    // An entry without an "Item" compound is skipped.
                    if (itemTag.contains("Item", Tag.TAG_COMPOUND)) {
                        CompoundTag stackTag = itemTag.getCompound("Item");
                        // ItemStack.parse yields an empty Optional when the tag cannot be decoded,
                        // for example for an item missing from the current registry. Such entries
                        // become EMPTY and are skipped below.
                        ItemStack stack = ItemStack.parse(player.registryAccess(), stackTag)
                            .orElse(ItemStack.EMPTY);

                        // Decodes the numbers written by saveInventory: 0 to 35 for main slots,
                        // 100 to 103 for armor (103 maps to armor index 3), and 106 for offhand.
                        // Any other number, such as 104, is dropped without a message.
                        if (!stack.isEmpty()) {
                            // Place in correct slot
                            if (slot >= 0 && slot < Inventory.INVENTORY_SIZE) {
                                inventory.setItem(slot, stack);
                            } else if (slot >= 100 && slot < 104) {
                                inventory.armor.set(slot - 100, stack);
                            } else if (slot == 106) {
                                inventory.offhand.set(0, stack);
                            }
                        }
                    }
                }
            }

            // Load accessories
            if (SAVE_ACCESSORIES.get() && data.contains("Accessories")) {
                ListTag accessoriesList = data.getList("Accessories", Tag.TAG_COMPOUND);
                System.out.println("[CSI] Loading " + accessoriesList.size() + " accessories");
                loadAccessories(player, accessoriesList);
            }

            // A single broadcast after all writes pushes the slot changes to the client.
            player.containerMenu.broadcastChanges();
            System.out.println("[CSI] Inventory loaded successfully for " + player.getName().getString());
            return true;
            
        } catch (Exception e) {
            System.err.println("[CSI] Error loading inventory: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Routes each entry by its Type, using detection flags only, not the configured mode. A CURIOS
     * entry goes to Curios when present, otherwise to the Accessories API. A TRINKETS entry is
     * dropped when Trinkets is absent. Any other Type matches no case and is skipped.
     */
    private void loadAccessories(ServerPlayer player, ListTag accessoriesList) {
        if (!SAVE_ACCESSORIES.get())
            return;

        for (int i = 0; i < accessoriesList.size(); i++) {
            CompoundTag itemTag = accessoriesList.getCompound(i);
            String type = itemTag.getString("Type");

            switch (type) {
                case "ACCESSORIES":
                    if (hasAccessories) {
                        AccessoriesApi.load(player, itemTag);
                    }
                    break;
                case "CURIOS":
                    if (hasCurios) {
                        loadCuriosAccessory(player, itemTag);
                    } else if (hasAccessories) {
                        // Try loading to fabric-accessories
                        AccessoriesApi.load(player, itemTag);
                    }
                    break;
                case "TRINKETS":
                    if (hasTrinkets) {
                        loadTrinketsAccessory(player, itemTag);
                    }
                    break;
            }
        }
    }
    
    /**
     * Puts one saved Curios stack back into the slot type named by SlotId, at SlotIndex, through
     * the same reflective chain and setCuriosStack. If the player has no such slot type now, the
     * stack is dropped without a message. If setCuriosStack finds no working setter, the failure
     * is only logged.
     */
    private void loadCuriosAccessory(ServerPlayer player, CompoundTag itemTag) {
        if (!hasCurios)
            return;
        
        try {
            String slotId = itemTag.getString("SlotId");
            int slotIndex = itemTag.getInt("SlotIndex");
            
            if (itemTag.contains("Item", Tag.TAG_COMPOUND)) {
                CompoundTag stackTag = itemTag.getCompound("Item");
                ItemStack stack = ItemStack.parse(player.registryAccess(), stackTag).orElse(ItemStack.EMPTY);
                
                if (!stack.isEmpty()) {
                    // Use reflection to get Curios inventory
                    Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                    Method getCuriosInventoryMethod = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
                    Object optionalInventory = getCuriosInventoryMethod.invoke(null, player);
                    
                    if (optionalInventory == null)
                        return;
                    
                    Method isPresentMethod = optionalInventory.getClass().getMethod("isPresent");
                    boolean isPresent = (boolean) isPresentMethod.invoke(optionalInventory);
                    
                    if (isPresent) {
                        Method getMethod = optionalInventory.getClass().getMethod("get");
                        Object curiosInventory = getMethod.invoke(optionalInventory);
                        Method getCuriosMethod = curiosInventory.getClass().getMethod("getCurios");
                        Map<String, ?> curiosMap = (Map<String, ?>) getCuriosMethod.invoke(curiosInventory);
                        
                        Object stackHandler = curiosMap.get(slotId);
                        
                        if (stackHandler != null) {
                            // Try to set stack using different methods
                            if (setCuriosStack(stackHandler, slotIndex, stack)) {
                                System.out.println("[CSI] Loaded Curios accessory: " + slotId + "[" + slotIndex + "] - "
                                        + stack.getItem().getDescriptionId());
                            } else {
                                System.out.println("[CSI] Cannot load accessory to " + slotId + "[" + slotIndex + "]");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[CSI] Error loading Curios accessory: " + e.getMessage());
        }
    }
    
    /**
     * Looks the slot up by Group and then by Slot in the two-level inventory map, and writes the
     * stack with setStack(int, ItemStack). When setStack is missing it falls back to a
     * two-argument insertItem. An unknown group or slot drops the stack without a message.
     */
    private void loadTrinketsAccessory(ServerPlayer player, CompoundTag itemTag) {
        if (!hasTrinkets)
            return;
        
        try {
            String group = itemTag.getString("Group");
            String slot = itemTag.getString("Slot");
            int slotIndex = itemTag.getInt("SlotIndex");
            
            if (itemTag.contains("Item", Tag.TAG_COMPOUND)) {
                CompoundTag stackTag = itemTag.getCompound("Item");
                ItemStack stack = ItemStack.parse(player.registryAccess(), stackTag).orElse(ItemStack.EMPTY);

                if (!stack.isEmpty()) {
                    Class<?> trinketsApiClass = Class.forName("dev.emi.trinkets.api.TrinketsApi");
                    Method getTrinketComponentMethod = trinketsApiClass.getMethod("getTrinketComponent",
                            LivingEntity.class);
                    Object optionalComponent = getTrinketComponentMethod.invoke(null, player);

                    if (optionalComponent == null)
                        return;

                    Method isPresentMethod = optionalComponent.getClass().getMethod("isPresent");
                    boolean isPresent = (boolean) isPresentMethod.invoke(optionalComponent);
                    
                    if (isPresent) {
                        Method getMethod = optionalComponent.getClass().getMethod("get");
                        Object trinketComponent = getMethod.invoke(optionalComponent);
                        Method getInventoryMethod = trinketComponent.getClass().getMethod("getInventory");
                        Map<String, Map<String, ?>> inventory = (Map<String, Map<String, ?>>) getInventoryMethod
                                .invoke(trinketComponent);
                        // get returns null for a group the player's inventory does not have, and
                        // then nothing is written.
                        Map<String, ?> groupSlots = inventory.get(group);
                        
                        if (groupSlots != null) {
                            Object trinketSlot = groupSlots.get(slot);
                            if (trinketSlot != null) {
                                try {
                                    Method setStackMethod = trinketSlot.getClass().getMethod("setStack", int.class, ItemStack.class);
                                    setStackMethod.invoke(trinketSlot, slotIndex, stack);
                                    System.out.println("[CSI] Loaded Trinkets accessory: " + group + "/" + slot + "[" + slotIndex + "] - " + stack.getItem().getDescriptionId());
                                } catch (NoSuchMethodException e) {
                                    // Try alternative method name
                                    try {
                                        Method insertItemMethod = trinketSlot.getClass().getMethod("insertItem", int.class, ItemStack.class);
                                        insertItemMethod.invoke(trinketSlot, slotIndex, stack);
                                        System.out.println("[CSI] Loaded Trinkets accessory via insertItem");
                                    } catch (NoSuchMethodException e2) {
                                        System.out.println("[CSI] Cannot load accessory to " + group + "/" + slot + "[" + slotIndex + "]");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[CSI] Error loading Trinkets accessory: " + e.getMessage());
        }
    }
    
    private boolean removeInventoryFile() {
        try {
            Path path = Paths.get(INVENTORY_FILE);
            // deleteIfExists returns false when there was no file, and handleRemove reports that
            // as not found.
            return Files.deleteIfExists(path);
        } catch (IOException e) {
            System.err.println("[CSI] Error removing inventory file: " + e.getMessage());
            return false;
        }
    }
    
    // Helper to get ItemStack from a Curios slot handler by trying known methods
    private ItemStack getCuriosStack(Object stackHandler, int slotIndex) {
        // Tries several ways to read one slot and returns the first non-empty stack. An empty
        // result from one way falls through to the next, and when every way fails or comes back
        // empty the result is ItemStack.EMPTY, so callers cannot tell the two cases apart.
        // Handlers whose class name contains "AccessoriesBasedStackHandler" are first read through
        // getStacks(). After that comes getStackInSlot on the handler, and then other getters,
        // tried only when the index is below getSlots.
        try {
            System.out.println("[CSI] Getting Curios stack from " + stackHandler.getClass().getName() + " at slot " + slotIndex);
            
            // Method 1: Special handling for AccessoriesBasedStackHandler
            String className = stackHandler.getClass().getName();
            // Only handlers whose class name contains this fragment take the getStacks() route;
            // all others start at the direct getStackInSlot attempt.
            if (className.contains("AccessoriesBasedStackHandler")) {
                System.out.println("[CSI] Detected AccessoriesBasedStackHandler");
                
                try {
                    // Try getStacks() and then get the item from the handler
                    Method getStacksMethod = stackHandler.getClass().getMethod("getStacks");
                    Object stacksObj = getStacksMethod.invoke(stackHandler);
                    System.out.println("[CSI] getStacks returned: " + stacksObj.getClass().getName());
                    
                    // If it's a HandlerImpl, try to access the underlying handler
                    if (stacksObj.getClass().getName().contains("HandlerImpl")) {
                        // Try to get the handler field via reflection
                        try {
                            // getDeclaredField with setAccessible reaches a private "handler"
                            // field on the object that getStacks() returned. Reading the slot from
                            // that field is the first choice for this kind of handler.
                            Field handlerField = stacksObj.getClass().getDeclaredField("handler");
                            handlerField.setAccessible(true);
                            Object handler = handlerField.get(stacksObj);
                            
                            if (handler != null) {
                                System.out.println("[CSI] Got handler from field: " + handler.getClass().getName());
                                
                                // Now try to get stack from this handler
                                try {
                                    Method getStackInSlotMethod = handler.getClass().getMethod("getStackInSlot", int.class);
                                    ItemStack stack = (ItemStack) getStackInSlotMethod.invoke(handler, slotIndex);
                                    System.out.println("[CSI] Handler field getStackInSlot returned: " +
                                            (stack != null ? stack.getItem().getDescriptionId() : "null"));
                                    if (stack != null && !stack.isEmpty()) {
                                        return stack;
                                    }
                                } catch (NoSuchMethodException e) {
                                    // Handler has no getStackInSlot
                                }
                            }
                        } catch (NoSuchFieldException e) {
                            System.out.println("[CSI] No 'handler' field found");
                        }
                        
                        // Try direct methods on stacksObj
                        for (String methodName : new String[] { "getStackInSlot", "getStack", "getItem", "getItemStack" }) {
                            try {
                                Method method = stacksObj.getClass().getMethod(methodName, int.class);
                                ItemStack stack = (ItemStack) method.invoke(stacksObj, slotIndex);
                                System.out.println("[CSI] HandlerImpl." + methodName + " returned: " +
                                        (stack != null ? stack.getItem().getDescriptionId() : "null"));
                                if (stack != null && !stack.isEmpty()) {
                                    return stack;
                                }
                            } catch (NoSuchMethodException e) {
                                // Continue
                            }
                        }
                    }
                    
                    // If stacks is a List, try to get the item at index
                    if (stacksObj instanceof List) {
                        @SuppressWarnings("unchecked")
                        List<Object> stacks = (List<Object>) stacksObj;
                        System.out.println("[CSI] Stacks list size: " + stacks.size());
                        
                        // An index past the end of the list skips this route. Unlike the other
                        // routes, a list element that is an ItemStack is returned even when it is
                        // empty.
                        if (slotIndex < stacks.size()) {
                            Object stackObj = stacks.get(slotIndex);
                            if (stackObj instanceof ItemStack stack) {
                                System.out.println("[CSI] Got stack from list: " + stack.getItem().getDescriptionId());
                                return stack;
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("[CSI] Error with getStacks approach: " + e.getMessage());
                }
            }
            
            // Method 2: Try direct getStackInSlot
            try {
                Method getStackInSlotMethod = stackHandler.getClass().getMethod("getStackInSlot", int.class);
                ItemStack stack = (ItemStack) getStackInSlotMethod.invoke(stackHandler, slotIndex);
                System.out.println("[CSI] Standard getStackInSlot returned: " +
                        (stack != null ? stack.getItem().getDescriptionId() : "null"));
                if (stack != null && !stack.isEmpty()) {
                    return stack;
                }
            } catch (NoSuchMethodException e) {
                System.out.println("[CSI] Standard getStackInSlot method not found");
            }
            
            // Method 3: Try getSlots first then get
            try {
                Method getSlotsMethod = stackHandler.getClass().getMethod("getSlots");
                int slots = (Integer) getSlotsMethod.invoke(stackHandler);
                System.out.println("[CSI] getSlots returned: " + slots);

                // The remaining getters are only tried when the index is below the count that
                // getSlots reports.
                if (slotIndex < slots) {
                    for (String methodName : new String[] { "getStack", "getStackInSlot", "getItem", "getStacks" }) {
                        try {
                            if (!methodName.equals("getStacks")) { // Skip getStacks as we handled it above
                                Method method = stackHandler.getClass().getMethod(methodName, int.class);
                                ItemStack stack = (ItemStack) method.invoke(stackHandler, slotIndex);
                                System.out.println("[CSI] Method " + methodName + " returned: " +
                                        (stack != null ? stack.getItem().getDescriptionId() : "null"));
                                if (stack != null && !stack.isEmpty()) {
                                    return stack;
                                }
                            }
                        } catch (NoSuchMethodException e) {
                            System.out.println("[CSI] Method " + methodName + " not found");
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("[CSI] Could not get slots: " + e.getMessage());
            }
            
        } catch (Exception e) {
            System.out.println("[CSI] Error in getCuriosStack: " + e.getMessage());
            e.printStackTrace();
        }
        
        System.out.println("[CSI] Returning empty stack");
        return ItemStack.EMPTY;
    }
    
    // Helper to set ItemStack in a Curios slot handler by trying known methods
    private boolean setCuriosStack(Object stackHandler, int slotIndex, ItemStack stack) {
        // Tries writers in order and returns true on the first that runs without throwing. For
        // insertItem, true requires an empty returned remainder. For the
        // AccessoriesBasedStackHandler kind it first tries setStackInSlot on the private handler
        // field, then four methods on the getStacks() object. After that, for every handler, it
        // tries the same four names on the handler itself. False means no method matched or a call
        // threw.
        try {
            String className = stackHandler.getClass().getName();
            System.out.println("[CSI] Setting Curios stack in " + className + " at slot " + slotIndex);
            
            // Method 1: Special handling for AccessoriesBasedStackHandler
            if (className.contains("AccessoriesBasedStackHandler")) {
                System.out.println("[CSI] Setting stack in AccessoriesBasedStackHandler");
                
                try {
                    // Try getStacks() first
                    Method getStacksMethod = stackHandler.getClass().getMethod("getStacks");
                    Object stacksObj = getStacksMethod.invoke(stackHandler);
                    
                    // If it's a HandlerImpl, try to access the underlying handler
                    if (stacksObj.getClass().getName().contains("HandlerImpl")) {
                        try {
                            Field handlerField = stacksObj.getClass().getDeclaredField("handler");
                            handlerField.setAccessible(true);
                            Object handler = handlerField.get(stacksObj);
                            
                            if (handler != null) {
                                System.out.println("[CSI] Setting via handler field");
                                try {
                                    Method setStackInSlotMethod = handler.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
                                    setStackInSlotMethod.invoke(handler, slotIndex, stack);
                                    return true;
                                } catch (NoSuchMethodException e) {
                                    // Handler has no setStackInSlot
                                }
                            }
                        } catch (NoSuchFieldException e) {
                            System.out.println("[CSI] No handler field found");
                        }
                        
                        // Try direct methods on stacksObj
                        for (String methodName : new String[] { "setStackInSlot", "setStack", "setItem", "insertItem" }) {
                            try {
                                if (methodName.equals("insertItem")) {
                                    Method method = stacksObj.getClass().getMethod(methodName, int.class, ItemStack.class, boolean.class);
                                    // Passing false asks insertItem for a real insert rather than
                                    // a simulation. The returned stack is the part that did not
                                    // fit, so an empty result counts as success.
                                    ItemStack result = (ItemStack) method.invoke(stacksObj, slotIndex, stack, false);
                                    System.out.println("[CSI] insertItem returned: " + result.getItem().getDescriptionId());
                                    return result.isEmpty();
                                } else {
                                    Method method = stacksObj.getClass().getMethod(methodName, int.class, ItemStack.class);
                                    method.invoke(stacksObj, slotIndex, stack);
                                    return true;
                                }
                            } catch (NoSuchMethodException e) {
                                continue;
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("[CSI] Error with getStacks approach: " + e.getMessage());
                }
            }
            
            // Method 2: Regular approach
            for (String methodName : new String[] { "setStackInSlot", "setStack", "setItem", "insertItem" }) {
                try {
                    if (methodName.equals("insertItem")) {
                        Method method = stackHandler.getClass().getMethod(methodName, int.class, ItemStack.class, boolean.class);
                        ItemStack result = (ItemStack) method.invoke(stackHandler, slotIndex, stack, false);
                        return result.isEmpty();
                    } else {
                        Method method = stackHandler.getClass().getMethod(methodName, int.class, ItemStack.class);
                        method.invoke(stackHandler, slotIndex, stack);
                        return true;
                    }
                } catch (NoSuchMethodException e) {
                    continue;
                }
            }
            
            return false;
        } catch (Exception e) {
            System.out.println("[CSI] Error in setCuriosStack: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    // Helper to clear a Curios slot with fallbacks
    private void clearCuriosSlot(Object stackHandler, int slotIndex) {
        try {
            if (!setCuriosStack(stackHandler, slotIndex, ItemStack.EMPTY)) {
                System.out.println("[CSI] Failed to clear slot " + slotIndex + " using setCuriosStack");
                // Try other methods as last resort
                try {
                    Method setStackInSlotMethod = stackHandler.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
                    setStackInSlotMethod.invoke(stackHandler, slotIndex, ItemStack.EMPTY);
                } catch (NoSuchMethodException e) {
                    // Try insertItem with empty stack
                    try {
                        Method insertItemMethod = stackHandler.getClass().getMethod("insertItem", int.class, ItemStack.class, boolean.class);
                        insertItemMethod.invoke(stackHandler, slotIndex, ItemStack.EMPTY, false);
                    } catch (NoSuchMethodException e2) {
                        System.out.println("[CSI] All clearing methods failed for slot " + slotIndex);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[CSI] Error in clearCuriosSlot: " + e.getMessage());
        }
    }
    
    // Command registration
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Level 2 gates csi_set, csi_remove and csi_load. csi_help has no requirement, so any
        // player can run it.
        final int PERMISSION_LEVEL = 2;
        
        // One argument builder serves both csi_set and csi_load. Brigadier's then() builds the
        // child node right away, so each command keeps the executes lambda set just before its own
        // then() call. Building both nodes later from the shared builder would give both of them
        // the last lambda.
        var playerArgument = Commands.argument("player", EntityArgument.player());
        
        // Without an argument, the target is the player running the command; run from the console,
        // getPlayerOrException fails the command.
        event.getDispatcher().register(Commands.literal("csi_set")
            .requires(source -> source.hasPermission(PERMISSION_LEVEL))
            .executes(ctx -> handleSet(ctx.getSource(), ctx.getSource().getPlayerOrException()))
            .then(playerArgument.executes(ctx -> handleSet(ctx.getSource(), 
                EntityArgument.getPlayer(ctx, "player")))));
        
        // csi_remove deletes the shared file and takes no target.
        event.getDispatcher().register(Commands.literal("csi_remove")
            .requires(source -> source.hasPermission(PERMISSION_LEVEL))
            .executes(ctx -> handleRemove(ctx.getSource())));
        
        event.getDispatcher().register(Commands.literal("csi_load")
            .requires(source -> source.hasPermission(PERMISSION_LEVEL))
            .executes(ctx -> handleLoad(ctx.getSource(), ctx.getSource().getPlayerOrException()))
            .then(playerArgument.executes(ctx -> handleLoad(ctx.getSource(), 
                EntityArgument.getPlayer(ctx, "player")))));
        
        event.getDispatcher().register(Commands.literal("csi_help")
            .executes(ctx -> {
                List<String> detected = new ArrayList<>();
                if (hasAccessories) detected.add("Accessories");
                if (hasCCLayer) detected.add("CC Layer");
                if (hasCurios) detected.add("Curios API");
                if (hasTrinkets) detected.add("Trinkets");
                // The mode is shown as it is written in the config, not uppercased.
                final String mode = ACCESSORIES_MODE.get();
                // sendSuccess takes a supplier for the message, and false keeps it from being
                // broadcast to other operators.
                ctx.getSource().sendSuccess(() -> {
                    MutableComponent help = Component.translatable("csi.help.title")
                            .withStyle(ChatFormatting.GOLD)
                            .append("\n").append(Component.translatable("csi.help.set"));
                    if (!detected.isEmpty()) {
                        help.append(" ").append(Component.translatable("csi.help.detected", String.join(", ", detected))
                            .withStyle(ChatFormatting.GRAY));
                    }
                    return help
                        .append("\n").append(Component.translatable("csi.help.load"))
                        .append("\n").append(Component.translatable("csi.help.remove"))
                        .append("\n\n").append(Component.translatable("csi.help.systems", mode))
                        .append("\n").append(Component.translatable("csi.help.menu"))
                        .append("\n").append(Component.translatable("csi.help.first_join"));
                }, false);
                return 1;
            }));
    }
    
    /**
     * Saves the target's slots as the new shared starter inventory, replacing any earlier file. It
     * returns 1 on success or 0 on failure as the command result. The reply names the accessory
     * mode only when accessory handling is on.
     */
    private int handleSet(CommandSourceStack source, ServerPlayer target) {
        if (!MOD_ENABLED.get()) {
            source.sendFailure(Component.translatable("csi.cmd.disabled").withStyle(ChatFormatting.RED));
            return 0;
        }
        boolean saved = saveInventory(target);
        if (saved) {
            // Use different message based on whether accessories were saved
            final Component finalMessage;
            if (SAVE_ACCESSORIES.get()) {
                finalMessage = Component.translatable("csi.cmd.saved_acc",
                        target.getName().getString(), ACCESSORIES_MODE.get())
                        .withStyle(ChatFormatting.GREEN);
            } else {
                finalMessage = Component.translatable("csi.cmd.saved", target.getName().getString())
                        .withStyle(ChatFormatting.GREEN);
            }
            source.sendSuccess(() -> finalMessage, false);

            // Play custom sound if enabled
            if (ENABLE_SOUNDS.get()) {
                // The sound plays at the target's position, not the sender's.
                playSound(source, target, SoundEvents.EXPERIENCE_ORB_PICKUP);
            }
            return 1;
        } else {
            source.sendFailure(Component.translatable("csi.cmd.error").withStyle(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * The disabled check comes first, so nothing is deleted while the mod is off.
     */
    private int handleRemove(CommandSourceStack source) {
        if (!MOD_ENABLED.get()) {
            source.sendFailure(Component.translatable("csi.cmd.disabled").withStyle(ChatFormatting.RED));
            return 0;
        }
        boolean removed = removeInventoryFile();
        if (removed) {
            source.sendSuccess(() -> Component.translatable("csi.cmd.removed").withStyle(ChatFormatting.GREEN), false);

            // Play custom sound if enabled
            if (ENABLE_SOUNDS.get()) {
                // getPlayer is null when the command comes from the console, and playSound then
                // does nothing.
                playSound(source, source.getPlayer(), SoundEvents.ITEM_BREAK);
            }
            return 1;
        } else {
            source.sendFailure(Component.translatable("csi.cmd.not_found").withStyle(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Applies the file to the chosen player at once, bypassing the login scan. On success it flags
     * them as received, so a later first-join check skips them.
     */
    private int handleLoad(CommandSourceStack source, ServerPlayer target) {
        if (!MOD_ENABLED.get()) {
            source.sendFailure(Component.translatable("csi.cmd.disabled").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The target is only cleared when there is a starter file to load. If it is missing, the
        // target keeps their items and gets the not-found failure.
        if (hasStarterInventory()) {
            clearAllInventoryNow(target);
        }
        boolean loaded = loadInventory(target);
        if (loaded) {
            // The target's name fills the placeholder in the translated confirmation.
            source.sendSuccess(() -> Component.translatable("csi.cmd.loaded",
                    target.getName().getString()).withStyle(ChatFormatting.GREEN), false);

            // Play custom sound if enabled
            if (ENABLE_SOUNDS.get()) {
                playSound(source, target, SoundEvents.EXPERIENCE_ORB_PICKUP);
            }

            // Mark as received if not already
            CompoundTag data = target.getPersistentData();
            CompoundTag persistentData = data.getCompound("PlayerPersisted");
            if (!persistentData.getBoolean("csi_inventory_received")) {
                markInventoryReceived(target);
            }
            return 1;
        } else {
            source.sendFailure(Component.translatable("csi.cmd.not_found").withStyle(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * The null checks cover a console sender, for which handleRemove passes no player.
     */
    private void playSound(CommandSourceStack source, ServerPlayer player, SoundEvent sound) {
        if (player != null && source.getLevel() != null) {
            source.getLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }
}
