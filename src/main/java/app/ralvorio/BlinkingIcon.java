package app.ralvorio;

import com.belravan.display.Graphics;
import com.belravan.display.Image;

final class BlinkingIcon{
	private Image icon;
	private int frame;

	public BlinkingIcon(Image icon){
		this.icon = icon;
		this.frame = 0;
	}

	public void start(){
		// frame 0 means stopped; start does nothing if already blinking.
		if (frame == 0) frame += 1;
	}

	public boolean isActive() {
		return frame != 0;
	}

	/**
	 * draw the icon horizontally centered near the bottom of the clip area.
	 */
	public boolean drawCentered(final Graphics g){
		drawAt(g,
			g.getClipX() + (g.getClipWidth()>>1)-(icon.getWidth()>>1)-1,
			g.getClipY() + g.getClipHeight() - icon.getHeight() - 2);
		// True once the blink has finished, so callers can stop repainting.
		return !isActive();
	}

	/**
	 * draw the icon vertically centered in the clip area, at the given x offset.
	 */
	public boolean drawCenteredVertically(final Graphics g, int xOffset) {
		drawAt(g,
			xOffset,
			g.getClipY() + ((g.getClipHeight() - icon.getHeight()) >> 1));
		return !isActive();
	}

	public void drawAt(final Graphics g, final int x, final int y){
		if(!isActive()) return;

		// Odd frames draw the icon and even frames clear it; after frame 2 it returns to 0, so one
		// start gives a single show and clear.
		if ((frame&1) != 0)
			g.drawImage(icon, x, y);
		else
			g.clearRect(x, y, icon.getWidth(), icon.getHeight());

		frame += 1;
		if (frame > 2) frame = 0;
	}
}
