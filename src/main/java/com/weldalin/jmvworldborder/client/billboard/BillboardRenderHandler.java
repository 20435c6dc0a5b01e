/*
 * On each level-render event, at the after-particles stage only, takes a snapshot from
 * BillboardManager and keeps billboards that are in the player's dimension, within range and
 * inside a view cone around the camera's look direction. The survivors are sorted nearest first,
 * and at most maxRenderedPerFrame of them are drawn. Each is offset from the camera, scaled, and
 * drawn as centred text lines or as a textured quad. Depth testing and depth writes stay off for
 * the whole batch and are switched back on afterwards.
 */
package com.weldalin.jmvworldborder.client.billboard;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jmvworldborder", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BillboardRenderHandler {
	private BillboardRenderHandler() {
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (!BillboardManager.enabled) {
			return;
		}
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) {
			return;
		}

		net.minecraft.client.Camera camera = mc.f_91063_.m_109153_();
		Vec3 camPos = camera.m_90583_();
		org.joml.Vector3f camLookF = camera.m_253058_();
		Vec3 camLook = new Vec3(camLookF.x(), camLookF.y(), camLookF.z());

		ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
		int maxDistance = BillboardManager.maxRenderDistanceBlocks;
		// For example, 256 blocks gives 65536; zero or a negative value disables the distance
		// limit.
		double maxDistSq = maxDistance > 0 ? (double) maxDistance * maxDistance : Double.POSITIVE_INFINITY;

		float fovDegrees = mc.f_91066_.m_231837_().m_231551_();
		float threshold;
		if (BillboardManager.requireDirectLook) {
			// ~2 degree cone
			threshold = Mth.m_14089_(0.034906585f);
		} else {
			// The default cone is half the field of view plus 5 degrees, converted to radians with
			// 0.017453292; at a 70 degree FOV that is 40 degrees, about 0.698 radians.
			float halfFov = fovDegrees * 0.5f;
			float margin = 5.0f;
			threshold = Mth.m_14089_((halfFov + margin) * 0.017453292f);
		}

		List<Candidate> candidates = new ArrayList<>();

		for (Billboard bb : BillboardManager.snapshot()) {
			if (bb.dimension == null || !bb.dimension.equals(dim)) {
				continue;
			}
			double dx = bb.x - camPos.f_82479_;
			// Culling uses the same height, y plus yOffset, that drawing uses later.
			double dy = (bb.y + bb.yOffset) - camPos.f_82480_;
			double dz = bb.z - camPos.f_82481_;

			double distSq = dx * dx + dy * dy + dz * dz;
			if (distSq > maxDistSq) {
				continue;
			}

			Vec3 dir = new Vec3(dx, dy, dz);
			double len = dir.m_82553_();
			// Skips billboards at the camera position, where the direction cannot be normalised.
			if (len < 0.0001) {
				continue;
			}
			Vec3 unit = dir.m_82490_(1.0 / len);
			// The dot product of two unit vectors is the cosine of the angle between them, so
			// billboards below the threshold lie outside the cone.
			double dot = camLook.m_82526_(unit);
			if (dot < threshold) {
				continue;
			}

			candidates.add(new Candidate(bb, distSq));
		}

		if (candidates.isEmpty()) {
			return;
		}
		candidates.sort(Comparator.comparingDouble(c -> c.distSq));
		// Sorting nearest first means the cap drops the farthest billboards.
		int limit = Math.min(BillboardManager.maxRenderedPerFrame, candidates.size());

		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		Font font = mc.f_91062_;

		// Draw on top of terrain.
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		for (int i = 0; i < limit; i++) {
			Billboard bb = candidates.get(i).billboard;
			poseStack.m_85836_();

			// Translates by the offset from the camera rather than by world coordinates, matching
			// the culling maths above.
			double rx = bb.x - camPos.f_82479_;
			double ry = (bb.y + bb.yOffset) - camPos.f_82480_;
			double rz = bb.z - camPos.f_82481_;
			poseStack.m_85837_(rx, ry, rz);

			poseStack.m_252781_(mc.m_91290_().m_253208_());
			// One drawing unit is 0.025 blocks times scale, so the default 16-unit quad is 0.4
			// blocks wide at scale 1; X and Y are negated, so smaller Y values land higher in the
			// world.
			poseStack.m_85841_(-0.025f * bb.scale, -0.025f * bb.scale, 0.025f * bb.scale);

			if (bb.kind == Billboard.Kind.TEXT) {
				renderText(font, poseStack, buffers, bb);
			} else if (bb.kind == Billboard.Kind.TEXTURE && bb.texture != null) {
				renderTexture(poseStack, buffers, bb);
			}

			poseStack.m_85849_();
		}

		buffers.m_109911_();
		// Restores depth writes and testing so later rendering is unaffected.
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
	}

	private static float getFovDegrees(Minecraft mc, net.minecraft.client.Camera camera, float partialTick) {
		try {
			return mc.f_91066_.m_231837_().m_231551_();
		} catch (Throwable ignored) {
		}
		return 90.0f;
	}

	private static final class Candidate {
		private final Billboard billboard;
		private final double distSq;

		private Candidate(Billboard billboard, double distSq) {
			this.billboard = billboard;
			this.distSq = distSq;
		}
	}

	/**
	 * Centres the block of lines vertically and each line horizontally: 3 lines of height 9 make
	 * 27 units, yStart is -13 by integer division, and lines start at -13, -4 and 5.
	 */
	private static void renderText(Font font, PoseStack poseStack, MultiBufferSource buffers, Billboard bb) {
		if (bb.cachedLines == null || bb.cachedLines.isEmpty()) {
			return;
		}
		int lineHeight = font.f_92710_;
		int totalHeight = bb.cachedLines.size() * lineHeight;
		int yStart = -totalHeight / 2;

		for (int i = 0; i < bb.cachedLines.size(); i++) {
			String line = bb.cachedLines.get(i);
			// Width is measured per line rather than taken from cachedMaxLineWidth, because each
			// line is centred on its own width.
			int w = font.m_92895_(line);
			float x = -w / 2.0f;
			float y = yStart + (i * lineHeight);
			font.m_271703_(line, x, y, bb.argb, false, poseStack.m_85850_().m_252922_(), buffers, Font.DisplayMode.SEE_THROUGH, 0, 15728880);
		}
	}

	private static void renderTexture(PoseStack poseStack, MultiBufferSource buffers, Billboard bb) {
		ResourceLocation texture = bb.texture != null ? bb.texture : ResourceLocation.withDefaultNamespace("textures/misc/white.png");
		VertexConsumer vc = buffers.m_6299_(RenderType.m_110500_(texture));

		float halfW = 8.0f;
		float halfH = 8.0f;
		// Keeps the image's aspect ratio with the longer side at 16 units: 64x32 gives ratio 0.5
		// and a 16x8 quad, and 32x64 gives 8x16; unknown sizes stay square.
		if (bb.texWidth > 0 && bb.texHeight > 0) {
			if (bb.texWidth >= bb.texHeight) {
				float ratio = (float) bb.texHeight / bb.texWidth;
				halfH = halfW * ratio;
			} else {
				float ratio = (float) bb.texWidth / bb.texHeight;
				halfW = halfH * ratio;
			}
		}

		// Unpacks the tint, e.g. 0x80FF0000 gives alpha 128, red 255, green 0 and blue 0.
		int a = (bb.argb >>> 24) & 0xFF;
		int r = (bb.argb >>> 16) & 0xFF;
		int g = (bb.argb >>> 8) & 0xFF;
		int b = (bb.argb) & 0xFF;

		Matrix4f mat = poseStack.m_85850_().m_252922_();
		int light = 15728880;

		// The v = 0 edge sits at -halfH, which the negated Y scale places at the top, so the image
		// appears upright.
		vc.m_252986_(mat, -halfW, -halfH, 0.0f)
			.m_6122_(r, g, b, a)
			.m_7421_(0.0f, 0.0f)
			.m_85969_(light)
			.m_5752_();

		vc.m_252986_(mat, -halfW, halfH, 0.0f)
			.m_6122_(r, g, b, a)
			.m_7421_(0.0f, 1.0f)
			.m_85969_(light)
			.m_5752_();

		vc.m_252986_(mat, halfW, halfH, 0.0f)
			.m_6122_(r, g, b, a)
			.m_7421_(1.0f, 1.0f)
			.m_85969_(light)
			.m_5752_();

		vc.m_252986_(mat, halfW, -halfH, 0.0f)
			.m_6122_(r, g, b, a)
			.m_7421_(1.0f, 0.0f)
			.m_85969_(light)
			.m_5752_();
	}
}
