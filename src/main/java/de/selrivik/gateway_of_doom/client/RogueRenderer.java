/*
 * Draws the rogue entity with RogueModel. It copies action, death and held-item facts from the
 * entity into its own State in extractRenderState, and the model reads them back in setupAnim.
 * Texture names come from the skin name. The "rogue" skin uses a _poison weapon texture and reuses
 * it as the glow texture. Any other skin gets _daggers and _glow textures and one extra material
 * layer. A vanished entity is not rendered at all.
 */
package de.selrivik.gateway_of_doom.client;

import de.selrivik.gateway_of_doom.entity.RogueEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public final class RogueRenderer
        extends MobRenderer<RogueEntity, RogueRenderer.State, RogueModel> {

    /**
     * Per-frame snapshot read by RogueModel.animate. Action 0 means no action, and deathTick 0
     * means alive.
     */
    public static final class State extends ArmedEntityRenderState {
        public int action;
        public float actionTick;
        public float deathTick;

        public boolean rightItem;
        public boolean leftItem;
    }

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/" + name + ".png");
    }

    /**
     * Base skin texture, returned for the main model pass.
     */
    private final Identifier TEXTURE;
    private final Identifier WEAPONS;
    private final Identifier GLOW;
    private final ItemModelResolver items;

    Identifier weaponTexture() { return WEAPONS; }
    Identifier glowTexture() { return GLOW; }

    public RogueRenderer(EntityRendererProvider.Context context) {
        this(context, "rogue");
    }

    public RogueRenderer(EntityRendererProvider.Context context, String skin) {
        super(context, new RogueModel(), 0.45f);
        TEXTURE = texture(skin);
        // For example, skin "rogue" gives weapon texture rogue_poison, while skin "shade" gives
        // shade_daggers and glow shade_glow.
        WEAPONS = texture(skin + ("rogue".equals(skin) ? "_poison" : "_daggers"));
        GLOW = "rogue".equals(skin) ? WEAPONS : texture(skin + "_glow");
        // The material layers are added before ItemInHandLayer, so held items are drawn after
        // them.
        addLayer(new RogueMaterialLayer(this, false));
        addLayer(new RogueMaterialLayer(this, true));
        if (!"rogue".equals(skin)) addLayer(new RogueMaterialLayer(this, true, true));
        // Kept for extractRenderState, which needs it to resolve held item models.
        items = context.getItemModelResolver();
        addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(RogueEntity entity, Frustum frustum, double x, double y, double z, float partialTicks) {
        // The vanish check comes first, so the frustum test is skipped for vanished rogues.
        return !entity.isVanished() && super.shouldRender(entity, frustum, x, y, z, partialTicks);
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return TEXTURE;
    }

    /**
     * Zero means the renderer adds no tip-over rotation on death. The model's "death" clip handles
     * the fall instead.
     */
    protected float getFlipDegrees() {
        return 0.0f;
    }

    @Override
    public void extractRenderState(RogueEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        ArmedEntityRenderState.extractArmedEntityRenderState(
                entity, state, items, partialTicks);
        state.action = entity.action();
        state.actionTick = entity.actionTick(partialTicks);
        // Stays 0 while alive, which RogueModel reads as not dead. Adding partialTicks keeps the
        // death clip smooth between ticks.
        state.deathTick = entity.isAlive() ? 0.0f : entity.deathTime + partialTicks;
        // Maps main and off hand to right and left by the main arm. For a left-handed rogue, the
        // main-hand item sets leftItem.
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack rightStack = right ? entity.getMainHandItem() : entity.getOffhandItem();
        ItemStack leftStack = right ? entity.getOffhandItem() : entity.getMainHandItem();
        state.rightItem = !rightStack.isEmpty();
        state.leftItem = !leftStack.isEmpty();
        // While an action runs, the body's yaw is replaced by the action yaw, so the action plays
        // in a fixed direction.
        if (state.action != 0) {
            state.bodyRot = entity.actionYaw();
            // During an action the body faces the action yaw and the head stays aligned with it.
            state.yRot = 0.0f;
        }
    }
}
