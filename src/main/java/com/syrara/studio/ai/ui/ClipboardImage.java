/*
 * Turns the clipboard's image into an attachment. read pulls ImageData from a short-lived
 * Clipboard, and scaled shrinks it by drawing it onto a new Image with high-quality interpolation.
 * encode then serialises it: the PNG is kept when it fits the byte cap, and JPEG is used
 * otherwise.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.llm.Attachment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * Reads an image off the system clipboard (a screenshot, a copied picture) and turns it
 * into an {@link Attachment}, downscaling so the longest side is at most 1568px and
 * re-encoding as JPEG when the PNG comes out too heavy to send.
 */
final class ClipboardImage {

	/** Longest-edge cap for pasted images. */
	private static final int MAX_SIDE = 1568;

	/**
	 * Encoded PNG size above which read switches to JPEG; the JPEG is used whatever its own size.
	 */
	private static final int MAX_PNG_BYTES = 3_500_000;

	private ClipboardImage() {
	}

	/**
	 * True when the clipboard holds an image.
	 */
	static boolean available(Display display) {
		// Each call creates and disposes its own Clipboard, because SWT clipboards hold native
		// resources.
		Clipboard clipboard = new Clipboard(display);
		try {
			return Arrays.stream(clipboard.getAvailableTypes())
					.anyMatch(t -> ImageTransfer.getInstance().isSupportedType(t));
		} finally {
			clipboard.dispose();
		}
	}

	/**
	 * The clipboard's image as an attachment called {@code name}, or null when the
	 * clipboard holds no image.
	 */
	static Attachment read(Display display, String name) {
		Clipboard clipboard = new Clipboard(display);
		ImageData data;
		try {
			// Null means the clipboard holds no image, which is handled just below.
			data = (ImageData) clipboard.getContents(ImageTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
		if (data == null) {
			return null;
		}
		ImageData scaled = scaled(display, data);
		byte[] bytes = encode(scaled, SWT.IMAGE_PNG);
		if (bytes.length <= MAX_PNG_BYTES) {
			return Attachment.image(name, scaled.width, scaled.height, "image/png", bytes);
		}
		// Too heavy as PNG: re-encode as JPEG.
		byte[] jpeg = encode(scaled, SWT.IMAGE_JPEG);
		return Attachment.image(name, scaled.width, scaled.height, "image/jpeg", jpeg);
	}

	/** Downscale so the longest side fits {@link #MAX_SIDE}. */
	private static ImageData scaled(Display display, ImageData data) {
		int side = Math.max(data.width, data.height);
		if (side <= MAX_SIDE) {
			return data;
		}
		// 3136x1000 gives a side of 3136, a width of 3136*1568/3136 = 1568 and a height of
		// 1000*1568/3136 = 500; Math.max keeps very thin images at least one pixel wide.
		int width = Math.max(1, data.width * MAX_SIDE / side);
		int height = Math.max(1, data.height * MAX_SIDE / side);
		Image source = new Image(display, data);
		Image resized = new Image(display, width, height);
		GC gc = new GC(resized);
		try {
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(source, 0, 0, data.width, data.height, 0, 0, width, height);
			// getImageData copies the pixels out, so all three native resources can be disposed in
			// finally.
			return resized.getImageData();
		} finally {
			gc.dispose();
			source.dispose();
			resized.dispose();
		}
	}

	/**
	 * Writes a single frame through SWT's ImageLoader into memory.
	 */
	private static byte[] encode(ImageData data, int format) {
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { data };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, format);
		return out.toByteArray();
	}

}
