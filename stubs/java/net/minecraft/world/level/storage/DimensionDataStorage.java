// Stand-in for Minecraft's DimensionDataStorage: saved data of a level, kept as SNBT files in its data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> loaded = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(SavedDataType<?> type) {
        // Files are SNBT text named namespace_path.snbt, where Minecraft writes compressed NBT
        // .dat files.
        return folder.resolve(type.id().getNamespace() + "_" + type.id().getPath().replace('/', '_') + ".snbt");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) loaded.computeIfAbsent(type, t -> {
            try {
                Path file = file(type);
                // The data fixer type is ignored, so saved data is read as is, without the upgrade
                // Minecraft applies.
                if (Files.exists(file)) return type.codec().parse(NbtOps.INSTANCE, TagParser.parseCompoundFully(Files.readString(file))).getOrThrow();
            } catch (Exception e) {
                System.err.println("Could not load saved data " + type.id() + ": " + e);
            }
            return type.constructor().get();
        });
    }

    @SuppressWarnings("unchecked")
    public void saveAll() {
        loaded.forEach((type, data) -> {
            if (!data.isDirty()) return;
            try {
                Files.createDirectories(folder);
                Files.writeString(file(type), ((SavedDataType<SavedData>) type).codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow().toString());
                data.setDirty(false);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
}
