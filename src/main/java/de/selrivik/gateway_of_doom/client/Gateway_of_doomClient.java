/*
 * Client entry point. On initialization it registers a disconnect hook, a renderer for each mod
 * entity type, and receivers for three server-to-client payloads. Each payload handler moves its
 * work onto the client thread through execute before touching screens or config state. Config
 * snapshots that arrive from the server feed GatewayConfig, and refreshCreativeTab then rebuilds
 * the mod's creative tab so its contents follow the new snapshot.
 */
package de.selrivik.gateway_of_doom.client;

import de.selrivik.gateway_of_doom.bramblebacktest.client.EntanglingRootRenderer;
import de.selrivik.gateway_of_doom.bramblebacktest.client.RunenwurzRenderer;
import de.selrivik.gateway_of_doom.client.screen.GatewayConfigScreen;
import de.selrivik.gateway_of_doom.client.screen.PortalContentScreen;
import de.selrivik.gateway_of_doom.client.screen.WardMapScreen;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.item.ModItems;
import de.selrivik.gateway_of_doom.network.ConfigSyncS2CPayload;
import de.selrivik.gateway_of_doom.network.OpenConfigS2CPayload;
import de.selrivik.gateway_of_doom.network.OpenWardMapS2CPayload;
import de.selrivik.gateway_of_doom.phoenixtest.client.VoidwingRenderer;
import de.selrivik.gateway_of_doom.sensenmanntest.client.SensenmannRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;

public class Gateway_of_doomClient implements ClientModInitializer {
    /**
     * Returns without effect while no level or player exists, because the rebuild needs the
     * level's enabled features and registry access.
     */
    public static void refreshCreativeTab() {
        // Any exception from the lookup or the rebuild is swallowed, so a failed refresh never
        // reaches the caller, such as the config-sync handler.
        try {
            Minecraft client = Minecraft.getInstance();
            if (client.level == null || client.player == null) return;
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(ModItems.GATEWAY_GROUP_KEY.identifier());
            if (tab != null) {
                // The false flag leaves out permission-gated entries when the tab is rebuilt.
                tab.buildContents(new CreativeModeTab.ItemDisplayParameters(client.level.enabledFeatures(), false, client.level.registryAccess()));
            }
        } catch (Exception ignored) {}
    }

    @Override public void onInitializeClient() {
        // Clears the received config snapshot and any pending save from the config screen, so
        // nothing from one server carries over to the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            GatewayConfig.clearClientSnapshot();
            GatewayConfigScreen.clearPendingSave();
        });
        // These four entity types register their renderers through their own static methods
        // instead of the direct calls below.
        SensenmannRenderer.register();
        RunenwurzRenderer.register();
        EntanglingRootRenderer.register();
        VoidwingRenderer.register();
        // Projectiles reuse the vanilla thrown-item renderer, which draws the entity's item as a
        // sprite.
        EntityRenderers.register(ModEntities.THROWN_GATEWAY, ThrownItemRenderer::new);
        EntityRenderers.register(ModEntities.KOBOLD_WATER_BOLT, ThrownItemRenderer::new);
        EntityRenderers.register(ModEntities.SPIDER_WEB_SHOT, ThrownItemRenderer::new);
        EntityRenderers.register(ModEntities.AZURE_STAR, AzureStarRenderer::new);
        EntityRenderers.register(ModEntities.GHAST_HEAD, GhastHeadRenderer::new);
        EntityRenderers.register(ModEntities.VOID_CRYSTAL, VoidCrystalRenderer::new);
        EntityRenderers.register(ModEntities.SPIDER_WEB, SpiderWebRenderer::new);
        EntityRenderers.register(ModEntities.GATEWAY_PORTAL, GatewayPortalEntityRenderer::new);
        // One StoneGolemRenderer class serves all three golems, and the string picks the variant.
        EntityRenderers.register(ModEntities.MOSS_GOLEM, context -> new StoneGolemRenderer(context, "moss_golem"));
        EntityRenderers.register(ModEntities.EMBER_GOLEM, context -> new StoneGolemRenderer(context, "ember_golem"));
        EntityRenderers.register(ModEntities.VOID_GOLEM, context -> new StoneGolemRenderer(context, "void_golem"));
        // The golem's thrown stone is drawn at 2.8 times the normal sprite scale, without
        // full-bright lighting.
        EntityRenderers.register(ModEntities.GOLEM_STONE, context -> new ThrownItemRenderer<>(context, 2.8f, false));
        EntityRenderers.register(ModEntities.AZURE_BLADE, AzureBladeRenderer::new);
        // The kobold, rogue, creeper, spider and phantom variants likewise share renderer classes
        // keyed by a name string.
        EntityRenderers.register(ModEntities.KOBOLD_FIGHTER, context -> new KoboldRenderer(context, "fighter"));
        EntityRenderers.register(ModEntities.KOBOLD_HUNTER, context -> new KoboldRenderer(context, "hunter"));
        EntityRenderers.register(ModEntities.KOBOLD_MAGE, context -> new KoboldRenderer(context, "mage"));
        EntityRenderers.register(ModEntities.CINDER_WRAITH, CinderWraithRenderer::new);
        EntityRenderers.register(ModEntities.ROGUE, RogueRenderer::new);
        EntityRenderers.register(ModEntities.VOID_ROGUE, context -> new RogueRenderer(context, "void_rogue"));
        EntityRenderers.register(ModEntities.EMBER_ROGUE, context -> new RogueRenderer(context, "ember_rogue"));
        EntityRenderers.register(ModEntities.VOID_CREEPER, context -> new CreeperVariantRenderer(context, "void_creeper"));
        EntityRenderers.register(ModEntities.BONEWEAVER, context -> new SpiderVariantRenderer(context, "boneweaver"));
        EntityRenderers.register(ModEntities.SKELETON_CREEPER, context -> new CreeperVariantRenderer(context, "skeleton_creeper"));
        EntityRenderers.register(ModEntities.EMBER_CREEPER, NetherMobRenderers.EmberCreeper::new);
        EntityRenderers.register(ModEntities.VOID_PHANTOM, context -> new PhantomVariantRenderer(context, "void_phantom"));
        EntityRenderers.register(ModEntities.EMBER_PHANTOM, context -> new PhantomVariantRenderer(context, "ember_phantom"));
        EntityRenderers.register(ModEntities.EMBER_SPIDER, NetherMobRenderers.EmberSpider::new);
        EntityRenderers.register(ModEntities.VOID_SPIDER, EndMobRenderers.VoidSpider::new);
        EntityRenderers.register(ModEntities.ASHEN_ZOMBIE, NetherMobRenderers.AshenZombie::new);
        EntityRenderers.register(ModEntities.VOID_ZOMBIE, EndMobRenderers.VoidZombie::new);
        // The json is read on the network thread, while parsing and opening the screen run on the
        // client thread through execute.
        ClientPlayNetworking.registerGlobalReceiver(OpenConfigS2CPayload.TYPE, (payload, context) -> {
            String json = payload.json();
            context.client().execute(() -> context.client().gui.setScreen(PortalContentScreen.initialScreen(GatewayConfig.parse(json))));
        });
        // A sync is first offered to the config screen as save feedback. If the screen consumes
        // it, the snapshot is not adopted and the tab is not rebuilt.
        ClientPlayNetworking.registerGlobalReceiver(ConfigSyncS2CPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            if (GatewayConfigScreen.handleSaveFeedback(payload.json())) return;
            GatewayConfig.acceptClientSnapshot(payload.json());
            refreshCreativeTab();
        }));
        // The ward map screen is built straight from the payload on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(OpenWardMapS2CPayload.TYPE, (payload, context) -> context.client().execute(() -> context.client().gui.setScreen(new WardMapScreen(payload))));
    }
}
