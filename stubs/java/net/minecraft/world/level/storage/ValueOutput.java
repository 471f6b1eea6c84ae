// Stand-in for Minecraft's ValueOutput: writes saved values into an NBT compound.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;

public class ValueOutput {
    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public void putInt(String key, int v) { tag.put(key, new NumericTag(v)); }
    public void putFloat(String key, float v) { tag.put(key, new NumericTag(v)); }
    public void putDouble(String key, double v) { tag.put(key, new NumericTag(v)); }
    public void putBoolean(String key, boolean v) { tag.put(key, new NumericTag((byte) (v ? 1 : 0))); }
    public void putString(String key, String v) { tag.put(key, new StringTag(v)); }

    /**
     * A value the codec cannot encode is silently skipped here, while Minecraft's TagValueOutput
     * reports the failure to its problem reporter.
     */
    public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(t -> tag.put(key, t));
    }

    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return v -> codec.encodeStart(NbtOps.INSTANCE, v).result().ifPresent(list::add);
    }

    public interface TypedOutputList<T> {
        void add(T value);
    }
}
