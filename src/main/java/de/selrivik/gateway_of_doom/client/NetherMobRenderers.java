/*
 * Groups renderer subclasses that reuse vanilla creeper, spider and zombie rendering with textures
 * from the gateway_of_doom namespace. The spider swaps the stock eyes layer for one with its own
 * eye texture. The zombie renderer adds a layer that draws a ghast head in one hand, driven by a
 * render state subclass that extractRenderState fills each frame.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.entity.AshenZombieEntity;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.CreeperRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.SpiderEyesLayer;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;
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

public final class NetherMobRenderers {
	private NetherMobRenderers() {}
	private static Identifier texture(String name) {
		return Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/" + name + ".png");
	}

	public static final class EmberCreeper extends CreeperRenderer {
		private static final Identifier TEXTURE = texture("ember_creeper");
		public EmberCreeper(EntityRendererProvider.Context context) { super(context); }
		@Override public Identifier getTextureLocation(CreeperRenderState state) { return TEXTURE; }
	}

	public static final class EmberSpider extends SpiderRenderer<Spider> {
		private static final Identifier TEXTURE = texture("ember_spider");
		private static final RenderType EYES = RenderTypes.eyes(texture("ember_spider_eyes"));
		public EmberSpider(EntityRendererProvider.Context context) {
			super(context);
			// Removing the inherited eyes layer before adding the replacement keeps the spider
			// from drawing two sets of eyes.
			layers.removeIf(layer -> layer instanceof SpiderEyesLayer);
			addLayer(new SpiderEyesLayer<>(this) {
				@Override public RenderType renderType() { return EYES; }
			});
		}
		@Override public Identifier getTextureLocation(LivingEntityRenderState state) { return TEXTURE; }
	}

	public static final class AshenZombie extends ZombieRenderer {
		/**
		 * These fields are set only in extractRenderState, and the hand layer's cast relies on
		 * createRenderState returning this type.
		 */
		public static final class GhastState extends ZombieRenderState { boolean preparing; HumanoidArm grenadeArm; }
		private static final Identifier TEXTURE = texture("ashen_zombie");
		public AshenZombie(EntityRendererProvider.Context context) {
			super(context);
			addLayer(new RenderLayer<>(this) {
				private final Model.Simple grenade = new Model.Simple(GhastHeadRenderer.head(), RenderTypes::entityCutout);
				@Override public void submit(PoseStack stack, SubmitNodeCollector collector, int light, ZombieRenderState state, float yaw, float pitch) {
					var held = (GhastState) state;
					// Nothing is drawn unless the zombie is preparing a throw, and nothing is
					// drawn while it is invisible.
					if (!held.preparing || state.isInvisible) return;
					stack.pushPose();
					// The push and pop around these steps keep the hand transform out of later
					// layers. The head is moved to the chosen arm's hand, raised 0.65, aligned to
					// that arm and scaled to 0.4, then submitted with the vanilla ghast texture.
					getParentModel().translateToHand(state, held.grenadeArm, stack);
					stack.translate(0, 0.65D, 0);
					GhastHeadRenderer.alignInHand(stack, held.grenadeArm == HumanoidArm.RIGHT ? getParentModel().rightArm : getParentModel().leftArm);
					stack.scale(0.4F, 0.4F, 0.4F);
					collector.submitModel(grenade, Unit.INSTANCE, stack, RenderTypes.entityCutout(Identifier.fromNamespaceAndPath("minecraft", "textures/entity/ghast/ghast.png")), light, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor);
					stack.popPose();
				}
			});
		}
		@Override public ZombieRenderState createRenderState() { return new GhastState(); }
		@Override public void extractRenderState(Zombie entity, ZombieRenderState state, float partial) {
			super.extractRenderState(entity, state, partial);
			var held = (GhastState) state;
			// Zombies that are not AshenZombieEntity never show the head, and their grenade arm
			// defaults to the right arm.
			held.preparing = entity instanceof AshenZombieEntity zombie && zombie.isPreparingThrow();
			held.grenadeArm = entity instanceof AshenZombieEntity grenadier ? grenadier.grenadeArm() : HumanoidArm.RIGHT;
		}
		@Override public Identifier getTextureLocation(ZombieRenderState state) { return TEXTURE; }
	}
}
