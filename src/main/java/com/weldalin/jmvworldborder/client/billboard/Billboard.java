/*
 * Immutable record of one billboard: where it sits (dimension, position, vertical offset), whether
 * it shows text or a texture, its packed colour and scale, and its timing. BillboardManager builds
 * a new instance on each update rather than changing one. It also fills the derived fields, so the
 * renderer can draw without re-splitting text or re-reading image sizes.
 */
package com.weldalin.jmvworldborder.client.billboard;

import java.util.List;

public final class Billboard {
	public final String id;
	public final net.minecraft.resources.ResourceLocation dimension;
	public final double x;
	public final double y;
	public final double z;
	public final Kind kind;
	public final String text;
	public final net.minecraft.resources.ResourceLocation texture;
	public final int argb;
	public final float scale;
	public final float yOffset;
	/**
	 * Zero means the billboard never expires; otherwise onClientTick removes it once the clock
	 * reaches this value.
	 */
	public final long expiresAtMs;
	public final long lastUpdateMs;
	public final List<String> cachedLines;
	public final int cachedMaxLineWidth;
	/**
	 * Image size in pixels, or -1 when unknown.
	 */
	public final int texWidth;
	public final int texHeight;

	public enum Kind {
		TEXT,
		TEXTURE
	}

	public Billboard(String id, net.minecraft.resources.ResourceLocation dimension, double x, double y, double z, Kind kind, String text, net.minecraft.resources.ResourceLocation texture, int argb, float scale, float yOffset, long expiresAtMs, long lastUpdateMs, List<String> cachedLines, int cachedMaxLineWidth, int texWidth, int texHeight) {
		this.id = id;
		this.dimension = dimension;
		this.x = x;
		this.y = y;
		this.z = z;
		this.kind = kind;
		this.text = text;
		this.texture = texture;
		this.argb = argb;
		this.scale = scale;
		this.yOffset = yOffset;
		this.expiresAtMs = expiresAtMs;
		this.lastUpdateMs = lastUpdateMs;
		this.cachedLines = cachedLines;
		this.cachedMaxLineWidth = cachedMaxLineWidth;
		this.texWidth = texWidth;
		this.texHeight = texHeight;
	}
}
