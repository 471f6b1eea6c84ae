// Stand-in for Minecraft's ValueInput: reads saved values from an NBT compound.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;

public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    private Optional<Number> num(String key) {
        return tag.get(key) instanceof NumericTag n ? Optional.of(n.value()) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) { return num(key).map(Number::intValue); }
    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }
    public float getFloatOr(String key, float def) { return num(key).map(Number::floatValue).orElse(def); }
    public double getDoubleOr(String key, double def) { return num(key).map(Number::doubleValue).orElse(def); }
    public boolean getBooleanOr(String key, boolean def) { return num(key).map(n -> n.byteValue() != 0).orElse(def); }

    public Optional<String> getString(String key) {
        return tag.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public String getStringOr(String key, String def) {
        return getString(key).orElse(def);
    }

    /**
     * Parses with plain NbtOps, unlike Minecraft's ValueInput, which parses with the
     * registry-aware ops of its context.
     */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        return tag.contains(key) ? codec.parse(NbtOps.INSTANCE, tag.get(key)).result() : Optional.empty();
    }

    public <T> Iterable<T> listOrEmpty(String key, Codec<T> codec) {
        return tag.get(key) instanceof ListTag l ? l.stream().flatMap(t -> codec.parse(NbtOps.INSTANCE, t).result().stream()).toList() : List.of();
    }
}
