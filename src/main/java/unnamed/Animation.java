/*
 * Plays a sprite-sheet animation whose frames run row by row across one image. nextFrame steps
 * forward and wraps to loopFrame, or, with loopFrame -1, holds the last frame and sets finished;
 * draw shows the current frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
	Image image;
	int imageWidth;
	int frameWidth;
	int frameHeight;
	int frameIndex;
	int frameCount;
	int loopFrame = 0;
	boolean finished = false;

	public Animation(String path, int frameWidth, int frameHeight,
			int loopFrame, boolean load) {
		load(path, frameWidth, frameHeight, loopFrame, load);
	}

	final void load(String path, int frameWidth, int frameHeight,
			int loopFrame, boolean load) {
		try {
			image = MonkeyKingScreen.loadImage(path, load);
			this.frameWidth = frameWidth;
			this.frameHeight = frameHeight;
			this.loopFrame = loopFrame;
			imageWidth = image.getWidth();
			// Rows times columns: a 96x64 sheet of 32x32 frames gives 2*3 = 6; if loading throws,
			// frameCount stays 0.
			frameCount = (image.getHeight() / frameHeight)
					* (imageWidth / frameWidth);
			frameIndex = 0;
			finished = false;
		} catch (Exception e) {
		}
	}

	final boolean isFinished() {
		return finished;
	}

	public final void reset() {
		frameIndex = 0;
	}

	public final void nextFrame() {
		if (!finished) {
			frameIndex = (frameIndex + 1) % frameCount;
			if (frameIndex == 0)
				if (loopFrame == -1) {
					frameIndex = frameCount - 1;
					finished = true;
				} else
					frameIndex = loopFrame;
		}

	}

	public final void draw(Graphics g, int x, int y) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		// Frame 4 on a 96-wide sheet of 32x32 frames gives tmp 128, sX 32 and sY 32, and the clip
		// hides the rest of the sheet.
		int tmp = frameIndex * frameWidth;
		int sX = tmp % imageWidth;
		int sY = frameHeight * (tmp / imageWidth);
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - sX, y - sY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

}
