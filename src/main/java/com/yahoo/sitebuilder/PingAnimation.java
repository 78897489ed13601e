/*
 * Plays a short "ping" of concentric blue rectangles that close in on an area of a component,
 * drawn on the frame's glass pane. showPing sizes an instance to the area plus a margin, adds it
 * to the glass pane, makes the glass pane visible and starts a 50 ms timer. Each tick advances the
 * frame counter and repaints; box i appears at frame 3*i and fades out over 10 frames. At the last
 * frame the instance removes itself and hides the glass pane if nothing else is left on it.
 */
package com.yahoo.sitebuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class PingAnimation extends JComponent {
	// The line count is the number of concentric boxes.
	private static final int LINE_COUNT = 8;
	private static final int LINE_THICKNESS = 3;
	/**
	 * With a 3-pixel line, each box is inset 9 pixels from the one outside it.
	 */
	private static final int LINE_SPACING = LINE_THICKNESS*3;
	private static final Stroke STROKE = new BasicStroke(LINE_THICKNESS);
	// The duration is how many frames each box takes to fade
	private static final int LINE_DURATION = 10;
	// Interval in frames where the next concentric box is drawn.
	private static final int NEW_LINE_INTERVAL = 3;
	// The last frame that will paint something
	private static final int LAST_FRAME = (LINE_COUNT - 1)*NEW_LINE_INTERVAL + LINE_DURATION;
	private int frame = 0;
	/**
	 * Ticks every 50 ms on the event thread, so the 31 frames take about 1.5 seconds.
	 */
	private Timer animationTimer = new Timer(50, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			nextFrame();
		}
	});

	public static void showPing(JFrame parent, Component component) {
		showPing(parent, component, 0, 0, component.getWidth(), component.getHeight());
	}

	public static void showPing(JFrame parent, Component component, int x, int y, int width, int height) {
		PingAnimation animation = new PingAnimation();
		final int delta = 72;
		Container glassPane = (Container)parent.getGlassPane();
		// Get the upper left corner of the area in glass pane coordinates.
		Point p = SwingUtilities.convertPoint(component, x, y, glassPane);
		// Example: an area at glass-pane point (200, 100) with size 50x20 gives bounds (125, 25,
		// 194, 164) when delta is 72.
		animation.setBounds(p.x-delta-LINE_THICKNESS, p.y-delta-LINE_THICKNESS, width+2*delta, height+2*delta);
		glassPane.add(animation);
		glassPane.setVisible(true);
		animation.animationTimer.start();
	}

	private void nextFrame() {
		frame++;

		// The counter rises by one per tick, so it reaches LAST_FRAME exactly, which is (8 - 1) *
		// 3 + 10 = 31.
		if (frame == LAST_FRAME) {
			animationTimer.stop();
			Container parent = getParent();
			if (parent != null) {
				// The covered area is repainted before removal so the last boxes drawn are erased.
				parent.repaint(getX(), getY(), getWidth(), getHeight());
				parent.remove(this);
				// The glass pane is hidden only when no other ping is still on it.
				if (parent.getComponentCount() == 0) {
					parent.setVisible(false);
				}
			}
		} 
		else {
			paintImmediately(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	public void paintComponent(Graphics gc) {
		Graphics2D g = (Graphics2D)gc;
		g.setStroke(STROKE);
		int x = LINE_THICKNESS-2;
		int y = x;
		int width = getWidth() - LINE_THICKNESS - 1;
		int height = getHeight() - LINE_THICKNESS - 1;
		for (int i = 0; i < LINE_COUNT; i++) {
			// Box i shows during frames 3*i to 3*i + 9; for example, box 0 at frame 1 has opacity
			// 9, so its alpha is 255 * 9 / 10 = 229.
			int startFrame = i * NEW_LINE_INTERVAL;
			if (frame >= startFrame && frame < startFrame + LINE_DURATION) {
				int opacity = startFrame + LINE_DURATION - frame;
				g.setColor(new Color(0, 0, 255, 255 * opacity / LINE_DURATION));
				g.drawRect(x, y, width, height);
			}
			// Insets are applied even to boxes that are not drawn, so each box keeps its fixed
			// position.
			x += LINE_SPACING;
			y += LINE_SPACING;
			width -= 2 * LINE_SPACING;
			height -= 2 * LINE_SPACING;
		}
	}
}
