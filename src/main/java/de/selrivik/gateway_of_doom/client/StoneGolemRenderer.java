/*
 * Renders the stone golem as a mob. Each frame, extractRenderState copies the entity's action,
 * variant, interpolated action tick and death tick into a reusable State. The model and both
 * layers read the pose from that State. The texture is fixed per renderer instance from the skin
 * name, and every axis is scaled uniformly by the entity's model scale.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.entity.StoneGolemEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.resources.Identifier;

public final class StoneGolemRenderer
		extends MobRenderer<StoneGolemEntity, StoneGolemRenderer.State, StoneGolemModel> {

	public static final class State extends ArmedEntityRenderState {

		public int action;
		public int variant;
		public float actionTick;
		public float deathTick;

	}

	private final Identifier TEXTURE;
	private final ItemModelResolver items;

	public StoneGolemRenderer(EntityRendererProvider.Context context, String skin) {
		super(context, new StoneGolemModel(), 1.3f);
		// The skin name becomes the file name, so a skin "mossy" resolves to
		// gateway_of_doom:textures/entity/mossy.png.
		TEXTURE = Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/" + skin + ".png");
		items = context.getItemModelResolver();
		// The held-item layer draws the hand items that extractArmedEntityRenderState fills in.
		addLayer(new ItemInHandLayer<>(this));
		addLayer(new GolemStoneLayer(this));
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public Identifier getTextureLocation(State state) {
		return TEXTURE;
	}

	protected float getFlipDegrees() {
		return 0f;
	}

	@Override
	protected void scale(State state, PoseStack poseStack) {
		poseStack.scale(StoneGolemEntity.MODEL_SCALE, StoneGolemEntity.MODEL_SCALE, StoneGolemEntity.MODEL_SCALE);
	}

	@Override
	public void extractRenderState(StoneGolemEntity entity, State state, float partialTick) {
		// The super call must come first, because it sets bodyRot, which the action branch below
		// overwrites.
		super.extractRenderState(entity, state, partialTick);
		ArmedEntityRenderState.extractArmedEntityRenderState(entity, state, items, partialTick);
		state.action = entity.action();
		state.variant = entity.variant();
		state.actionTick = entity.actionTick(partialTick);
		// Zero while alive. After death, deathTime 5 with partialTick 0.4 gives 5.4, so the death
		// pose advances smoothly between ticks.
		state.deathTick = entity.isAlive() ? 0f : entity.deathTime + partialTick;

		// While an action plays, the body faces the action's direction.
		if (state.action != 0) {
			state.bodyRot = entity.actionYaw();
			// yRot is zeroed so it adds no extra turn on top of the locked body rotation.
			state.yRot = 0f;
		}
	}

}
