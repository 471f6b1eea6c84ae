/*
 * Renders a strain's kobold with its own model and texture, copying the entity's action, action
 * tick and death time into a render state each frame for the model's animation.
 */
package de.selrivik.gateway_of_doom.client;

import de.selrivik.gateway_of_doom.entity.KoboldEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public final class KoboldRenderer extends MobRenderer<KoboldEntity, KoboldRenderer.State, KoboldModel> {
	public static final class State extends LivingEntityRenderState { public int action; public float actionTick; public float deathTick; }
	private final Identifier TEXTURE;

	public KoboldRenderer(EntityRendererProvider.Context context, String strain) {
		super(context, new KoboldModel(strain), 0.35F);
		TEXTURE = Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/kobold_" + strain + ".png");
	}
	@Override public State createRenderState() { return new State(); }
	@Override public Identifier getTextureLocation(State state) { return TEXTURE; }
	/**
	 * Zero disables the tilt applied to dying mobs, leaving the death pose to the model's death
	 * clip.
	 */
	@Override protected float getFlipDegrees() { return 0; }
	@Override public void extractRenderState(KoboldEntity entity, State state, float partial) {
		super.extractRenderState(entity, state, partial);
		state.action = entity.action();
		state.actionTick = entity.actionTick(partial);
		// Stays 0 while alive; adding the partial tick to deathTime lets the death clip advance
		// smoothly between ticks.
		state.deathTick = entity.isAlive() ? 0 : entity.deathTime + partial;
		if (state.deathTick > 0) {
			// No red damage tint and a centered head while dying.
			state.hasRedOverlay = false;
			state.yRot = 0;
			state.xRot = 0;
		}
		// During an action the body follows the action yaw and the head stays centered.
		if (state.action != 0) {
			// This block runs after the death block, so during a dying action the body still turns
			// to the action yaw.
			state.bodyRot = entity.actionYaw();
			state.yRot = 0;
		}
	}
}
