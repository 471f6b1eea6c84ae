/*
 * Draws the four flat portal styles as textured quads submitted to a SubmitNodeCollector. submit
 * lifts the pose to a per-style centre height and turns it to the camera's yaw, then hands off to
 * one style method. Each style method stacks sprite layers, per-vertex reveal masks and the shared
 * mote and ring effects. Every sprite goes through layer, which may submit an opaque depth pass
 * and a translucent pass. draw splits each quad into a grid of cells whose corner alpha comes from
 * a Reveal, and point maps those corners into a gutter-padded atlas frame.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class FlatPortalRenderer {
    /**
     * One full turn in radians, used for the sturmsog bob period and the burst ring segments.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    /**
     * Describes one texture atlas: a columns by rows grid of frames, each tile pixels square, with
     * gutter pixels of padding on every side of a tile.
     */
    private record Sprite(Identifier texture, int columns, int rows, int tile, int frames,
            float fps, int gutter) {
        /**
         * Builds the texture path from the name and always uses a gutter of 2 pixels.
         */
        Sprite(String name, int columns, int rows, int tile, int frames, float fps) {
            this(
                    Identifier.fromNamespaceAndPath("gateway_of_doom",
                            "textures/entity/flat/" + name + ".png"),
                    columns, rows, tile, frames, fps, 2
            );
        }

        /**
         * A rate of zero always gives frame 0; otherwise floorMod keeps the index in range even
         * for negative ages, e.g. age 2.5 at 8 fps gives floor 20, and 20 mod 19 is frame 1.
         */
        int frame(float age) {
            return fps == 0.0F ? 0 : Math.floorMod((int) Math.floor(age * fps), frames);
        }
    }

    private static final Sprite STONES =
            new Sprite("rune_stones_hd", 5, 4, 256, 19, 0.0F);
    private static final Sprite RUNES =
            new Sprite("rune_glow_hd", 5, 4, 256, 19, 0.0F);
    /**
     * Uses the canonical constructor so this single 1024-pixel tile gets a gutter of 0 instead of
     * 2.
     */
    private static final Sprite FIRE =
            new Sprite(Identifier.fromNamespaceAndPath("gateway_of_doom",
                    "textures/entity/flat/rune_fire_hd.png"), 1, 1, 1024, 1, 0.0F, 0);
    /**
     * A 72-frame loop split over two 6 by 6 sheets; frame f is drawn from sheet f / 36, cell f %
     * 36.
     */
    private static final Sprite[] STORM = {
            new Sprite("maelstrom_hd_0", 6, 6, 512, 36, 0.0F),
            new Sprite("maelstrom_hd_1", 6, 6, 512, 36, 0.0F)
    };
    private static final Sprite[] GOLD = {
            new Sprite("golden_rune_hd_0", 6, 6, 512, 36, 0.0F),
            new Sprite("golden_rune_hd_1", 6, 6, 512, 36, 0.0F)
    };
    private static final Sprite BONE =
            new Sprite("necro_bone_hd", 1, 1, 1024, 1, 0.0F);
    private static final Sprite EYES =
            new Sprite("necro_eyes_hd", 1, 1, 1024, 1, 0.0F);
    private static final Sprite SEAL =
            new Sprite("necro_seal_hd", 1, 1, 1024, 1, 0.0F);
    /**
     * Texture for beams, motes and the burst ring, all of which sample it only at UV 0.5, 0.5.
     */
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath(
            "gateway_of_doom", "textures/entity/necromancer_white.png");

    /**
     * Must accept exactly the styles handled by the switch in submit, because any other style
     * reaches the throwing default there.
     */
    static boolean supports(String style) {
        return "ashenrift".equals(style) || "sturmsog".equals(style)
                || "golden_gate".equals(style) || "necromancer".equals(style);
    }

    static void submit(GatewayPortalEntityRenderer.GatewayPortalRenderState state,
            PoseStack stack, SubmitNodeCollector collector, Quaternionf camera) {
        // A zero or negative scale draws nothing and pushes no pose.
        if (state.portalScale <= 0.0F) return;

        // The default case covers necromancer, at 2.8.
        double center = switch (state.portalStyle) {
            case "ashenrift" -> 2.35;
            case "sturmsog" -> 2.55;
            case "golden_gate" -> 2.65;
            default -> 2.8;
        };
        // Converts ticks to seconds at 20 ticks per second.
        float time = state.ageInTicks / 20.0F;
        if ("ashenrift".equals(state.portalStyle)) {
            // Bobs ashenrift up and down by at most 0.07.
            center += Math.sin(time * 0.52) * 0.07;
        }
        if ("sturmsog".equals(state.portalStyle)) {
            // Bobs sturmsog by at most 0.04 with a period of 6 seconds.
            center += Math.sin(time * TAU / 6.0F) * 0.04;
        }

        stack.pushPose();
        stack.translate(0.0, center, 0.0);
        // Only the yaw is taken from the camera, so the portal turns horizontally toward the
        // viewer but stays upright.
        float yaw = camera.getEulerAnglesYXZ(new Vector3f()).y;
        stack.rotate(Axis.YP.rotation(yaw));

        switch (state.portalStyle) {
            case "ashenrift" -> runestone(state, stack, collector);
            case "sturmsog" -> maelstrom(state, stack, collector);
            case "golden_gate" -> golden(state, stack, collector);
            case "necromancer" -> necromancer(state, stack, collector);
            // Styles that supports rejects end here with an exception.
            default -> throw new IllegalArgumentException(state.portalStyle);
        }
        stack.popPose();
    }

    private static void runestone(
            GatewayPortalEntityRenderer.GatewayPortalRenderState state, PoseStack stack,
            SubmitNodeCollector collector) {
        float raw = state.ashenProgress;
        float time = state.ashenTime;
        // While closing, the stones stay fully revealed and the shrinking comes from scaling
        // instead; while opening, raw progress drives the reveal.
        float reveal = state.ashenClosing ? 1.0F : raw;
        if (raw <= 0.001F) return;
        // The surge scale applies only once opening is at least 0.96 complete, e.g. raw 0.5 keeps
        // surge at 1.
        float surge = !state.ashenClosing && raw >= 0.96F ? state.waveSurgeScale : 1.0F;
        // Smoothstep of raw, e.g. raw 0.25 gives 0.0625 * 2.5 = 0.15625.
        float ease = raw * raw * (3.0F - 2.0F * raw);

        stack.pushPose();
        if (state.ashenClosing) {
            // Closing squeezes width by ease squared, with a floor of 0.008 so a sliver stays, and
            // height by raw * 2.5 capped at 1, so height only drops once raw is below 0.4; e.g.
            // raw 0.2 gives ease 0.104, width 0.68 * 0.0108 and height 0.68 * 0.5.
            stack.scale(0.68F * Math.max(0.008F, ease * ease),
                    0.68F * Math.min(1.0F, raw * 2.5F), 1.0F);
        } else {
            stack.scale(0.68F, 0.68F, 1.0F);
        }
        for (int i = 0; i < AshenRiftModel.STONES.length; i++) {
            AshenRiftModel.Stone rock = AshenRiftModel.STONES[i];
            AshenRiftAnimation.StonePose pose = AshenRiftAnimation.stone(rock, reveal, time);
            // The quad is square, with a half size of 0.56 times the stone's larger side.
            float size = Math.max(rock.width(), rock.height()) * 0.56F;
            stack.pushPose();
            stack.translate(pose.x() * surge, pose.y() * surge, 0.025F);
            stack.rotate(Axis.ZP.rotation(pose.roll()));
            // The cosine of yaw and pitch narrows the flat sprite to suggest turning; the floors
            // of 0.4 and 0.25 keep it from collapsing to a line.
            stack.scale(Math.max(0.4F, (float) Math.cos(pose.yaw())),
                    Math.max(0.25F, (float) Math.cos(pose.pitch())), 1.0F);
            // Stone i draws atlas frame i, so the order of AshenRiftModel.STONES picks the frames.
            layer(stack, collector, STONES, i, size, size, 0.02F, 0xFFFFFF, false, true,
                    constant(1.0F));
            // Only stones with a rune index of 0 or more get the glow, drawn slightly in front at
            // z 0.024 and tinted with the portal colour; its alpha flickers between 0.47 and 0.67
            // times the stone's charge.
            if (rock.rune() >= 0) {
                layer(stack, collector, RUNES, i, size, size, 0.024F, state.color, false, false,
                        constant((0.57F + 0.10F * (float) Math.sin(time * 0.8F + rock.phase()))
                                * pose.charge()));
            }
            stack.popPose();
        }
        stack.popPose();

        stack.pushPose();
        // The fire and effects use the same closing factors as the stones but without the 0.68
        // base scale, and the surge applies to them at every stage.
        stack.scale(surge * (state.ashenClosing ? ease * ease : 1.0F),
                surge * (state.ashenClosing ? Math.min(1.0F, raw * 2.5F) : 1.0F), 1.0F);
        // Fire appears once the reveal passes 0.34; while closing the reveal is 1, so the fire is
        // always drawn.
        if (reveal > 0.34F) {
            stack.pushPose();
            stack.scale(0.88F, 0.88F, 1.0F);
            stack.rotate(Axis.ZP.rotation(-time * 0.52F));
            // Below a reveal of 0.96 a 16 by 16 mask is used; its sample positions are divided by
            // 0.68, the stone group's scale, before being passed to fireReveal.
            layer(stack, collector, FIRE, 0, 2.16F, 2.16F, 0.0F, state.color,
                    true, true, reveal >= 0.96F ? constant(1.0F) : new Reveal(
                            16, (px, py) -> AshenRiftAnimation.fireReveal(
                            px / 0.68F, py / 0.68F, reveal, time),
                            2.16F, 2.16F));
            stack.popPose();
        }
        effects(stack, collector, time, raw, state.ashenClosing, state.color, 0.0F,
                state.ashenPulse, 1.6F);
        stack.popPose();
    }

    private static void maelstrom(
            GatewayPortalEntityRenderer.GatewayPortalRenderState state, PoseStack stack,
            SubmitNodeCollector collector) {
        float p = state.stormProgress;
        if (p <= 0.0F) return;
        float time = state.stormTime;
        // close climbs from 0 to 1 as progress falls during closing, and stays 0 while opening.
        float close = state.stormClosing ? 1.0F - p : 0.0F;
        stack.pushPose();
        stack.scale(state.waveSurgeScale, state.waveSurgeScale, 1.0F);
        // The mask samples each corner's radius, normalised by the 2.4 half size, and its polar
        // angle; once the portal is fully open and not closing, a constant mask replaces it.
        Reveal mask = state.stormClosing || p < 0.995F ? new Reveal(
                16, (x, y) -> SturmsogTransition.opacity(
                (float) Math.hypot(x, y) / 2.4F, (float) Math.atan2(y, x),
                p, time, state.stormClosing), 2.4F, 2.4F) : constant(1.0F);
        // Plays 12 frames per second over the 72-frame loop, and closing adds close squared times
        // 1.5 seconds so the swirl jumps ahead; e.g. time 3.5 while open gives frame 42, which is
        // sheet 1, cell 6.
        int frame = Math.floorMod((int) Math.floor(
                (time + close * close * 1.5F) * 12.0F), 72);
        layer(stack, collector, STORM[frame / 36], frame % 36, 2.4F, 2.4F,
                0.0F, state.color, true, true, mask);
        effects(stack, collector, time, p, state.stormClosing, state.color,
                0.0F, Float.POSITIVE_INFINITY, 2.3F);
        stack.popPose();
    }

    private static void golden(
            GatewayPortalEntityRenderer.GatewayPortalRenderState state, PoseStack stack,
            SubmitNodeCollector collector) {
        float p = state.goldProgress;
        if (p <= 0.0F) return;
        float time = state.goldTime;
        stack.pushPose();
        stack.scale(state.waveSurgeScale, state.waveSurgeScale, 1.0F);
        // Unlike sturmsog, the radius is normalised by GoldenGateRenderer.RADIUS rather than by
        // the 2.6 half size, and the mask is dropped from progress 0.94.
        Reveal mask = state.goldClosing || p < 0.94F ? new Reveal(
                16, (x, y) -> GoldenGateRenderer.opacity(
                (float) Math.hypot(x, y) / GoldenGateRenderer.RADIUS, p, state.goldClosing),
                2.6F, 2.6F) : constant(1.0F);
        // Same 72-frame loop at 12 fps as sturmsog, but without the closing speed-up.
        int frame = Math.floorMod((int) Math.floor(time * 12.0F), 72);
        layer(stack, collector, GOLD[frame / 36], frame % 36, 2.6F, 2.6F,
                0.0F, state.color, true, true, mask);
        effects(stack, collector, time, p, state.goldClosing, state.color, 0.0F,
                Float.POSITIVE_INFINITY, 2.55F);
        stack.popPose();
    }

    private static void necromancer(
            GatewayPortalEntityRenderer.GatewayPortalRenderState state, PoseStack stack,
            SubmitNodeCollector collector) {
        float p = state.necroProgress;
        if (p <= 0.0F) return;
        float time = state.necroTime;
        float close = state.necroClosing ? 1.0F - p : 0.0F;
        float charge = state.necroCharge;
        float surge = NecromancerRenderer.release(state.necroSurge);
        // Three separate fades drive the seal, the skulls and the seal sweep; e.g. opening at p
        // 0.12 gives opacity 0.5, alpha 0, so the skull is still hidden, and a reveal of about
        // 0.003.
        float opacity = state.necroClosing ? 1.0F - ramp(close, 0.48F, 1.0F)
                : ramp(p, 0.02F, 0.22F);
        float alpha = state.necroClosing ? 1.0F - ramp(close, 0.28F, 0.90F)
                : ramp(p, 0.30F, 0.65F);
        float reveal = state.necroClosing ? 1.0F - ramp(close, 0.05F, 0.95F)
                : ramp(p, 0.10F, 0.76F);
        stack.pushPose();
        stack.scale(state.waveSurgeScale, state.waveSurgeScale, 1.0F);
        layer(stack, collector, SEAL, 0, 2.65F, 2.65F, 0.0F, state.color,
                false, true, reveal >= 0.999F ? constant(opacity) : new Reveal(
                        16, (x, y) -> {
                    // sweeps the seal in around the circle as reveal advances
                    float angle = (float) ((Math.atan2(y, x) + Math.PI) / (Math.PI * 2.0));
                    // Maps the polar angle to 0..1 and shows corners whose angle is below reveal -
                    // 0.06, with a soft edge up to reveal; e.g. at reveal 0.5, angle 0.3 is fully
                    // shown and angle 0.6 is hidden.
                    return opacity * (1.0F - ramp(angle, reveal - 0.06F, reveal));
                }, 2.65F, 2.65F));
        stack.popPose();

        // Sets how open the eyes are: charge narrows them, surge widens them, and a small sine
        // makes them breathe; e.g. zero charge, zero surge and zero sine give 0.92.
        float aperture = 0.92F - 0.22F * charge + 0.15F * surge + 0.04F * (float) Math.sin(time * 1.8F);
        // Darkens the portal colour by a pulsing factor; e.g. zero charge and a sine of 1 give
        // 0.96.
        int pulse = shade(state.color, 0.86F + 0.10F * (float) Math.sin(time * 2.1F)
                + 0.04F * charge);
        // The skull grows from 0.90 to 1.0 while opening and shrinks to 0.68 of that while
        // closing; the wave surge is folded in here because the seal's surge scale was popped.
        float size = (0.90F + 0.10F * ramp(p, 0.28F, 0.80F))
                * (1.0F - 0.32F * ramp(close, 0.20F, 0.95F)) * state.waveSurgeScale;
        stack.pushPose();
        // The skull rises from 0.65 below the centre to the centre as p goes from 0.25 to 0.78.
        stack.translate(0.0F, -0.65F * (1.0F - ramp(p, 0.25F, 0.78F)), 0.025F);
        stack.scale(size, size, 1.0F);
        skull(stack, collector, pulse, alpha, aperture);
        stack.popPose();

        for (int i = 0; i < 4; i++) {
            Vec3 orbit = NecromancerRenderer.orbitPosition(i, time, state.waveSurgeScale,
                    p, state.necroClosing);
            // The small orbiting skulls fade in early in opening and fade out between close 0.57
            // and 0.86.
            float ghost = opacity * ramp(p, 0.00F, 0.15F)
                    * (1.0F - ramp(close, 0.57F, 0.86F));
            stack.pushPose();
            stack.translate(orbit.x, orbit.y, 0.035F);
            stack.scale(0.17F, 0.17F, 1.0F);
            skull(stack, collector, pulse, ghost, aperture);
            stack.popPose();

            // Beam strength adds an opening bump between p 0.12 and 0.95, charge * 0.6, and close
            // * (1 - close) * 2, which peaks at 0.5 when close is 0.5.
            float beam = (1.0F - ramp(p, 0.70F, 0.95F)) * ramp(p, 0.12F, 0.38F)
                    + charge * 0.6F + close * (1.0F - close) * 2.0F;
            if (beam > 0.01F) {
                // Copied into final locals so the geometry lambda can capture them.
                float x = (float) orbit.x;
                float y = (float) orbit.y;
                float intensity = Math.min(beam, 1.0F) * opacity;
                float phase = time + i;
                collector.submitCustomGeometry(stack, FlatPortalRenderTypes.type(WHITE, false, false),
                        (entry, consumer) -> beam(entry, consumer, x, y, state.color, intensity, phase));
            }
        }
        // Runs without its own pose push, so the effects use the yaw-turned pose from submit with
        // no wave surge scaling.
        effects(stack, collector, time, p, state.necroClosing, state.color, charge,
                state.necroSurge, 2.70F);
    }

    private static void skull(PoseStack stack, SubmitNodeCollector collector, int color,
            float alpha, float aperture) {
        // Skulls that are almost fully transparent are skipped.
        if (alpha < 0.003F) return;
        layer(stack, collector, BONE, 0, 1.8F, 1.8F, 0.0F, 0xFFFFFF, false, true, constant(alpha));
        stack.pushPose();
        // Scales the eyes vertically about the line y 0.333 rather than the origin, so a smaller
        // aperture closes them around that line.
        stack.translate(0.0F, 0.333F, 0.0F);
        stack.scale(1.0F, aperture, 1.0F);
        stack.translate(0.0F, -0.333F, 0.0F);
        layer(stack, collector, EYES, 0, 1.8F, 1.8F, 0.004F, color, false, true, constant(alpha));
        stack.popPose();
    }

    /**
     * Holds (grid + 1) squared corner alphas from 0 to 255 in row-major order, which draw reads
     * per cell.
     */
    private static final class Reveal {
        final int grid;
        final int[] alpha;

        /**
         * One cell with four equal corners.
         */
        Reveal(float all) {
            grid = 1;
            alpha = new int[4];
            Arrays.fill(alpha, byteAlpha(all));
        }

        Reveal(int grid, Opacity opacity, float halfX, float halfY) {
            this.grid = grid;
            alpha = new int[(grid + 1) * (grid + 1)];
            for (int y = 0; y <= grid; y++) {
                for (int x = 0; x <= grid; x++) {
                    // Maps corner index 0..grid onto -halfX..halfX; e.g. grid 16 and x 4 give -0.5
                    // * halfX.
                    float px = (2.0F * x / grid - 1.0F) * halfX;
                    float py = (2.0F * y / grid - 1.0F) * halfY;
                    alpha[y * (grid + 1) + x] = byteAlpha(opacity.at(px, py));
                }
            }
        }
    }

    /**
     * Gives the opacity at a position in the layer's local units.
     */
    @FunctionalInterface
    private interface Opacity {
        float at(float x, float y);
    }

    private static Reveal constant(float all) {
        return new Reveal(all);
    }

    /**
     * Scales to 0..255, truncates and clamps, e.g. 0.5 gives 127, and any value below 0 or above 1
     * gives 0 or 255.
     */
    private static int byteAlpha(float value) {
        return Math.max(0, Math.min(255, (int) (255.0F * value)));
    }

    /**
     * With depth set, an extra pass is submitted with the render type's third flag true, drawing
     * only cells whose four corners are all 255; the translucent pass is submitted for every layer
     * except STONES with depth.
     */
    private static void layer(PoseStack stack, SubmitNodeCollector collector, Sprite sprite,
            int frame, float halfX, float halfY, float z, int color, boolean emissive,
            boolean depth, Reveal reveal) {
        if (depth) {
            collector.submitCustomGeometry(stack,
                    FlatPortalRenderTypes.type(sprite.texture, emissive, true),
                    (pose, consumer) -> draw(pose, consumer, sprite, frame,
                            halfX, halfY, z, color, reveal, true));
        }
        // stones with a depth pass get no separate translucent pass
        if (!depth || sprite != STONES) {
            collector.submitCustomGeometry(stack,
                    FlatPortalRenderTypes.type(sprite.texture, emissive, false),
                    (pose, consumer) -> draw(pose, consumer, sprite, frame,
                            halfX, halfY, z, color, reveal, false));
        }
    }

    private static void draw(PoseStack.Pose pose, VertexConsumer consumer, Sprite sprite,
            int frame, float halfX, float halfY, float z, int color, Reveal reveal, boolean solid) {
        int grid = reveal.grid;
        int[] alpha = reveal.alpha;
        for (int y = 0; y < grid; y++) {
            for (int x = 0; x < grid; x++) {
                int i0 = y * (grid + 1) + x;
                int i1 = i0 + 1;
                int i2 = i0 + grid + 1;
                int i3 = i2 + 1;
                // Cells with all four corners at 0 emit nothing.
                if ((alpha[i0] | alpha[i1] | alpha[i2] | alpha[i3]) == 0) continue;
                // The solid pass skips any cell that is not fully opaque at every corner, leaving
                // partial cells to the translucent pass.
                if (solid && (alpha[i0] != 255 || alpha[i1] != 255
                        || alpha[i2] != 255 || alpha[i3] != 255)) continue;
                // Corners are emitted in the order i0, i1, i3, i2, so the quad winds around the
                // cell instead of crossing it.
                point(pose, consumer, sprite, frame, x / (float) grid, y / (float) grid,
                        halfX, halfY, z, color, alpha[i0]);
                point(pose, consumer, sprite, frame, (x + 1) / (float) grid, y / (float) grid,
                        halfX, halfY, z, color, alpha[i1]);
                point(pose, consumer, sprite, frame, (x + 1) / (float) grid, (y + 1) / (float) grid,
                        halfX, halfY, z, color, alpha[i3]);
                point(pose, consumer, sprite, frame, x / (float) grid, (y + 1) / (float) grid,
                        halfX, halfY, z, color, alpha[i2]);
            }
        }
    }

    private static void point(PoseStack.Pose pose, VertexConsumer consumer, Sprite sprite,
            int frame, float x, float y, float halfX, float halfY, float z,
            int color, int alpha) {
        // samples inside the gutter-padded cell of the atlas frame
        float cell = sprite.tile + 2f * sprite.gutter;
        // Takes the frame's column times the padded cell width, adds the gutter and half a texel,
        // then spans tile - 1 texels so samples stay on texel centres; e.g. tile 512, gutter 2 and
        // frame 7 in 6 columns start at (516 + 2.5) / 3096.
        float u = (frame % sprite.columns * cell + sprite.gutter + 0.5f + x * (sprite.tile - 1))
                / (sprite.columns * cell);
        // The row is frame / columns, and y is flipped because texture rows run downward.
        float v = (frame / sprite.columns * cell + sprite.gutter + 0.5f + (1.0f - y) * (sprite.tile - 1))
                / (sprite.rows * cell);
        // Maps cell coordinates 0..1 onto -half..half.
        vertex(pose, consumer, (2.0f * x - 1.0f) * halfX, (2.0f * y - 1.0f) * halfY,
                z, u, v, color, alpha);
    }

    private static void effects(PoseStack stack, SubmitNodeCollector collector, float time,
            float progress, boolean closing, int color, float necroCharge, float necroSurge,
            float radius) {
        float burst = NecromancerRenderer.release(necroSurge);
        // A fully open portal with no charge and no burst skips the submission entirely.
        if (progress >= 0.999F && necroCharge <= 0.01F && burst <= 0.0F) return;
        int quads = 12;
        collector.submitCustomGeometry(stack,
                FlatPortalRenderTypes.type(WHITE, false, false), (pose, consumer) -> {
                    float life = ramp(progress, 0.00F, 0.15F);
                    // Motes are strongest early in opening or late in closing, and charge adds to
                    // that.
                    float open = (1.0F - progress) * 0.65F + necroCharge * 0.70F;
                    if (open > 0.01F) {
                        for (int i = 0; i < quads; i++) {
                            // Steps of the golden angle, 2.39996 radians, spread the 12 motes
                            // around the circle; t cycles so each mote drifts from radius in to
                            // the centre and fades in and out with sin(t * pi).
                            float angle = i * 2.39996F + time * 0.11F;
                            float t = (i * 0.137F + time * 0.28F) % 1.0F;
                            float r = radius * (1.0F - t);
                            float x = (float) Math.cos(angle) * r;
                            float y = (float) Math.sin(angle) * r;
                            float size = 0.018F;
                            quad(pose, consumer, x - size, y - size, x + size, y + size,
                                    0.008F, color, byteAlpha(
                                            (float) Math.sin(t * Math.PI) * life * open));
                        }
                    }
                    if (burst > 0.0F) {
                        // The burst ring grows slightly with the surge value and is 48 segments of
                        // total width 0.044.
                        float r = radius * (1.0F + necroSurge * 0.018F);
                        float width = 0.022F;
                        for (int i = 0; i < 48; i++) {
                            float a = i * TAU / 48.0F;
                            float b = (i + 1) * TAU / 48.0F;
                            polar(pose, consumer, r - width, a, color, byteAlpha(burst * 0.60F));
                            polar(pose, consumer, r + width, a, color, byteAlpha(burst * 0.60F));
                            polar(pose, consumer, r + width, b, color, byteAlpha(burst * 0.60F));
                            polar(pose, consumer, r - width, b, color, byteAlpha(burst * 0.60F));
                        }
                    }
                });
    }

    /**
     * Draws 12 quads from the orbit point to the origin with a sideways wobble; sin(t * pi) makes
     * the bulge zero at both ends, so the endpoints stay put.
     */
    private static void beam(PoseStack.Pose pose, VertexConsumer consumer,
            float x, float y, int color, float alpha, float time) {
        float previous_x = x;
        float previous_y = y;
        for (int i = 1; i <= 12; i++) {
            float t = i / 12.0F;
            float bulge = (float) Math.sin(t * Math.PI) * 0.08F;
            float wave_x = bulge * (float) Math.sin(i * 1.7F + time * 3.0F);
            float wave_y = bulge * (float) Math.cos(i * 1.2F - time * 2.0F);
            float current_x = x * (1.0F - t) + wave_x;
            float current_y = y * (1.0F - t) + wave_y;
            float width = 0.009F;
            vertex(pose, consumer, previous_x - width, previous_y, 0.016F,
                    0.5F, 0.5F, color, byteAlpha(alpha));
            vertex(pose, consumer, previous_x + width, previous_y, 0.016F,
                    0.5F, 0.5F, color, byteAlpha(alpha));
            vertex(pose, consumer, current_x + width, current_y, 0.016F,
                    0.5F, 0.5F, color, byteAlpha(alpha));
            vertex(pose, consumer, current_x - width, current_y, 0.016F,
                    0.5F, 0.5F, color, byteAlpha(alpha));
            previous_x = current_x;
            previous_y = current_y;
        }
    }

    private static void polar(PoseStack.Pose pose, VertexConsumer consumer, float radius,
            float angle, int color, int alpha) {
        vertex(pose, consumer, radius * (float) Math.cos(angle),
                radius * (float) Math.sin(angle), 0.012F, 0.5F, 0.5F, color, alpha);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, float minX,
            float minY, float maxX, float maxY, float z, int color, int alpha) {
        vertex(pose, consumer, minX, minY, z, 0.5F, 0.5F, color, alpha);
        vertex(pose, consumer, maxX, minY, z, 0.5F, 0.5F, color, alpha);
        vertex(pose, consumer, maxX, maxY, z, 0.5F, 0.5F, color, alpha);
        vertex(pose, consumer, minX, maxY, z, 0.5F, 0.5F, color, alpha);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y,
            float z, float u, float v, int color, int alpha) {
        // Unpacks red, green and blue from 0xRRGGBB and takes alpha separately; the normal faces
        // +z.
        consumer.addVertex(pose.pose(), x, y, z).setColor(
                color >> 16 & 255, color >> 8 & 255, color & 255, alpha)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(0.0F, 0.0F, 1.0F);
    }

    /**
     * Clamped smoothstep, e.g. ramp(0.25, 0, 1) gives 0.15625 and ramp(0.5, 0, 1) gives 0.5.
     */
    private static float ramp(float value, float start, float end) {
        float t = Math.max(0.0F, Math.min(1.0F, (value - start) / (end - start)));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Scales each channel and drops any alpha byte, e.g. 0x808080 with factor 0.5 gives 0x404040.
     */
    private static int shade(int color, float factor) {
        return (int) (((color >> 16) & 255) * factor) << 16
                | (int) (((color >> 8) & 255) * factor) << 8
                | (int) ((color & 255) * factor);
    }
}
