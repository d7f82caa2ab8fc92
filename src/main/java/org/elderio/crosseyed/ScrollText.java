package org.elderio.crosseyed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * This component scrolls a pre-rendered text image one pixel every 30 ms on its own thread,
 * wrapping around at textWidth.
 */
public class ScrollText extends JComponent {
	private BufferedImage image;
	/** size of the visible area of this component
	 *  */
	private Dimension imageSize;
	/** note that this offset is never negative, so it corresponds to 
	 * the opposite of xpos for the string */
	private volatile int currOffset = 0;
	private Thread internalThread;
	private boolean shouldScroll;
	private volatile boolean noStopRequested;
	private Font font;

	// stores the text width (for fast repeated drawing)
	int textWidth;

	/**
	 *
	 * @param logoText text to scroll
	 * @param textFont font used to draw the text
	 * @param dim size of the visible area
	 */
	@SuppressWarnings({ "OverridableMethodCallInConstructor" })
	public ScrollText(final String logoText,
			final Font textFont, final Dimension dim) {
		// sets member font
		this.font = textFont;
		// by default
		this.shouldScroll = true;
		// always pad with three spaces
		String spacePadding = "   ";
		// The trailing spaces leave a gap between the end of the text and the start of the next
		// wrapped copy.
		String paddedText = logoText + spacePadding;

		this.imageSize = dim;
		buildImage(paddedText);

		// size this component to the visible area
		this.setMinimumSize(imageSize);
		this.setPreferredSize(imageSize);
		this.setMaximumSize(imageSize);
		this.setSize(imageSize);
		noStopRequested = true;
		Runnable r = new Runnable() {
			public void run() {
				try {
					// /-- main work method
					runWork();
				} catch (Exception x) {
					// in case ANY exception slips through
					x.printStackTrace();
				}
			}
		};

		//internal thread is a private of this class
		internalThread = new Thread(r, "ScrollText");
		internalThread.start();
	}

	@SuppressWarnings({ "OverridableMethodCallInConstructor" })
	public void setText(final String newText) {
		// the earlier scroll thread ends before the next one starts
		stopRequest();
		try {
			internalThread.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		// by default
		this.currOffset = 0;
		this.shouldScroll = true;
		// always pad with three spaces
		String spacePadding = "   ";
		String paddedText = newText + spacePadding;

		buildImage(paddedText);

		// size this component to the visible area
		this.setMinimumSize(imageSize);
		this.setPreferredSize(imageSize);
		this.setMaximumSize(imageSize);
		this.setSize(imageSize);
		noStopRequested = true;
		Runnable r = new Runnable() {
			public void run() {
				try {
					// /-- main work method
					runWork();
				} catch (Exception x) {
					// in case ANY exception slips through
					x.printStackTrace();
				}
			}
		};

		//internal thread is a private of this class
		internalThread = new Thread(r, "ScrollText");
		internalThread.start();
	}

	/**
	 * renders the text into the image that gets scrolled
	 */
	private void buildImage(final String logoText) {
		RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// make a temp image
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bi.createGraphics();
		g2d.setRenderingHints(rh);
		// padding around the text
		int widthPadding = 5;
		int heightPadding = 3 * 2;

		// get a TextLayout
		FontRenderContext frc = g2d.getFontRenderContext();
		TextLayout tl = new TextLayout(logoText, font, frc);
		Rectangle2D bounds = tl.getBounds();

		// get text height and width
		textWidth = (int) Math.ceil(bounds.getWidth()) + widthPadding * 2;
		int textHeight = (int) Math.ceil(bounds.getHeight()) + heightPadding;

		// This only ever clears shouldScroll. The callers reset it to true before building the
		// image.
		if (textWidth < imageSize.width) {
			// no point to scroll since not as big as available space
			this.shouldScroll = false;
		}

		// okay, now make the "real" image
		this.image =
			new BufferedImage(textWidth, textHeight,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d2 = image.createGraphics();

		g2d2.setRenderingHints(rh);

		// baseline position of the text
		int textY = heightPadding / 2 - (int) bounds.getY();

		// fill in a white background
		g2d2.setColor(Color.white);
		g2d2.fillRect(0, 0, textWidth, textHeight);

		g2d2.setColor(Color.black);

		// draw string
		tl.draw(g2d2, widthPadding, textY);

		g2d.dispose();
		bi.flush();
		g2d2.dispose();
	}

	/**
	 * paint of JComponent
	 * draws the portion that is visible
	 * @param g Graphics
	 */
	public void paint(final Graphics g) {
		g.setClip(0, 0, imageSize.width, imageSize.height);

		// This takes one snapshot of the volatile offset, so both drawImage calls use the same
		// value while the worker thread keeps advancing it.
		int offset = currOffset;

		// draw the image starting at -offset
		g.drawImage(this.image, -offset, 0, this);

		// Once the offset passes textWidth minus the visible width, the image's right edge is on
		// screen, so a second copy starts right after it to fill the gap and make the loop
		// seamless.
		if (this.shouldScroll && (this.textWidth - offset) < imageSize.width) {
			g.drawImage(this.image, this.textWidth - offset, 0, this);
		}
	}

	private void runWork() {
		// stop if nothing to scroll
		while (noStopRequested && shouldScroll) {
			try {
				Thread.sleep(30);

				// advance the scroll offset
				currOffset = (currOffset + 1) % textWidth;

				// add this to draw queue
				repaint();
			} catch (InterruptedException ex) {
				// restore the interrupt flag and go on
				Thread.currentThread().interrupt();
			}
		}
	}

	// make the execution stop the next time it is convenient to be stopped
	public void stopRequest() {
		noStopRequested = false;
		// The interrupt cuts the 30 ms sleep short. runWork then re-checks the cleared flag and
		// exits.
		internalThread.interrupt();
	}

	public boolean isAlive() {
		return internalThread.isAlive();
	}
}
