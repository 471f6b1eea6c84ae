/*
 * Supplies client renderers for two custom mobs: a spider renderer that replaces the standard
 * spider eye layer with one using its own eye texture, and a zombie renderer that adds an
 * end-crystal model in the hand plus an eyes layer. For the zombie, createRenderState hands out a
 * CrystalState, extractRenderState fills its throw flag and arm from the entity each frame, and
 * the crystal layer's submit reads those fields back. The casts to CrystalState depend on
 * createRenderState being the only source of states for this renderer.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.entity.VoidZombieEntity;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.monster.spider.SpiderModel;
import net.minecraft.client.model.monster.zombie.ZombieModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.SpiderEyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;

public final class EndMobRenderers {

    private EndMobRenderers() {
    }

    /**
     * Builds an identifier in the gateway_of_doom namespace; for example "void_spider" becomes
     * textures/entity/void_spider.png.
     */
    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/" + name + ".png");
    }

    public static final class VoidSpider extends SpiderRenderer<Spider> {
        private static final Identifier TEXTURE = texture("void_spider");
        private static final RenderType EYES = RenderTypes.eyes(texture("void_spider_eyes"));

        public VoidSpider(EntityRendererProvider.Context context) {
            super(context);
            // The parent constructor already adds a SpiderEyesLayer; removing it first keeps the
            // default eyes from drawing alongside the replacement added next.
            layers.removeIf(layer -> layer instanceof SpiderEyesLayer);
            // Reuses the spider eye layer's behaviour but returns the custom emissive render type.
            addLayer(new SpiderEyesLayer<SpiderModel>(this) {
                @Override
                public RenderType renderType() {
                    return EYES;
                }
            });
        }

        @Override
        public Identifier getTextureLocation(LivingEntityRenderState state) {
            return TEXTURE;
        }
    }

    public static final class VoidZombie extends ZombieRenderer {
        private static final Identifier TEXTURE = texture("void_zombie");
        private static final RenderType EYES = RenderTypes.eyes(texture("void_zombie_eyes"));

        public VoidZombie(EntityRendererProvider.Context context) {
            super(context);
            addLayer(new RenderLayer<ZombieRenderState, ZombieModel<ZombieRenderState>>(this) {
                private final Model.Simple grenade = new Model.Simple(
                        VoidCrystalRenderer.crystal(), RenderTypes::entityCutout);

                @Override
                public void submit(PoseStack stack, SubmitNodeCollector collector, int light,
                                   ZombieRenderState state, float bodyRot, float headRot) {
                    // This cast is valid because createRenderState below always returns a
                    // CrystalState.
                    CrystalState held = (CrystalState) state;
                    // The crystal is drawn only while a throw is being prepared, and never for an
                    // invisible zombie.
                    if (!held.preparing || state.isInvisible) {
                        return;
                    }
                    // Pushing and popping the pose keeps the hand, offset and scale transforms
                    // from leaking into later layers.
                    stack.pushPose();
                    getParentModel().translateToHand(state, held.grenadeArm, stack);
                    stack.translate(0, 0.65, 0);
                    // The held arm picks which arm part the crystal is aligned to, so it follows
                    // either hand.
                    VoidCrystalRenderer.alignInHand(stack, held.grenadeArm == HumanoidArm.RIGHT
                            ? getParentModel().rightArm : getParentModel().leftArm);
                    stack.scale(0.6f, 0.6f, 0.6f);
                    // Submits the crystal model with the vanilla end crystal texture, a fixed
                    // light value and no hurt overlay, passing the state's outline colour so the
                    // crystal can outline with the mob.
                    collector.submitModel(grenade, Unit.INSTANCE, stack,
                            RenderTypes.entityCutout(Identifier.fromNamespaceAndPath(
                                    "minecraft", "textures/entity/end_crystal/end_crystal.png")),
                            15728880, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor);
                    stack.popPose();
                }
            });
            addLayer(new EyesLayer<ZombieRenderState, ZombieModel<ZombieRenderState>>(this) {
                @Override
                public RenderType renderType() {
                    return EYES;
                }
            });
        }

        @Override
        public ZombieRenderState createRenderState() {
            return new CrystalState();
        }

        @Override
        public void extractRenderState(Zombie entity, ZombieRenderState state, float partialTicks) {
            super.extractRenderState(entity, state, partialTicks);
            CrystalState held = (CrystalState) state;
            // Zombies that are not VoidZombieEntity always get false here, so the crystal layer
            // draws nothing for them.
            held.preparing = entity instanceof VoidZombieEntity zombie && zombie.isPreparingThrow();
            // Falls back to the right arm when the entity has no arm of its own to report.
            held.grenadeArm = entity instanceof VoidZombieEntity zombie ? zombie.grenadeArm() : HumanoidArm.RIGHT;
        }

        /**
         * Extra per-frame state carried from extractRenderState to the crystal layer; both fields
         * are rewritten for every extracted frame.
         */
        public static final class CrystalState extends ZombieRenderState {
            boolean preparing;
            HumanoidArm grenadeArm;
        }

        @Override
        public Identifier getTextureLocation(ZombieRenderState state) {
            return TEXTURE;
        }
    }
}
