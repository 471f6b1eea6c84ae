// Stand-in for Minecraft's client: the instance with player, level, gui (open screen), font, textures, resources, sounds; execute runs tasks at once.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final BlockColors blockColors = new BlockColors();
    private EntityRenderDispatcher entityRenderDispatcher;
    private final ResourceManager resourceManager = new ResourceManager("assets");

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public void createEntityRenderers() {
        RenderPipelines.optionalPipelines();
        entityRenderDispatcher = new EntityRenderDispatcher(new EntityRendererProvider.Context());
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /**
     * Minecraft itself queues a task sent from another thread to run later on its render thread.
     */
    public void execute(Runnable task) {
        task.run();
    }
}
