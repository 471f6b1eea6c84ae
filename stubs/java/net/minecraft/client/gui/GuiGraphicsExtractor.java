// Stand-in for Minecraft's GuiGraphicsExtractor: takes every draw call the mod makes and draws nothing.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int uWidth, int vHeight, int texWidth, int texHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int uWidth, int vHeight, int texWidth, int texHeight, int tint) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }
}
