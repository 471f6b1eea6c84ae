// Stand-in for Fabric Loader's game launch: reads fabric.mod.json, calls the entrypoints, runs an integrated server with one player typing commands from standard input.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Unlike a Fabric launch, server and client ticks run one after the other on the main thread,
 * paced by the wall clock at one tick per 50 ms; the single player is an operator at level 4
 * standing on the surface above block 0, 0, and stop, /stop or end of input ends the run.
 */
public final class StandInHost {
    private static final ModContainer MOD = new ModContainer() {};
    private static final String END = new String("end of input");
    private static JsonObject modJson;
    public static ConfigScreenFactory modMenuFactory;

    public final MinecraftServer server;
    public final ServerPlayer player;

    private StandInHost(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public static void main(String[] args) throws Exception {
        // With the fabric-api.datagen system property true, only main and fabric-datagen
        // entrypoints run, no world or client is created, and main drops the returned packs.
        if (Boolean.getBoolean("fabric-api.datagen")) {
            runDatagen();
            return;
        }
        StandInHost host = start(Path.of(""));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (long now = System.nanoTime(); now - next >= 0; next += 50_000_000L) host.tick(1);
            String line = lines.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == END || line != null && line.strip().matches("/?stop")) break;
            if (line != null && !line.isBlank()) host.runCommand(line);
        }
        host.stop();
    }

    public static StandInHost start(Path gameDir) throws Exception {
        load();
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"));
        server.startServer();
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, "Player");
        player.setPos(0.5, overworld.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5);
        player.setPermissionLevel(4);
        StandInHost host = new StandInHost(server, player);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(overworld.dimension(), server.registryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, "Player", new ClientPacketListener(server.getCommands().getDispatcher(), server.levelKeys(), host::runCommand));
        server.getPlayerList().placeNewPlayer(player);
        return host;
    }

    public int runCommand(String line) {
        String command = line.strip().replaceFirst("^/", "");
        try {
            return server.getCommands().getDispatcher().execute(command, player.createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            player.sendSystemMessage(Component.translatable("command.failed"));
        }
        return 0;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
        }
    }

    public void stop() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.getConnection(), minecraft);
        minecraft.player = null;
        minecraft.level = null;
        server.getPlayerList().remove(player);
        server.stopServer();
    }

    public static List<FabricDataGenerator.Pack> runDatagen() throws Exception {
        loadMain();
        List<FabricDataGenerator.Pack> packs = new ArrayList<>();
        for (DataGeneratorEntrypoint entrypoint : entrypoints("fabric-datagen", DataGeneratorEntrypoint.class)) {
            System.out.println("Running data generator " + entrypoint.getClass().getName());
            FabricDataGenerator generator = new FabricDataGenerator();
            entrypoint.onInitializeDataGenerator(generator);
            packs.addAll(generator.packs());
        }
        return packs;
    }

    private static synchronized void load() throws Exception {
        if (Minecraft.getInstance() != null) return;
        loadMain();
        new Minecraft();
        for (ClientModInitializer entrypoint : entrypoints("client", ClientModInitializer.class)) entrypoint.onInitializeClient();
        for (ModMenuApi entrypoint : entrypoints("modmenu", ModMenuApi.class)) modMenuFactory = entrypoint.getModConfigScreenFactory();
        Minecraft.getInstance().createEntityRenderers();
    }

    private static synchronized void loadMain() throws Exception {
        if (modJson != null) return;
        try (var in = new InputStreamReader(ClassLoader.getSystemResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            modJson = JsonParser.parseReader(in).getAsJsonObject();
        }
        Bootstrap.bootStrap();
        for (ModInitializer entrypoint : entrypoints("main", ModInitializer.class)) entrypoint.onInitialize();
    }

    private static <T> List<T> entrypoints(String key, Class<T> type) throws Exception {
        List<T> created = new ArrayList<>();
        // Gson gives null for a key missing from entrypoints, so this loop throws, whereas Fabric
        // Loader treats a missing key as no entrypoints; adapters are looked up only in this
        // file's languageAdapters.
        for (JsonElement entry : modJson.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
            if (entry.isJsonPrimitive()) {
                created.add(type.cast(Class.forName(entry.getAsString()).getConstructor().newInstance()));
            } else {
                String adapterName = modJson.getAsJsonObject("languageAdapters").get(entry.getAsJsonObject().get("adapter").getAsString()).getAsString();
                LanguageAdapter adapter = (LanguageAdapter) Class.forName(adapterName).getConstructor().newInstance();
                created.add(adapter.create(MOD, entry.getAsJsonObject().get("value").getAsString(), type));
            }
        }
        return created;
    }
}
