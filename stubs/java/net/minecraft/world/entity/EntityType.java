// Stand-in for Minecraft's EntityType: factory, category, size; Builder; lookup of saved ids.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public static Optional<EntityType<?>> by(ValueInput input) {
        return BuiltInRegistries.ENTITY_TYPE.get(Identifier.parse(input.getStringOr("id", ""))).map(h -> h.value());
    }

    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnReason reason) {
        return by(input).map(type -> {
            Entity entity = type.create(level, reason);
            entity.load(input);
            return entity;
        });
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public boolean fireImmune() { return fireImmune; }
    public String getDescriptionId() { return "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @SuppressWarnings("rawtypes")
    public interface EntityFactory<T extends Entity> {
        T create(EntityType type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f, height = 1.8f;
        private Float eyeHeight;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        /**
         * This, noSave and updateInterval store nothing in this stub, while in Minecraft they set
         * the type's client tracking range, whether it is saved, and how often it sends updates.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }

        public Builder<T> noSave() { return this; }

        public Builder<T> updateInterval(int interval) { return this; }

        @SuppressWarnings("unchecked")
        public <U extends T> EntityType<U> build(ResourceKey<EntityType<?>> key) {
            return (EntityType<U>) new EntityType<>(factory, category, new EntityDimensions(width, height, eyeHeight != null ? eyeHeight : height * 0.85f), fireImmune, key);
        }
    }
}
