// Stand-in for Minecraft's dedicated server with NeoForge's loader: loads the mods, holds the players, runs console lines.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.emi.trinkets.api.TrinketsApi;
import io.wispforest.accessories.api.AccessoriesCapability;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.api.CuriosApi;

public class MinecraftServer {
    /**
     * All mods share this one mod bus, whereas NeoForge gives each mod container its own bus.
     */
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<Object> mods = new ArrayList<>();
    private final List<ModContainer> containers = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel();
    /** Players who joined during this run, by lower-case name, kept after they leave. */
    private final Map<String, ServerPlayer> knownPlayers = new HashMap<>();
    private int mouseX = -1;
    private int mouseY = -1;

    /** Constructs each mod class once, as the loader does, then lets the mods register their commands. */
    public MinecraftServer(List<Class<?>> modClasses) throws ReflectiveOperationException {
        ServerLifecycleHooks.setCurrentServer(this);
        Language.getInstance().loadNamespace("minecraft");
        for (Class<?> modClass : modClasses) {
            String modId = modClass.getAnnotation(Mod.class).value();
            ModContainer container = new ModContainer(modId);
            FMLLoader.getLoadingModList().add(modId);
            Language.getInstance().loadNamespace(modId);
            ModLoadingContext.get().setActiveContainer(container);
            // Only a public constructor taking exactly (IEventBus, ModContainer) is found, whereas
            // NeoForge also accepts mod constructors that take fewer or other loader arguments,
            // such as Dist.
            mods.add(modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container));
            containers.add(container);
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public List<ModContainer> getModContainers() {
        return containers;
    }

    /** Logs every player out and takes the mods' listeners off the game bus. */
    public void stop() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            leave(player);
        }
        mods.forEach(NeoForge.EVENT_BUS::unregister);
    }

    public void tick() {
        playerList.getPlayers().forEach(ServerPlayer::tick);
        // Only the Post event is posted, whereas NeoForge also posts ServerTickEvent.Pre before
        // each server tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    public ServerPlayer join(String name) {
        // A player who rejoins gets back the same entity, with its items and statistics, whereas
        // the game makes a new entity at each login and loads its saved data.
        ServerPlayer player = knownPlayers.computeIfAbsent(name.toLowerCase(),
                n -> new ServerPlayer(name, overworld, new ServerStatsCounter()));
        if (playerList.getPlayer(player.getUUID()) == null) {
            playerList.getPlayers().add(player);
            System.out.println(name + " joined the game");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
        return player;
    }

    private void leave(ServerPlayer player) {
        playerList.getPlayers().remove(player);
        System.out.println(player.getName().getString() + " left the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /** A new entity for the player, as after death: it keeps the statistics, not the items. */
    private ServerPlayer respawn(ServerPlayer original) {
        ServerPlayer player = new ServerPlayer(original.getName().getString(), overworld, original.getStats());
        player.setPermissionLevel(original.getPermissionLevel());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, original));
        playerList.getPlayers().set(playerList.getPlayers().indexOf(original), player);
        knownPlayers.put(player.getName().getString().toLowerCase(), player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    /** Runs a command line as the player, or as the console (permission 4) when the player is null. */
    public int runCommand(ServerPlayer player, String command) {
        CommandSourceStack source = new CommandSourceStack(this, player, player == null ? 4 : player.getPermissionLevel());
        try {
            return commands.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /** Every slot of a player by its console name: vanilla numbers as in the save file, then accessory slots. */
    public Map<String, Slot> slots(ServerPlayer player) {
        Map<String, Slot> slots = new LinkedHashMap<>();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            int index = i;
            slots.put(String.valueOf(i), new Slot(() -> inventory.getItem(index), stack -> inventory.setItem(index, stack)));
        }
        for (int i = 0; i < 4; i++) {
            int index = i;
            slots.put(String.valueOf(100 + i), new Slot(() -> inventory.armor.get(index), stack -> inventory.armor.set(index, stack)));
        }
        slots.put("106", new Slot(() -> inventory.offhand.get(0), stack -> inventory.offhand.set(0, stack)));
        AccessoriesCapability.get(player).getContainers().forEach((id, container) -> {
            addContainer(slots, "accessories/" + id + "/", "", container.getAccessories());
            addContainer(slots, "accessories/" + id + "/", "/cosmetic", container.getCosmeticAccessories());
        });
        CuriosApi.getCuriosInventory(player).get().getCurios().forEach((id, handler) -> {
            for (int i = 0; i < handler.getSlots(); i++) {
                int index = i;
                slots.put("curios/" + id + "/" + i, new Slot(() -> handler.getStackInSlot(index),
                        stack -> handler.setStackInSlot(index, stack)));
            }
        });
        TrinketsApi.getTrinketComponent(player).get().getInventory().forEach((group, groupSlots) ->
                groupSlots.forEach((name, stacks) -> {
                    for (int i = 0; i < stacks.size(); i++) {
                        int index = i;
                        slots.put("trinkets/" + group + "/" + name + "/" + i, new Slot(() -> stacks.getStack(index),
                                stack -> stacks.setStack(index, stack)));
                    }
                }));
        return slots;
    }

    private static void addContainer(Map<String, Slot> slots, String prefix, String suffix, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            int index = i;
            slots.put(prefix + i + suffix, new Slot(() -> container.getItem(index), stack -> container.setItem(index, stack)));
        }
    }

    public record Slot(Supplier<ItemStack> get, Consumer<ItemStack> set) {
    }

    /** Runs one console line; see the README for the verbs. */
    public void execute(String line) throws IOException {
        String[] words = line.trim().split("\\s+");
        if (line.isBlank() || words[0].startsWith("#")) {
            return;
        }
        if (words[0].startsWith("/")) {
            runCommand(null, line.trim());
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    tick();
                }
            }
            case "screen" -> openConfigScreen(minecraft, words);
            case "click" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                if (minecraft.screen != null) {
                    minecraft.renderFrame(mouseX, mouseY);
                    minecraft.screen.mouseClicked(mouseX, mouseY, 0);
                }
            }
            case "shot" -> {
                // Enough frames for the switches' animation to settle.
                for (int i = 0; i < 30; i++) {
                    minecraft.renderFrame(mouseX, mouseY);
                }
                ImageIO.write(minecraft.renderFrame(mouseX, mouseY), "png", new File(words[1]));
                System.out.println("Saved " + new File(words[1]).getAbsolutePath());
            }
            case "close" -> {
                if (minecraft.screen != null) {
                    minecraft.screen.keyPressed(Screen.KEY_ESCAPE, 0, 0);
                }
            }
            default -> playerVerb(words, line);
        }
    }

    private void openConfigScreen(Minecraft minecraft, String[] words) {
        if (words.length > 2) {
            minecraft.resize(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
        }
        for (ModContainer container : containers) {
            var factory = container.getCustomExtension(IConfigScreenFactory.class);
            if (factory.isPresent()) {
                Screen modList = new Screen(Component.literal("Mods")) {
                };
                minecraft.setScreen(modList);
                minecraft.setScreen(factory.get().createScreen(minecraft, modList));
                minecraft.renderFrame(mouseX, mouseY);
                return;
            }
        }
        System.out.println("No mod has a config screen");
    }

    private void playerVerb(String[] words, String line) {
        if (words.length < 2) {
            System.out.println("Unknown console command: " + line);
            return;
        }
        ServerPlayer player = playerList.getPlayerByName(words[1]);
        if (player == null) {
            System.out.println("No player " + words[1] + " is online");
            return;
        }
        switch (words[0]) {
            case "leave" -> leave(player);
            case "kill" -> {
                player.kill();
                System.out.println(words[1] + " died");
            }
            case "respawn" -> respawn(player);
            case "op" -> {
                player.setPermissionLevel(4);
                System.out.println("Made " + words[1] + " a server operator");
            }
            case "as" -> runCommand(player, line.trim().split("\\s+", 3)[2]);
            case "give" -> {
                Slot slot = slots(player).get(words[2]);
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[3]));
                if (slot == null || item == null) {
                    System.out.println("No slot " + words[2] + " or no item " + words[3]);
                    return;
                }
                slot.set().accept(new ItemStack(item, words.length > 4 ? Integer.parseInt(words[4]) : 1));
            }
            case "inv" -> slots(player).forEach((name, slot) -> {
                ItemStack stack = slot.get().get();
                if (!stack.isEmpty()) {
                    System.out.println(name + " " + stack);
                }
            });
            default -> System.out.println("Unknown console command: " + line);
        }
    }
}
