/*
 * Draws one image resource as a scene element, in one of four ways chosen in draw: a source region
 * set by setClip, the whole image, an RGB copy with changed alpha from setOpacity, or a multi-part
 * sprite frame from ResourceCache.frameData. Constructors, reset and setFrame take an int whose
 * low word is the image index and whose high word is the sprite number plus one, where 0 means the
 * whole image. Bounds start at the image size and shrink to the frame size for a sprite. Visible
 * changes mark the element dirty and request a repaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteItem extends Drawable {
	short imageIndex;
	short spriteIndex;
	/**
	 * Private copy of the image's pixels, present only after loadPixels found pixel data; draw
	 * prefers it to the image when drawing the whole image.
	 */
	private int[] rgbPixels;
	/**
	 * -1 means no alpha has been applied.
	 */
	byte opacity;
	public Rect clip;

	/**
	 * Starts without an RGB copy, so it draws the plain image or frame until setOpacity is called.
	 */
	public SpriteItem(short x, short y, int imageAndSprite, byte depth) {
		super(new Rect(x, y, x + ResourceCache.images[ResourceCache.getLowWord(imageAndSprite)].getWidth(),
				y + ResourceCache.images[ResourceCache.getLowWord(imageAndSprite)].getHeight()));
		this.clip = null;
		this.imageIndex = -1;
		this.depth = depth;
		this.imageIndex = (short) ResourceCache.getLowWord(imageAndSprite);
		this.spriteIndex = (short) ResourceCache.getHighWord(imageAndSprite);
		// A high word of 0 means the whole image; otherwise, for example, 3 selects sprite index 2
		// and the bounds shrink to that frame.
		if (this.spriteIndex == 0) {
			this.spriteIndex = -1;
		} else {
			--this.spriteIndex;
			this.bounds.resize(ResourceCache.getFrameWidth(this.imageIndex, this.spriteIndex),
					ResourceCache.getFrameHeight(this.imageIndex, this.spriteIndex));
		}
		this.opacity = -1;
		this.elementType = 3;
	}

	/**
	 * Replaces the bounds rather than moving them, then reloads the pixel copy and applies opacity
	 * as the five-argument constructor does.
	 */
	public final void reset(final short x, final short y, final int imageAndSprite, final byte opacity, final byte depth) {
		super.bounds = new Rect(x, y, x + ResourceCache.images[ResourceCache.getLowWord(imageAndSprite)].getWidth(),
				y + ResourceCache.images[ResourceCache.getLowWord(imageAndSprite)].getHeight());
		this.depth = depth;
		this.imageIndex = (short) ResourceCache.getLowWord(imageAndSprite);
		this.spriteIndex = (short) ResourceCache.getHighWord(imageAndSprite);
		if (this.spriteIndex == 0) {
			this.spriteIndex = -1;
		} else {
			--this.spriteIndex;
			super.bounds.resize(ResourceCache.getFrameWidth(this.imageIndex, this.spriteIndex),
					ResourceCache.getFrameHeight(this.imageIndex, this.spriteIndex));
		}
		this.loadPixels();
		this.setOpacity(opacity);
		this.elementType = 3;
	}

	public SpriteItem (short x, short y, int imageAndSprite, byte opacity,
			byte depth) {
		super(       new Rect(
                        x,
                        y,
                        x + ResourceCache.images[ResourceCache.getLowWord(imageAndSprite)]
                                .getWidth(),
                        y + ResourceCache.images[ResourceCache.getLowWord(imageAndSprite)]
                                .getHeight()));
		this.clip = null;
		this.imageIndex = -1;
		this.depth = depth;
		this.imageIndex = (short) ResourceCache.getLowWord(imageAndSprite);
		this.spriteIndex = (short) ResourceCache
				.getHighWord(imageAndSprite);
		if (this.spriteIndex == 0) {
			this.spriteIndex = -1;
		} else {
			--this.spriteIndex;
			super.bounds.resize(
					ResourceCache.getFrameWidth(this.imageIndex,
							this.spriteIndex),
					ResourceCache.getFrameHeight(this.imageIndex,
							this.spriteIndex));
		}

		// loadPixels resets opacity to -1, so an opacity argument of -1 makes setOpacity return at
		// once. The unchanged pixel copy stays, and draw renders it with drawRGB.
		this.loadPixels();
		this.setOpacity(opacity);
		this.elementType = 3;
	}

	/**
	 * An opacity of -1 drops the RGB copy and goes back to drawing the plain image, as does an
	 * image with no pixel data.
	 */
	private void setOpacity(byte value) {
		if (this.opacity == value) {
			return;
		}
		if (this.rgbPixels == null && value != -1) {
			this.loadPixels();
		}
		this.opacity = value;
		if (value == -1 || this.rgbPixels == null) {
			this.rgbPixels = null;
			super.dirty = true;
			super.repaint((byte) 100);
			return;
		}
		// 0xFF00FF marks transparent pixels, which keep their alpha
		for (int i = 0; i < this.rgbPixels.length; ++i) {
			if (this.rgbPixels[i] != 16711935) {
				// Only the top byte changes: value 127 gives alpha 0x7F and value -2 gives 0xFE.
				this.rgbPixels[i] = ((this.rgbPixels[i] & 0xFFFFFF) | ((value & 0xFF) << 24));
			}
		}
		super.dirty = true;
		super.repaint((byte) 100);
	}

	/**
	 * Any earlier copy stays when the image has no pixel data.
	 */
	private void loadPixels() {
		if (this.imageIndex > -1
				&& ResourceCache.imagePixels[this.imageIndex] != null) {
			this.rgbPixels = new int[ResourceCache.imagePixels[this.imageIndex].length];
			System.arraycopy(ResourceCache.imagePixels[this.imageIndex], 0,
					this.rgbPixels, 0, this.rgbPixels.length);
		}
		this.opacity = -1;
	}

	/**
	 * Coordinates are in the source image; draw then shows only this region at the bounds origin,
	 * ahead of frames and pixel copies.
	 */
	public final void setClip(int left, final int top, final int right, final int bottom) {
		this.clip = new Rect(left, top, right, bottom);
	}

	/**
	 * Any event only marks the sprite for redraw.
	 */
	public final void onEvent(final byte key) {
		super.dirty = true;
	}

	/**
	 * Does nothing for the same image and sprite. Otherwise it drops the pixel copy and opacity
	 * and resizes the bounds from the top-left corner to the new frame or image.
	 */
	public final void setImage(final int image, final short sprite) {
		if (this.imageIndex == image && this.spriteIndex == sprite) {
			return;
		}
		this.imageIndex = (short) image;
		this.spriteIndex = sprite;
		this.opacity = -1;
		this.rgbPixels = null;
		super.dirty = true;
		super.repaint((byte) 100);
		if (this.spriteIndex != -1) {
			super.bounds.resize(
					ResourceCache.getFrameWidth(this.imageIndex, this.spriteIndex),
					ResourceCache.getFrameHeight(this.imageIndex, this.spriteIndex));
		} else {
			super.bounds.resize(ResourceCache.images[this.imageIndex].getWidth(),
					ResourceCache.images[this.imageIndex].getHeight());
		}
	}

	/**
	 * Decodes a packed image-and-sprite value the same way as the constructors.
	 */
	public final void setFrame(final int frame) {
		final short imageIndex = (short) ResourceCache.getLowWord(frame);
		final short highWord;
		short spriteIndex;
		if ((highWord = (short) ResourceCache.getHighWord(frame)) == 0) {
			spriteIndex = -1;
		} else {
			spriteIndex = (short) (highWord - 1);
		}
		this.setImage(imageIndex, spriteIndex);
	}

	public final void draw(final Graphics g, final Rect area) {
		if (!(super.visible)) {
			return;
		}
		g.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(),
				super.bounds.getHeight());
		if (area != null) {
			g.clipRect(area.left, area.top, area.getWidth(), area.getHeight());
		}
		if (this.clip != null) {
			g.drawRegion(ResourceCache.images[this.imageIndex], this.clip.left, this.clip.top,
                    this.clip.getWidth(), this.clip.getHeight(), 0, super.bounds.left, super.bounds.top, 20);
		}
		else if (this.spriteIndex == -1) {
			// An empty clip skips drawing.
			if (g.getClipWidth() != 0 && g.getClipHeight() != 0) {
				int width = ResourceCache.images[this.imageIndex].getWidth();
				int height;
				height = ResourceCache.images[this.imageIndex].getHeight();
				if (this.rgbPixels != null) {
					if (this.imageIndex < 0) {
						width = ((Image) null).getWidth();
						height = ((Image) null).getHeight();
					}
					// keep the pixel block inside the 240x320 screen
					final int drawWidth = (super.bounds.left + width > 240) ? (240 - super.bounds.left) : width;
					final int drawHeight = (super.bounds.top + height > 320) ? (320 - super.bounds.top) : height;
					// The scan length stays the full width so rows line up when drawWidth is cut;
					// for example left 200 with width 60 draws 40 columns.
					g.drawRGB(this.rgbPixels, 0, width, super.bounds.left, super.bounds.top, drawWidth, drawHeight, true);
				}
				else {
					g.drawRegion(ResourceCache.images[this.imageIndex], 0, 0, width, height, 0, super.bounds.left, super.bounds.top, 20);
				}
			}
		}
		else {
			// A frame record keeps a part count in byte 0 and parts from bit 32, each 64 bits
			// long. Each part holds inclusive source left, top, right and bottom, then x and y
			// offsets, 10 bits apiece, and a 4-bit transform code. A source from 10 to 19 thus
			// draws 10 pixels.
			final byte[] frame = ResourceCache.frameData[this.imageIndex][this.spriteIndex];
			int bitPos = 32;
			for (int partCount = frame[0], part = 0; part < partCount; ++part) {
				final int srcLeft = BitUtils.readBits(10, frame, bitPos);
				bitPos += 10;
				final int srcTop = BitUtils.readBits(10, frame, bitPos);
				bitPos += 10;
				final int srcRight = BitUtils.readBits(10, frame, bitPos);
				bitPos += 10;
				final int srcBottom = BitUtils.readBits(10, frame, bitPos);
				bitPos += 10;
				final int offsetX = BitUtils.readBits(10, frame, bitPos);
				bitPos += 10;
				final int offsetY = BitUtils.readBits(10, frame, bitPos);
				bitPos += 10;
				final int transformCode = BitUtils.readBits(4, frame, bitPos);
				bitPos += 4;
				final int transform = ResourceCache.toSpriteTransform(transformCode);
				// A failing part is printed and skipped, so the remaining parts still draw.
				try {
					g.drawRegion(ResourceCache.images[this.imageIndex], srcLeft, srcTop, srcRight - srcLeft + 1, srcBottom - srcTop + 1, transform, super.bounds.left + offsetX, super.bounds.top + offsetY, 20);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Debug text; rgbData prints the array reference, not its contents.
	 */
	public final String toString() {
		return new StringBuffer().append("adr: ").append(this.hashCode()).append("; type: ").append(this.getClass())
				.append("; img: ").append(this.imageIndex).append("; sprite: ").append(this.spriteIndex)
				.append("; opacity: ").append(this.opacity).append("; rgbData: ").append(this.rgbPixels)
				.append("; bounds: ").append(super.bounds).toString();
	}
}
