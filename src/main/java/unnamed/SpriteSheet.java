/*
 * SpriteSheet pairs an image with a table of frame rectangles. The table comes either from the
 * open data stream after the image or from an even grid of one frame size. drawFrame draws one
 * rectangle with a sprite transform. The static helpers draw whole images, rebuild an image with
 * an alpha level, and read images from GameCanvas's shared stream.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteSheet {

	Image image;
	/**
	 * Four shorts per frame: x, y, width and height within the image.
	 */
	short[] regions;

	/**
	 * Reads from the stream that the caller has already opened and leaves it open for the caller
	 * to read further and close.
	 */
	public SpriteSheet() throws IOException {
		this.image = SpriteSheet.readImage();
		this.regions = new short[GameCanvas.dataStream.readShort()];
		for (int i = 0; i < this.regions.length; i++) {
			this.regions[i] = GameCanvas.dataStream.readShort();
		}
	}

	public SpriteSheet(String fileName) {
		try {
			GameCanvas.openDataStream(fileName);
			this.image = SpriteSheet.readImage();
			this.regions = new short[GameCanvas.dataStream.readShort()];
			for (int i = 0; i < this.regions.length; i++) {
				this.regions[i] = GameCanvas.dataStream.readShort();
			}
			GameCanvas.closeDataStream();
		} catch (IOException ex) { ex.printStackTrace(); }
	}

	public SpriteSheet(int frameWidth, int frameHeight) {
		this.image = SpriteSheet.readImage();
		this.buildGrid(frameWidth, frameHeight);
	}

	public SpriteSheet(String fileName, int frameWidth, int frameHeight) {
		this.image = SpriteSheet.loadImage(fileName);
		this.buildGrid(frameWidth, frameHeight);
	}

	void buildGrid(int frameWidth, int frameHeight) {
		// Example: a 64x32 image with 16x16 frames gives 4 per row and 2 rows, so 8 frames, and
		// frame 5 sits at (16, 16). Leftover pixels at the right or bottom edge form no frame.
		int framePerRow = this.image.getWidth()/frameWidth;
		this.regions = new short[((this.image.getHeight()/
				frameHeight*framePerRow)<<2)];
		for (int i = 0; i < this.regions.length; i += 4) {
			this.regions[i + 0] = (short)
					(((i>>2)%framePerRow)*frameWidth);
			this.regions[i + 1] = (short)
					(((i>>2)/framePerRow)*frameHeight);
			this.regions[i + 2] = (short)frameWidth;
			this.regions[i + 3] = (short)frameHeight;
		}
	}

	int getFrameCount() {
		return this.regions.length>>2;
	}

	int getFrameWidth(int frame) {
		return this.regions[(frame<<2) + 2];
	}

	int getFrameHeight(int frame) {
		return this.regions[(frame<<2) + 3];
	}

	void drawFrame(int frame, int x, int y, int anchor, int transform) {
		// A negative frame draws nothing.
		if (frame >= 0) {
			frame <<= 2;
			GameCanvas.graphics.drawRegion(this.image, this.regions[frame + 0],
					this.regions[frame + 1], this.regions[frame + 2],
					this.regions[frame + 3], transform, x, y, anchor);
		}
	}

	static void drawImage(Image image, int x, int y, int anchor, int transform) {
		// A transform of 0 uses plain drawImage; any other value draws the whole image as one
		// region with that transform.
		if (transform == 0) {
			GameCanvas.graphics.drawImage(image, x, y, anchor);
		} else {
			GameCanvas.graphics.drawRegion(image, 0, 0,
					image.getWidth(), image.getHeight(),
					transform, x, y, anchor);
		}
	}

	public void setAlpha(int alpha) {
		this.image = SpriteSheet.applyAlpha(this.image, alpha);
	}

	static Image applyAlpha(Image image, int alpha) {
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = new int[width*height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		// alpha is a percentage, and ANDing with it lowers each pixel's alpha byte: 50 gives 127,
		// so an opaque pixel ends at 127.
		int alphaColor = (alpha*255/100)<<24 | 0x00FFFFFF;
		for (int i = 0; i < pixels.length; i++) {
			// Pixels whose colour bits are all set become fully transparent.
			if ((pixels[i] & 0x00FFFFFF) == 16777215) {
				pixels[i] = 0;
			} else {
				pixels[i] &= alphaColor;
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	static Image readImage() {
		try {
			// The layout is an int byte count followed by the image bytes. Returns null if reading
			// fails.
			byte[] png = new byte[GameCanvas.dataStream.readInt()];
			//the first 45 bytes are stored shifted up by one
			for (int i = 0; i < 45; i++) {
				png[i] = (byte)(GameCanvas.dataStream.readByte() - 1);
			}
			GameCanvas.dataStream.readFully(png, 45, png.length - 45);
			return Image.createImage(png, 0, png.length);
		} catch (IOException ex) { ex.printStackTrace(); }
		return null;
	}

	static Image loadImage(String path) {
		// Appends ".img" to the path and closes the shared stream after the image is read.
		GameCanvas.openDataStream(path + ".img");
		Image img = SpriteSheet.readImage();
		try {
			GameCanvas.closeDataStream();
		} catch (IOException ex) { ex.printStackTrace(); }
		return img;
	}

}
