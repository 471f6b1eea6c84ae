// Stand-in for Minecraft's DynamicTexture: a texture over a NativeImage; upload does no GPU work.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
    }

    public void upload() {
    }
}
