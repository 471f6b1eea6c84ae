// Stand-in for Minecraft's MinecraftServer: three levels, data files loaded from the class path, loot tables built (MODIFY), ticks, saves, commands.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

public class MinecraftServer {
    private final Path worldDir;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final PackRepository packRepository = new PackRepository();
    private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread thread;
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public void startServer() {
        thread = Thread.currentThread();
        // The three levels are fixed here, whereas Minecraft builds its levels from the dimension
        // registry.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldDir.resolve("DIM-1")));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldDir.resolve("DIM1")));
        loadData();
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), registryAccess, Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        for (ServerLevel level : levels.values()) level.loadEntities();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void tickServer() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        tickCount++;
        tickChildren();
        if (tickCount % 6000 == 0) autoSave();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    protected void tickChildren() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : levels.values()) level.tick();
    }

    protected void autoSave() {
        saveEverything(true, false, false);
    }

    /**
     * All three flags are ignored and true is always returned; in Minecraft the flags change how
     * the save runs.
     */
    public boolean saveEverything(boolean silent, boolean flush, boolean force) {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().saveAll();
            level.saveEntities();
        }
        return true;
    }

    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        saveEverything(false, true, true);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameRules getGameRules() { return gameRules; }
    public PackRepository getPackRepository() { return packRepository; }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /**
     * The pack list is ignored: data is reread from the class path on the calling thread, and the
     * future is already complete. Minecraft reloads the chosen packs asynchronously.
     */
    public CompletableFuture<Void> reloadResources(Collection<String> packs) {
        loadData();
        return CompletableFuture.completedFuture(null);
    }

    public LootTable getLootTable(ResourceKey<LootTable> key) {
        return lootTables.get(key);
    }

    /**
     * Only damage types and tags are read from data files. Each built-in loot table starts empty,
     * with VANILLA as its source, and is shaped only by MODIFY listeners. Minecraft parses loot
     * table JSON instead.
     */
    private void loadData() {
        Map<String, List<JsonElement>> tags = new TreeMap<>();
        forEachDataFile((path, json) -> {
            String[] p = path.split("/", 4);
            if (p.length < 4 || !path.endsWith(".json")) return;
            String rest = p[3].substring(0, p[3].length() - 5);
            if (p[2].equals("damage_type")) {
                Registry<DamageType> types = registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE);
                Identifier id = Identifier.fromNamespaceAndPath(p[1], rest);
                // Ids already registered are skipped, so a reload never changes an existing damage
                // type. Only message_id is taken from the JSON.
                if (!types.containsKey(id)) Registry.register(types, id, new DamageType(JsonParser.parseString(json).getAsJsonObject().get("message_id").getAsString()));
            } else if (p[2].equals("tags") && rest.contains("/")) {
                String dir = rest.substring(0, rest.indexOf('/'));
                tags.computeIfAbsent(dir + "|" + p[1] + ":" + rest.substring(dir.length() + 1), k -> new ArrayList<>())
                        .add(JsonParser.parseString(json).getAsJsonObject().get("values"));
            }
        });
        tags.keySet().forEach(key -> resolveTag(key, tags, new HashSet<>()));
        for (ResourceKey<LootTable> key : BuiltInLootTables.all()) {
            LootTable.Builder builder = LootTable.lootTable();
            LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, LootTableSource.VANILLA, registryAccess);
            lootTables.put(key, builder.build());
        }
    }

    private Set<Identifier> resolveTag(String key, Map<String, List<JsonElement>> tags, Set<String> seen) {
        String dir = key.substring(0, key.indexOf('|'));
        Optional<Registry<Object>> registry = registryAccess.lookup(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(dir)));
        if (registry.isEmpty()) return Set.of();
        Set<Identifier> target = registry.get().getTag(TagKey.create(registry.get().key(), Identifier.parse(key.substring(dir.length() + 1))));
        if (seen.add(key))
            for (JsonElement values : tags.getOrDefault(key, List.of()))
                for (JsonElement v : values.getAsJsonArray()) {
                    String ref = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                    if (ref.startsWith("#")) target.addAll(resolveTag(dir + "|" + Identifier.parse(ref.substring(1)), tags, seen));
                    else target.add(Identifier.parse(ref));
                }
        return target;
    }

    private static void forEachDataFile(BiConsumer<String, String> consumer) {
        try {
            for (URL root : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                if (root.openConnection() instanceof JarURLConnection jar) {
                    try (var file = jar.getJarFile()) {
                        for (var entry : Collections.list(file.entries()))
                            if (entry.getName().startsWith("data/") && !entry.isDirectory())
                                try (InputStream in = file.getInputStream(entry)) {
                                    consumer.accept(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                                }
                    }
                } else {
                    Path base = Path.of(root.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(base.resolve("data"))) {
                        for (Path f : files.filter(Files::isRegularFile).toList())
                            consumer.accept(base.relativize(f).toString().replace('\\', '/'), Files.readString(f));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read data files", e);
        }
    }
}
