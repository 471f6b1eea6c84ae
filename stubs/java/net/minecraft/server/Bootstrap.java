// Stand-in for Minecraft's Bootstrap: registers the vanilla entries by loading the classes that hold them.
package net.minecraft.server;

public final class Bootstrap {
    private static final String[] HOLDERS = {"world.level.block.Blocks", "world.level.material.Fluids", "sounds.SoundEvents",
            "core.particles.ParticleTypes", "core.component.DataComponents", "world.entity.EntityTypes", "world.item.Items",
            "world.effect.MobEffects", "world.entity.ai.attributes.Attributes"};
    private static boolean done;

    public static void bootStrap() {
        if (done) return;
        done = true;
        try {
            for (String name : HOLDERS) Class.forName("net.minecraft." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
