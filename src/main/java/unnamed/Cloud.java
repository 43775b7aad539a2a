/*
 * Moves a column of three cloud platforms vertically and tests whether a sprite lands on one.
 * setColumn must run first, because it creates the positions, the x offset and the bounds, and it
 * loads the image shared by all clouds once. update shifts each cloud by 6 and wraps it between
 * the limits, checkCollision returns the y of a hit cloud or -1, and draw paints the clouds
 * relative to the camera.
 */
package unnamed;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cloud {
	final int topLimit = -36;
	final int bottomLimit = 420;
	int[] positions;
	static Image cloudImage;
	int[] colors = { 0xff0000, 0x00ff00, 0x0000ff };
	int column = -1;
	int pixelX;
	static int cloudWidth;
	static int cloudHeight;
	static int[] palette = { 0xffff00, 0x00ff00, 0x0000ff };
	int direction = -1;
	Rect bounds;

	public Cloud() {
		bounds = new Rect();
	}

	/**
	 * A value of 0 moves the clouds down and any other value moves them up, since update adds 6
	 * times direction.
	 */
	final void setDirection(int i) {
		if (i == 0)
			direction = 1;
		else
			direction = -1;
	}

	final void setColumn(int i) {
		column = i;
		// starting positions, at or below the bottom limit
		positions = new int[]{420, 516, 588};
		// pixel X: column * 24 tile size + 4 offset
		pixelX = column * 24 + 4;
		try {
			if (cloudImage == null) {
				cloudImage = MonkeyKingScreen.loadImage("/cloud24.png", true);
				cloudWidth = 36;
				cloudHeight = cloudImage.getHeight();
			}
			bounds.x = pixelX;
			bounds.width = cloudWidth;
			bounds.height = 2;
		} catch (Exception e) {
		}
	}

	public final int checkCollision(Sprite h, int x, int y) {
		int result = -1;

		// oldBottom is the sprite's bottom edge at y, where it was before the move, and newBottom
		// at posY. A cloud counts as hit when one of its edges lies between the two.
		int oldBottom = y + h.frameHeight;
		int newBottom = h.posY + h.frameHeight;

		if (h.moveState == 4) {
			int absY = Math.abs(y - h.posY);
			int absX = Math.abs(x - h.posX);

			int sourceX = x + h.frameWidth / 2;
			int targetX = h.posX + h.frameWidth / 2;
			if (absX == 0) {
				// vertical trajectory
				if (bounds.x < targetX && targetX < bounds.x + bounds.width) {
					for (int i = 0; i < positions.length; i++) {
						// A cloud counts as hit when its top or bottom edge lies between the old
						// and new bottom, so a top at 420 counts for a bottom moving from 410 to
						// 430.
						if (oldBottom <= positions[i] && positions[i] <= newBottom
								|| oldBottom <= positions[i] + cloudHeight
								&& positions[i] + cloudHeight <= newBottom)
							return positions[i];
					}
				}
			} else if (absY == 0) {
				// horizontal trajectory
				if (bounds.x < targetX && sourceX < bounds.x + bounds.width) {
					for (int i = 0; i < positions.length; i++) {
						// Horizontal moves keep the bottom where it is, so with integers only a
						// bottom exactly at a cloud's top or bottom edge counts.
						if (newBottom > positions[i] - 1
								&& newBottom < positions[i] + 1
								|| newBottom > positions[i] - 1 + cloudHeight
								&& newBottom < positions[i] + 1 + cloudHeight)
							return positions[i];
					}
				}
			} else {
				for (int i = 0; i < positions.length; i++) {
					int cloudTop = positions[i];
					int cloudBottom = cloudTop + 2;
					if (!(oldBottom <= cloudTop && cloudTop <= newBottom || oldBottom <= cloudBottom
							&& cloudBottom <= newBottom))
						continue;
					// Interpolates the x where the slanted path crosses the cloud edge: with
					// sourceX 100, absX 10, absY 20 and the edge 8 below oldBottom, this gives 100
					// + 8*10/20 = 104.
					int xResult1 = sourceX
							+ ((cloudTop - oldBottom) * absX / absY);
					int xResult2 = sourceX
							+ ((cloudBottom - oldBottom) * absX / absY);
					if (!(bounds.x < xResult1 && xResult1 < bounds.x
							+ cloudWidth || bounds.x < xResult2
							&& xResult2 < bounds.x + cloudWidth))
						continue;
					result = positions[i];

					// Only this slanted case moves the sprite, placing its bottom one pixel into
					// the cloud top.
					h.posY = positions[i] - h.frameHeight + 1;
					break;
				}
			}
		} else if (h.moveState == 2) {
			// downward trajectory
			int targetX = h.posX + h.frameWidth / 2;
			if (bounds.x < targetX && targetX < bounds.x + bounds.width) {
				for (int i = 0; i < positions.length; i++) {
					if (oldBottom <= positions[i] && positions[i] <= newBottom || oldBottom <= positions[i]
							+ cloudHeight
							&& positions[i] + cloudHeight <= newBottom)
						return positions[i];
				}
			}

		}
		return result;
	}

	public final void update(FullCn fullCn, int i, TileMap tileMap) {
		int speed = 6;
		for (int i1 = 0; i1 < positions.length; i1++) {
			positions[i1] += speed * direction;
			// Moving up, a cloud above -36 reappears at 420; moving down, a cloud reaching 420
			// restarts at -36.
			if (direction < 0) {
				if (positions[i1] < topLimit)
					positions[i1] = bottomLimit;
				continue;
			}
			if (positions[i1] >= bottomLimit)
				positions[i1] = topLimit;
		}

	}

	public final void draw(Graphics g, TileMap t) {
		int x = -t.cameraX + pixelX;
		int y = -t.cameraY;

		for (int i = 0; i < positions.length; i++) {
			int imgY = positions[i];
			// Clouds at or below bottomLimit are skipped, so the start positions 516 and 588 stay
			// hidden until they rise above 420.
			if (positions[i] >= bottomLimit) {
				continue;
			}
			g.setClip(x, y + imgY, cloudWidth, cloudHeight);
			g.drawImage(cloudImage, x, y + imgY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
