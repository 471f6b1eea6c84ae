/*
 * Draws a band of small glowing cubes ("motes") whose positions and alpha come from
 * SoulBandMotes.sample for each index up to SoulBandMotes.COUNT. emit turns the end offset into
 * one yaw shared by every mote, skips null or faint samples, and sends six faces per mote to face.
 * face rotates each cube corner about the vertical axis and picks its UV corner, and vertex writes
 * it with a fixed tint, full-bright light and an upward normal.
 */
package de.selrivik.gateway_of_doom.sensenmanntest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class SoulBandRender {
	private SoulBandRender() {}
	
	public static void emit(
		PoseStack.Pose pose,
		VertexConsumer v,
		Vec3 end,
		float chest,
		float age
	) {
		// Yaw that turns the cubes toward the end offset; for example end (0, y, -1) gives
		// atan2(0, 1) = 0, so the corners stay unrotated.
		float yaw = (float) Math.atan2(-end.x, -end.z);
		float c = (float) Math.cos(yaw), s = (float) Math.sin(yaw);
		
		for (int i = 0; i < SoulBandMotes.COUNT; i++) {
			SoulBandMotes.Mote mote = SoulBandMotes.sample(age, i, end.x, end.y, end.z, chest);
			// Motes with alpha 0 or 1 are skipped because they would be practically invisible.
			if(mote == null || mote.alpha() < 2) continue;
			
			Vector3f p = new Vector3f((float) mote.x(), (float) mote.y(), (float) mote.z());
			// Half edge length, so each cube is 0.16 units wide.
			float h=.08f;
			
			
			// north
			face(pose, v, p, c, s, mote.alpha(), 8, 8, 16, 16, new float[][] {
				{ -h, h, -h }, { -h, -h, -h }, { h, -h, -h }, { h, h, -h }
			});
			
			// south
			face(pose, v, p, c, s, mote.alpha(), 24, 8, 32, 16, new float[][] {
				{ h, h, h }, { h, -h, h }, { -h, -h, h }, { -h, h, h }
			});
			
			// west
			face(pose, v, p, c, s, mote.alpha(), 0, 8, 8, 16, new float[][] {
				{ -h, h, h }, { -h, -h, h }, { -h, -h, -h }, { -h, h, -h }
			});
			
			// east
			face(pose, v, p, c, s, mote.alpha(), 16, 8, 24, 16, new float[][] {
				{ h, h, -h }, { h, -h, -h }, { h, -h, h }, { h, h, h }
			});
			
			// top
			face(pose, v, p, c, s, mote.alpha(), 8, 0, 16, 8, new float[][] {
				{ -h, h, h }, { -h, h, -h }, { h, h, -h }, { h, h, h }
			});
			
			// bottom
			face(pose, v, p, c, s, mote.alpha(), 16, 0, 24, 8, new float[][] {
				{ -h, -h, -h }, { -h, -h, h }, { h, -h, h }, { h, -h, -h }
			});
		}
	}
	
	private static void face(
		PoseStack.Pose pose,
		VertexConsumer v,
		Vector3f p,
		float c,
		float s,
		int alpha,
		int u0,
		int v0,
		int u1,
		int v1,
		float[][] corners
	) {
		for (int i = 0; i < 4; i++) {
			float[] q = corners[i];
			// Rotates the corner about Y by the yaw, using c = cos and s = sin, before offsetting
			// it by the mote position.
			Vector3f point = new Vector3f(
				p.x + c * q[0] + s * q[2],
				p.y + q[1],
				p.z - s * q[0] + c * q[2]
			);
			// Corners 0 and 1 use u0 and corners 0 and 3 use v0, so each corner array must be
			// ordered top-left, bottom-left, bottom-right, top-right; dividing by 64 and 32 maps
			// the pixel rectangle into a 64x32 texture, for example north 8..16 becomes
			// 0.125..0.25.
			vertex(
				pose,
				v,
				point,
				0x91BBC4,
				alpha,
				(i < 2 ? u0 : u1) / 64f,
				(i == 0 || i == 3 ? v0 : v1) / 32f
			);
		}
	}
	
	private static void vertex(
		PoseStack.Pose p,
		VertexConsumer v,
		Vector3f q,
		int rgb,
		int alpha,
		float u,
		float w
	) {
		// 0xF000F0 is maximum packed block and sky light, and the fixed upward normal keeps
		// shading the same on all faces.
		v
			.addVertex(p.pose(), q.x, q.y, q.z)
			.setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha)
			.setUv(u, w)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(0xF000F0)
			.setNormal(0f, 1f, 0f);
	}
}
