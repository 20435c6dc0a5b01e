/*
 * Keeps the client-side billboards keyed by id and applies server packets to them: clear all,
 * remove one, remove ids matching a regex, or insert/replace. Inserts are validated and normalised
 * first. Text is split and measured once, and each texture location is checked against size limits
 * with the result cached. onClientTick drops expired entries, and the renderer reads copies
 * through snapshot. Both maps are static HashMaps shared by these paths.
 */
package com.weldalin.jmvworldborder.client.billboard;

import com.weldalin.jmvworldborder.network.packet.JmvBillboardActionS2CPacket;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

public final class BillboardManager {
	/**
	 * Tuning values read here and by the render handler; text and texture limits apply when a
	 * billboard is built, so changing them does not alter billboards already stored.
	 */
	public static boolean enabled = true;
	public static boolean requireDirectLook = false;
	public static int maxRenderDistanceBlocks = 256;
	public static int maxRenderedPerFrame = 64;
	public static int maxTextChars = 512;
	public static int maxTextLines = 16;
	public static int maxTextureWidth = 4096;
	public static int maxTextureHeight = 4096;

	/**
	 * An existing id updated again within this many milliseconds is ignored; e.g. stored at 1000
	 * ms, an update at 1030 ms is dropped and one at 1050 ms is accepted.
	 */
	private static final long MIN_UPDATE_INTERVAL_MS = 50L;
	/**
	 * Cap on stored billboards; a new id arriving at the cap first evicts the entry with the
	 * oldest lastUpdateMs.
	 */
	private static final int MAX_TOTAL_BILLBOARDS = 2000;

	private static final Map<String, Billboard> BILLBOARDS = new HashMap<>();
	/**
	 * Holds each texture check, failures included, so each location's image is decoded at most
	 * once.
	 */
	private static final Map<net.minecraft.resources.ResourceLocation, TextureCheck> TEXTURE_CHECK_CACHE = new HashMap<>();

	private BillboardManager() {
	}

	public static void handlePacket(JmvBillboardActionS2CPacket msg) {
		if (msg == null) {
			return;
		}

		if (msg.getAction() == JmvBillboardActionS2CPacket.Action.CLEAR) {
			BILLBOARDS.clear();
			return;
		}

		if (msg.getAction() == JmvBillboardActionS2CPacket.Action.REMOVE) {
			if (msg.getId() != null) {
				BILLBOARDS.remove(msg.getId());
			}
			return;
		}

		if (msg.getAction() == JmvBillboardActionS2CPacket.Action.REMOVE_MATCHING) {
			// For this action the id field carries a regular expression, and an id is removed only
			// when the whole id matches, so "gate" removes "gate" but not "gate_1".
			String patternText = msg.getId();
			if (patternText == null || patternText.isBlank()) {
				return;
			}
			Pattern pattern;
			// An invalid pattern removes nothing.
			try {
				pattern = Pattern.compile(patternText);
			} catch (Throwable ignored) {
				return;
			}
			if (BILLBOARDS.isEmpty()) {
				return;
			}
			// Iterates over a copy of the keys so removals do not disturb the live key set.
			for (String id : new ArrayList<>(BILLBOARDS.keySet())) {
				try {
					if (id == null) {
						continue;
					}
					if (pattern.matcher(id).matches()) {
						BILLBOARDS.remove(id);
					}
				} catch (Throwable ignored) {
				}
			}
			return;
		}

		if (msg.getAction() != JmvBillboardActionS2CPacket.Action.UPSERT) {
			return;
		}

		String id = msg.getId();
		if (id == null || id.isBlank()) {
			return;
		}

		// This time becomes lastUpdateMs and is the base for the throttle, the TTL and eviction
		// order.
		long now = System.currentTimeMillis();
		Billboard existing = BILLBOARDS.get(id);
		if (existing != null && (now - existing.lastUpdateMs) < MIN_UPDATE_INTERVAL_MS) {
			return;
		}

		net.minecraft.resources.ResourceLocation dim = msg.getDimension();
		if (dim == null) {
			return;
		}

		Billboard.Kind kind;
		String text = null;
		net.minecraft.resources.ResourceLocation texture = null;
		if (msg.getKind() == JmvBillboardActionS2CPacket.Kind.TEXT) {
			kind = Billboard.Kind.TEXT;
			text = msg.getText();
			if (text == null) {
				text = "";
			}
			text = clampText(text);
		} else if (msg.getKind() == JmvBillboardActionS2CPacket.Kind.TEXTURE) {
			kind = Billboard.Kind.TEXTURE;
			String s = msg.getTexture();
			if (s == null || s.isBlank()) {
				return;
			}
			// A null parse result, an unresolvable location or a failed size check drops the whole
			// packet, so nothing is stored for it.
			texture = net.minecraft.resources.ResourceLocation.m_135820_(s);
			if (texture == null) {
				return;
			}
			// Resolving before checking means any substituted frame is what gets measured and
			// cached.
			texture = resolveTextureLocation(texture);
			if (texture == null) {
				return;
			}
			if (!isTextureAllowed(texture)) {
				return;
			}
		} else {
			return;
		}

		float scale = msg.getScale();
		// The negated test also catches NaN, so zero, negative and NaN scales all become 1.
		if (!(scale > 0.0f)) {
			scale = 1.0f;
		}

		float yOffset = msg.getYOffset();
		if (Float.isNaN(yOffset) || Float.isInfinite(yOffset)) {
			yOffset = 0.0f;
		}

		int ttlSeconds = msg.getTtlSeconds();
		// The 1000L factor makes the multiplication long, so large TTLs do not overflow int; e.g.
		// 30 s at now = 5000 gives 35000, while 0 or a negative TTL means no expiry.
		long expiresAtMs = ttlSeconds > 0 ? (now + (ttlSeconds * 1000L)) : 0L;

		List<String> lines = Collections.emptyList();
		int maxLineWidth = 0;
		if (kind == Billboard.Kind.TEXT) {
			TextCache cache = buildTextCache(text);
			lines = cache.lines;
			maxLineWidth = cache.maxWidth;
		}

		int texW = -1;
		int texH = -1;
		// isTextureAllowed has already cached this location as allowed, so its size is read from
		// that entry; if none is found, the -1 values stay and the renderer draws a square.
		if (kind == Billboard.Kind.TEXTURE && texture != null) {
			TextureCheck check = TEXTURE_CHECK_CACHE.get(texture);
			if (check != null && check.allowed) {
				texW = check.width;
				texH = check.height;
			}
		}

		Billboard bb = new Billboard(
			id,
			dim,
			msg.getX(),
			msg.getY(),
			msg.getZ(),
			kind,
			text,
			texture,
			msg.getArgb(),
			scale,
			yOffset,
			expiresAtMs,
			now,
			lines,
			maxLineWidth,
			texW,
			texH
		);

		// Replacing an existing id never evicts, since the map size does not grow.
		if (BILLBOARDS.size() >= MAX_TOTAL_BILLBOARDS && !BILLBOARDS.containsKey(id)) {
			evictOldest();
		}

		BILLBOARDS.put(id, bb);
	}

	public static List<Billboard> snapshot() {
		if (BILLBOARDS.isEmpty()) {
			return Collections.emptyList();
		}
		// Returns a copy, so callers can iterate while packets or ticks change the map.
		return new ArrayList<>(BILLBOARDS.values());
	}

	public static void onClientTick() {
		if (BILLBOARDS.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Entries are removed through the iterator, which avoids a ConcurrentModificationException
		// during the loop.
		Iterator<Map.Entry<String, Billboard>> it = BILLBOARDS.entrySet().iterator();
		while (it.hasNext()) {
			Billboard bb = it.next().getValue();
			if (bb.expiresAtMs > 0L && now >= bb.expiresAtMs) {
				it.remove();
			}
		}
	}

	private static String clampText(String text) {
		String t = text;
		if (t.length() > maxTextChars) {
			t = t.substring(0, maxTextChars);
		}
		return t;
	}

	private static final class TextCache {
		private final List<String> lines;
		private final int maxWidth;

		private TextCache(List<String> lines, int maxWidth) {
			this.lines = Objects.requireNonNull(lines);
			this.maxWidth = maxWidth;
		}
	}

	/**
	 * Splits on CRLF, CR or LF, keeps at most maxTextLines lines each cut to maxTextChars, and
	 * records the widest line in font units. The -1 split limit keeps trailing empty lines, so
	 * "a\n" yields two lines, the second blank.
	 */
	private static TextCache buildTextCache(String text) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		net.minecraft.client.gui.Font font = mc.f_91062_;

		List<String> out = new ArrayList<>();
		int maxWidth = 0;
		if (text == null || text.isEmpty()) {
			return new TextCache(out, 0);
		}
		String[] rawLines = text.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
		for (String raw : rawLines) {
			if (out.size() >= maxTextLines) {
				break;
			}
			String line = raw;
			if (line.length() > maxTextChars) {
				line = line.substring(0, maxTextChars);
			}
			out.add(line);
			maxWidth = Math.max(maxWidth, font.m_92895_(line));
		}
		return new TextCache(out, maxWidth);
	}

	/**
	 * Outcome of one texture check: whether the image fits the limits, and its pixel size, or -1
	 * when it could not be read.
	 */
	public static final class TextureCheck {
		public final boolean allowed;
		public final int width;
		public final int height;

		public TextureCheck(boolean allowed, int width, int height) {
			this.allowed = allowed;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * A texture passes only if its resource exists, decodes as an image, and both sides are
	 * between 1 and the limits; at the defaults 4096x4096 passes and 4097x16 fails. Any exception
	 * counts as not allowed, and every outcome is cached.
	 */
	private static boolean isTextureAllowed(net.minecraft.resources.ResourceLocation rl) {
		TextureCheck cached = TEXTURE_CHECK_CACHE.get(rl);
		if (cached != null) {
			return cached.allowed;
		}

		boolean allowed = false;
		int w = -1;
		int h = -1;
		try {
			net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
			if (mc == null || mc.m_91098_() == null) {
				TEXTURE_CHECK_CACHE.put(rl, new TextureCheck(false, -1, -1));
				return false;
			}
			Optional<net.minecraft.server.packs.resources.Resource> resOpt = mc.m_91098_().m_213713_(rl);
			if (resOpt.isEmpty()) {
				TEXTURE_CHECK_CACHE.put(rl, new TextureCheck(false, -1, -1));
				return false;
			}
			try (InputStream in = resOpt.get().m_215507_()) {
				com.mojang.blaze3d.platform.NativeImage img = com.mojang.blaze3d.platform.NativeImage.m_85058_(in);
				try {
					w = img.m_84982_();
					h = img.m_85084_();
					allowed = w > 0 && h > 0 && w <= maxTextureWidth && h <= maxTextureHeight;
				} finally {
					// The decoded image is closed in every case, since only its size is needed.
					img.close();
				}
			}
		} catch (Throwable ignored) {
			allowed = false;
		}

		TEXTURE_CHECK_CACHE.put(rl, new TextureCheck(allowed, w, h));
		return allowed;
	}

	/**
	 * Returns the input unchanged when it exists, when the client or its resource manager is
	 * absent, when its namespace is not minecraft, or on any exception.
	 */
	private static net.minecraft.resources.ResourceLocation resolveTextureLocation(net.minecraft.resources.ResourceLocation rl) {
		try {
			net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
			if (mc == null || mc.m_91098_() == null) {
				return rl;
			}
			if (mc.m_91098_().m_213713_(rl).isPresent()) {
				return rl;
			}
			if (!"minecraft".equals(rl.m_135827_())) {
				return rl;
			}
			String p = rl.m_135815_();
			// Missing compass/clock textures fall back to their first frame (_00) if that exists.
			if (p.endsWith("textures/item/compass.png")) {
				net.minecraft.resources.ResourceLocation alt = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/compass_00.png");
				if (mc.m_91098_().m_213713_(alt).isPresent()) {
					return alt;
				}
			}
			if (!p.endsWith("textures/item/clock.png")) {
				return rl;
			}
			net.minecraft.resources.ResourceLocation alt = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/clock_00.png");
			if (mc.m_91098_().m_213713_(alt).isPresent()) {
				return alt;
			}
		} catch (Throwable ignored) {
		}
		return rl;
	}

	/**
	 * Linear scan for the smallest lastUpdateMs; on a tie the first entry in the map's iteration
	 * order is removed.
	 */
	private static void evictOldest() {
		if (BILLBOARDS.isEmpty()) {
			return;
		}
		String oldestId = null;
		long oldestTs = Long.MAX_VALUE;
		for (Billboard bb : BILLBOARDS.values()) {
			if (bb.lastUpdateMs < oldestTs) {
				oldestTs = bb.lastUpdateMs;
				oldestId = bb.id;
			}
		}
		if (oldestId != null) {
			BILLBOARDS.remove(oldestId);
		}
	}
}
