// Stand-in for Minecraft's MobEffect: the attribute modifiers it applies while active.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();

    /**
     * Category and color are ignored here; Minecraft's MobEffect keeps both and returns them from
     * getCategory and getColor.
     */
    protected MobEffect(MobEffectCategory category, int color) {
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return "effect." + id.getNamespace() + "." + id.getPath();
    }

    /**
     * Each modifier is applied with its stored amount; Minecraft scales the amount by the
     * amplifier plus one.
     */
    public void addAttributeModifiers(LivingEntity entity) {
        modifiers.forEach((a, m) -> {
            AttributeInstance i = entity.getAttribute(a);
            if (i != null) i.addOrUpdateTransientModifier(m);
        });
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        modifiers.forEach((a, m) -> {
            AttributeInstance i = entity.getAttribute(a);
            if (i != null) i.removeModifier(m.id());
        });
    }
}
