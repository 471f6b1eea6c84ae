/*
 * Connects AzureBladeEntity to AzureBladeModel. Each frame, extractRenderState copies the action,
 * the action tick, the phantom flag and death progress into State, which the model, tint, render
 * type and glow layer all read. Phantoms are tinted blue and drawn partly transparent, dying
 * actors fade through a translucent pass, and an eyes layer redraws the model full-bright, dimmed
 * by the same death alpha.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.entity.AzureBladeEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Renders the Azure Blade with body/death animations and a self-glow layer. */
public final class AzureBladeRenderer extends MobRenderer<AzureBladeEntity, AzureBladeRenderer.State, AzureBladeModel> {
	/**
	 * Per-frame snapshot read by the model and layers; deathTick stays 0 while the entity is
	 * alive.
	 */
	public static final class State extends LivingEntityRenderState { public int action; public float actionTick, deathTick; public boolean phantom; }

	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/azure_blade.png");
	private static final Identifier EYES = Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/azure_blade_eyes.png");

	public AzureBladeRenderer(EntityRendererProvider.Context context) {
		super(context, new AzureBladeModel(), 0.55f);
		// Both textures are requested from the texture manager when the renderer is constructed.
		Minecraft.getInstance().getTextureManager().getTexture(TEXTURE);
		Minecraft.getInstance().getTextureManager().getTexture(EYES);
		addLayer(new EyesLayer<>(this) {
			private final RenderType glow = RenderTypes.eyes(EYES);
			public RenderType renderType() { return glow; }
			@Override public void submit(PoseStack stack, SubmitNodeCollector collector, int light, State state, float yaw, float pitch) {
				// The glow fades with death and drops to 55% for phantoms; if deathAlpha gives 1,
				// a phantom gets b = 140, that is 0xFF8C8C8C.
				float brightness = AzureBladeEntity.deathAlpha(state.deathTick) * (state.phantom ? 0.55F : 1.0F);
				if (state.isInvisible || brightness <= 0.01F) return;
				int b = Math.round(255.0F * brightness);
				// 0xF000F0 is Minecraft's full-bright packed light, so the eye texture glows
				// regardless of world light.
				collector.order(1).submitModel(getParentModel(), state, stack, glow, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFF000000 | b << 16 | b << 8 | b, null, state.outlineColor);
			}
		});
	}

	@Override public State createRenderState() { return new State(); }
	@Override public Identifier getTextureLocation(State state) { return TEXTURE; }
	/**
	 * Zero flip degrees suppress the usual sideways tip-over on death, leaving the death clip to
	 * pose the body.
	 */
	protected float getFlipDegrees() { return 0.0F; }
	/**
	 * ARGB tint: alpha is 144 for phantoms and 255 otherwise, scaled by deathAlpha, with pale blue
	 * RGB for phantoms. A living phantom at alpha 1 gives 0x90A6D8FF.
	 */
	@Override protected int getModelTint(State state) { return Math.round((state.phantom ? 144 : 255) * AzureBladeEntity.deathAlpha(state.deathTick)) << 24 | (state.phantom ? 0xA6D8FF : 0xFFFFFF); }

	/** Dissolving and phantom actors expose alpha through a translucent pass. */
	@Override protected RenderType getRenderType(State state, boolean visible, boolean translucent, boolean glowing) {
		// A tint alpha below 255 only shows through a translucent render type, so phantoms and
		// fading deaths switch to one.
		return visible && (state.phantom || AzureBladeEntity.deathIsFading(state.deathTick))
				? RenderTypes.entityTranslucent(TEXTURE)
				: super.getRenderType(state, visible, translucent, glowing);
	}

	@Override public void extractRenderState(AzureBladeEntity entity, State state, float partial) {
		super.extractRenderState(entity, state, partial);
		state.action = entity.action();
		state.actionTick = entity.actionTick(partial);
		state.phantom = entity.isPhantom();
		// Adding the partial tick smooths death progress between game ticks.
		state.deathTick = entity.isAlive() ? 0.0F : entity.deathTime + partial;
		if (state.deathTick > 0.0F) {
			// While dying, the hurt flash and head look are cleared and the shadow shrinks with
			// the fade.
			state.hasRedOverlay = false; state.yRot = 0; state.xRot = 0;
			state.shadowRadius *= AzureBladeEntity.deathAlpha(state.deathTick);
		}
		// During an action the body faces actionYaw and head yaw is zeroed; animate also skips
		// head look in that case.
		if (state.action != 0) { state.bodyRot = entity.actionYaw(); state.yRot = 0; }
	}
}
