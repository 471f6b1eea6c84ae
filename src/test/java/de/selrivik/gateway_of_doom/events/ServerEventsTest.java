/*
 * Checks three kinds of server-side behaviour against the shared test host. The first is that
 * startup registers the mod's items, blocks, sounds, eye data component, effects, creative tab,
 * entity types and root commands, and writes the config file. The second is that a player kill of
 * a plain zombie drops one eye of the matching profile. The third is that vanilla chest loot
 * tables carry eye pools only for profiles that allow chest drops. Tests that change the shared
 * config undo it in a finally block and repeat the rebuild or reload step, so later tests see the
 * original setup.
 */
package de.selrivik.gateway_of_doom.events;

import static org.junit.jupiter.api.Assertions.*;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.command.Eyes;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.item.ModComponents;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerEventsTest {
    @AfterEach
    void cleanUp() {
        Eyes.reset();
    }

    /**
     * Keeps only the mod's own namespace and returns the bare paths, so
     * "gateway_of_doom:devil_eye" becomes "devil_eye" and "minecraft:stone" is dropped. The
     * TreeSet keeps them sorted, which makes the entity-type count message stable.
     */
    private static Set<String> modIds(Iterable<Identifier> ids) {
        Set<String> out = new java.util.TreeSet<>();
        for (Identifier id : ids) if (id.getNamespace().equals("gateway_of_doom")) out.add(id.getPath());
        return out;
    }

    @Test
    void startRegistersTheModsPartsAndWritesTheConfig() {
        MinecraftServer server = TestHost.host().server;
        // The path is relative, so it resolves against the working directory of the test run.
        assertTrue(Files.exists(Path.of("config", "gateway_of_doom.json")));
        assertTrue(modIds(BuiltInRegistries.ITEM.keySet()).containsAll(List.of("devil_eye", "golden_rune_key",
                "devil_eye_blue", "devil_eye_red", "devil_eye_violet", "portal_ward_1", "portal_ward_5")));
        assertTrue(modIds(BuiltInRegistries.BLOCK.keySet()).contains("portal_ward_3"));
        assertTrue(modIds(BuiltInRegistries.SOUND_EVENT.keySet()).containsAll(List.of("portal_open", "portal_wave_burst")));
        assertTrue(modIds(BuiltInRegistries.DATA_COMPONENT_TYPE.keySet()).contains("eye"));
        assertFalse(modIds(BuiltInRegistries.MOB_EFFECT.keySet()).isEmpty());
        assertTrue(modIds(BuiltInRegistries.CREATIVE_MODE_TAB.keySet()).contains("gateway_of_doom"));
        Set<String> types = modIds(BuiltInRegistries.ENTITY_TYPE.keySet());
        assertEquals(35, types.size(), types.toString()); // 30 of ModEntities, 5 of the test bosses
        // Each mod entity type must be creatable in the overworld, and each living one must have
        // default attributes. Otherwise the assertion fails with the type name as its message.
        for (String type : types) {
            var entity = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("gateway_of_doom", type))
                    .create(server.overworld(), EntitySpawnReason.COMMAND);
            if (entity instanceof LivingEntity living) assertNotNull(DefaultAttributes.getSupplier(living.getType()), type);
            // create can return null, so only an entity that was actually made is discarded.
            if (entity != null) entity.discard();
        }
        // Collects the names of the top-level command nodes; both "doom" and "gateway" must be
        // among them.
        var root = server.getCommands().getDispatcher().getRoot().getChildren().stream()
                .map(n -> n.getName()).collect(Collectors.toSet());
        assertTrue(root.containsAll(List.of("doom", "gateway")));
    }

    @Test
    void playerKilledMonstersDropTheEyeOfMatchingProfiles() {
        ServerLevel level = TestHost.host().server.overworld();
        // orElseThrow fails the test outright if the easy profile has no zombie entry.
        GatewayConfig.MobDropEntry zombieDrop = GatewayConfig.getInstance().getProfile("easy").getMobDrops().stream()
                .filter(d -> d.getMobType().equals("minecraft:zombie")).findFirst().orElseThrow();
        // Keeps the configured chance so the finally block can put it back.
        double before = zombieDrop.getDropChancePercent();
        // A 100 percent chance makes the drop certain. The mob drop index is rebuilt after each
        // change to the entry, here and again in finally.
        zombieDrop.setDropChancePercent(100);
        Gateway_of_doom.rebuildMobDropIndex();
        try {
            // Removes items already lying in the world, so only drops from the next kill are
            // counted.
            Eyes.droppedItems().forEach(ItemEntity::discard);
            killZombie(level, true, false);
            assertEquals(1, easyEyesAtTheZombie());
            Eyes.droppedItems().forEach(ItemEntity::discard);
            // Neither a non-player kill nor a player kill of a tagged gateway mob may drop an eye.
            // Both kills run before the single count, so the 0 covers both cases.
            killZombie(level, false, false);
            killZombie(level, true, true);
            assertEquals(0, easyEyesAtTheZombie());
        } finally {
            zombieDrop.setDropChancePercent(before);
            Gateway_of_doom.rebuildMobDropIndex();
        }
    }

    /**
     * Counts dropped items within 2 blocks of the kill spot (squared distance under 4 around 10,
     * 64, 10) whose eye data names the "easy" profile. The null check comes first, so stacks
     * without the component are skipped rather than dereferenced.
     */
    private static long easyEyesAtTheZombie() {
        return Eyes.droppedItems().stream().filter(i -> i.distanceToSqr(10, 64, 10) < 4 && i.getItem().get(ModComponents.EYE_DATA) != null
                && i.getItem().get(ModComponents.EYE_DATA).profileId().equals("easy")).count();
    }

    private static void killZombie(ServerLevel level, boolean byPlayer, boolean gatewayMob) {
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.setPos(10, 64, 10);
        // The "gateway_of_doom_mob" tag is what sets this kill apart from a plain zombie kill.
        if (gatewayMob) zombie.addTag("gateway_of_doom_mob");
        level.addFreshEntity(zombie);
        // The source is a player attack by the Eyes player or a generic source. The 1000 damage is
        // far above a zombie's health, so one hit kills it.
        zombie.hurtServer(level, byPlayer ? level.damageSources().playerAttack(Eyes.player()) : level.damageSources().generic(), 1000);
        assertTrue(zombie.isDeadOrDying());
        // The 25 ticks give the server time to process the death before the caller looks for
        // items.
        TestHost.tick(25);
    }

    @Test
    void builtChestLootTablesCarryTheEyePoolOfMatchingProfiles() {
        MinecraftServer server = TestHost.host().server;
        assertEquals(Set.of("easy"), rolledEyes(server, "chests/simple_dungeon"));
        assertEquals(Set.of("hard"), rolledEyes(server, "chests/end_city_treasure"));
        assertEquals(Set.of(), rolledEyes(server, "chests/village/village_desert_house"));
        GatewayConfig.DifficultyConfig easy = GatewayConfig.getInstance().getProfile("easy");
        // The switch only matters once reloadServerResources rebuilds the tables. finally
        // re-enables chest drops and reloads again so other tests get the eye pool back.
        easy.setChestDropsEnabled(false);
        try {
            Gateway_of_doom.reloadServerResources(server);
            assertEquals(Set.of(), rolledEyes(server, "chests/simple_dungeon"));
        } finally {
            easy.setChestDropsEnabled(true);
            Gateway_of_doom.reloadServerResources(server);
        }
    }

    /**
     * Rolls the vanilla table 200 times with a fresh random source and gathers the eye profile ids
     * found. The many rolls make it likely that a pool which rolls only sometimes still appears.
     */
    private static Set<String> rolledEyes(MinecraftServer server, String path) {
        // Both the loot table registry key and the table id use the default "minecraft" namespace.
        LootTable table = server.getLootTable(ResourceKey.create(ResourceKey.createRegistryKey(
                Identifier.withDefaultNamespace("loot_table")), Identifier.withDefaultNamespace(path)));
        Set<String> eyes = new java.util.HashSet<>();
        RandomSource random = RandomSource.create();
        for (int i = 0; i < 200; i++)
            for (ItemStack stack : table.getRandomItems(random)) eyes.add(stack.get(ModComponents.EYE_DATA).profileId());
        return eyes;
    }
}
