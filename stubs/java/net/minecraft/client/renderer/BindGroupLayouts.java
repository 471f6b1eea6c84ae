// Stand-in for Minecraft's BindGroupLayouts: layouts named by string.
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
    public static final String IN_SAMPLER = "in_sampler";

    private BindGroupLayouts() {
    }
}
