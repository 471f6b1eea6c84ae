/*
 * Checks the client renderers for every entity type registered under the gateway_of_doom
 * namespace: each type has one renderer shared by its entities, every portal style can be
 * submitted, and each renderer accepts a frame for a live entity. withLive spawns each entity in
 * the server overworld at 8200, 8200, away from other tests, ticks it once, hands it over and
 * discards it in a finally block, so a failing check leaves no entity behind.
 */
package de.selrivik.gateway_of_doom.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.portal.PortalStyle;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

class ClientRenderTest {
    private static List<EntityType<?>> modTypes() {
        // Starting the host first runs the entrypoints, so the mod's types are in the registry
        // before the namespace filter reads it.
        TestHost.host();
        return BuiltInRegistries.ENTITY_TYPE.stream()
                .filter(t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).getNamespace().equals("gateway_of_doom")).toList();
    }

    private static EntityRenderDispatcher dispatcher() {
        return Minecraft.getInstance().getEntityRenderDispatcher();
    }

    /** Adds a live entity of the type at the client area, hands it over and removes it again. */
    private static void withLive(EntityType<?> type, Consumer<Entity> use) {
        ServerLevel level = TestHost.host().server.overworld();
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        // Placed centred in the block at the world surface height of column 8200, 8200.
        entity.setPos(8200.5, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, 8200, 8200), 8200.5);
        level.addFreshEntity(entity);
        try {
            // One tick before use, so the renderer sees an entity that has run its update at least
            // once.
            entity.tick();
            use.accept(entity);
        } finally {
            entity.discard();
        }
    }

    private static void submit(Entity entity) {
        // Submits at partial tick 0.5 with a fresh pose stack, collector and camera state; success
        // means only that submission does not throw.
        dispatcher().submit(entity, 0.5f, new PoseStack(), new SubmitNodeCollector(), new CameraRenderState());
    }

    @Test
    void clientStartBuiltOneRendererForEveryModEntityType() {
        for (EntityType<?> type : modTypes()) {
            // Two live entities of one type exist at once here, and both must map to the same
            // renderer instance.
            withLive(type, first -> withLive(type, second -> {
                assertNotNull(dispatcher().getRenderer(first), type.toString());
                assertSame(dispatcher().getRenderer(first), dispatcher().getRenderer(second));
            }));
        }
    }

    @Test
    void portalPipelinesAreRegisteredAndEveryPortalStyleIsDrawn() {
        assertTrue(RenderPipelines.optionalPipelines().containsAll(GatewayPortalPipelines.all()));
        for (PortalStyle style : PortalStyle.values()) {
            withLive(ModEntities.GATEWAY_PORTAL, entity -> {
                ((GatewayPortalEntity) entity).setProfile("client_test", 0x33AAFF, style.getId());
                submit(entity);
            });
        }
    }

    @Test
    void everyRendererSubmitsAFrameForALiveEntityOfItsType() {
        for (EntityType<?> type : modTypes()) withLive(type, ClientRenderTest::submit);
    }
}
