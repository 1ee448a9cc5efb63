/*
 * Tests the Starlings3D sketch without a window by setting its size, input and timing fields
 * directly and calling its callbacks in order. setup() runs once, then each draw() renders into a
 * fresh offscreen Java2D buffer whose pixels are returned for checks. The timing fields are
 * shifted into the past so that one draw counts as a simulation step, a view tick or a new tap.
 * The tests cover flock motion, the neighbour search, drag and fling, the panel buttons, the
 * falcon, flock resizing and the rendered colours.
 */
package com.melvalio.starling3D;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;

// Runs the sketch headless: setup() on a 480x800 sketch, draw() into an offscreen PGraphicsJava2D.
// The millis gates (t0, t1, t2, tt) are moved back instead of sleeping.
class Starlings3DTest {
	static Starlings3D sketch() {
		// Width and height are assigned before setup() so it sees a 480x800 sketch.
		Starlings3D s = new Starlings3D();
		s.width = 480; s.height = 800;
		s.setup();
		return s;
	}

	static int[] frame(Starlings3D s) {
		PGraphicsJava2D pg = new PGraphicsJava2D();
		// The buffer is non-primary and sized like the sketch, so pixels are 480 ints per row,
		// row-major ARGB.
		pg.setParent(s); pg.setPrimary(false); pg.setSize(480, 800);
		s.g = pg;
		pg.beginDraw(); s.draw(); pg.endDraw();
		pg.loadPixels();
		return pg.pixels;
	}

	static void tick(Starlings3D s) {
		// Moving t2 back by more than 30 ms makes the next draw() due for exactly one flock step.
		s.t2 -= 31;
		frame(s);
	}

	static void tap(Starlings3D s, int x, int y) {
		// Moving tt back by more than 300 ms makes this press count as a new tap; the bare
		// mousePressed() in the rotate test leaves go unchanged.
		s.tt -= 301;
		s.mouseX = x; s.mouseY = y;
		s.mousePressed();
	}

	@Test
	void tickMovesFlockAndFindsSevenNearest() {
		Starlings3D s = sketch();
		float[] x = s.xs.clone(), y = s.ys.clone(), z = s.zs.clone();
		tick(s);
		for (int i = 0; i < s.ns; i++) {
			assertTrue(s.xs[i] != x[i] || s.ys[i] != y[i] || s.zs[i] != z[i], "bird " + i + " still");
			assertTrue(Float.isFinite(s.xs[i] + s.ys[i] + s.zs[i]), "bird " + i);
		}
		// Birds on a line at j*j; bird 3 stands at 9.
		s.ns = 10;
		for (int j = 0; j < 10; j++) { s.lxs[j] = j*j; s.lys[j] = 0; s.lzs[j] = 0; }
		// Distances from bird 3 at 9 are 5 (bird 2 at 4), 7 (bird 4 at 16), 8 (bird 1), 9 (bird
		// 0), 16, 27 and 40, so the seven nearest come back in that order, excluding bird 3
		// itself.
		assertArrayEquals(new int[] {2, 4, 1, 0, 5, 6, 7}, s.getnb(3));
	}

	@Test
	void tickAlignsSeparatesAndTurnsBirdsAtWall() {
		Starlings3D s = sketch();
		s.ns = 2;
		// Both past the +x wall heading out, 3 apart (under minsep); only bird 1 climbs.
		s.xs[0] = 150; s.ys[0] = 0; s.zs[0] = 0; s.dx[0] = s.step; s.dy[0] = 0; s.dz[0] = 0;
		s.xs[1] = 150; s.ys[1] = 3; s.zs[1] = 0; s.dx[1] = s.step; s.dy[1] = 0; s.dz[1] = 0.4f;
		tick(s);
		assertEquals(0.1f, s.dz[0], 1e-6); // neighbours 1, 0, 0, 0 averaged
		// The two birds, 3 apart on y, are each pushed away from the other by half a step.
		assertEquals(-s.step/2, s.dy[0], 1e-3);
		assertEquals(s.step/2, s.dy[1], 1e-3);
		assertTrue(s.dx[0] < 0 && s.dx[0] > -0.02, "wall takes step, pull a little more: " + s.dx[0]);
	}

	@Test
	void dragTurnsViewAndFlingCoasts() {
		Starlings3D s = sketch();
		float h = s.h;
		s.mouseX = 200; s.mouseY = 200; s.mousePressed();
		s.mouseX = 260; s.mouseY = 470; s.mouseDragged();
		assertEquals(h - PApplet.PI/8, s.h, 1e-5);
		assertEquals(PApplet.PI/6, s.v1, 1e-6);
		s.mouseY = 0; s.mouseDragged();
		assertEquals(0, s.v1);

		s.mouseX = 100; s.mouseY = 200; s.mousePressed();
		// Backdating t1 by 50 ms makes the drag fast enough to fling; the later 1000 ms backdate
		// makes it too slow.
		s.t1 = s.millis() - 50;
		s.mouseX = 200; s.mouseDragged();
		assertTrue(s.dh > s.dh1, "fling " + s.dh);
		for (int k = 0; k < 100 && s.dh != 0; k++) {
			float dh = s.dh;
			// Resetting h each round makes the change in h equal to the dh applied, and the second
			// frame shows only one turn per tick.
			s.h = PApplet.PI;
			s.t0 -= 31;
			frame(s);
			frame(s); // within the same 30 ms tick
			assertEquals(PApplet.PI - dh, s.h, 1e-5);
			assertTrue(s.dh < dh);
		}
		assertEquals(0, s.dh);

		s.mouseX = 100; s.mousePressed();
		s.t1 = s.millis() - 1000;
		s.mouseX = 110; s.mouseDragged();
		assertEquals(0, s.dh);

		// A drag in the panel below does not fling the view.
		s.mouseX = 100; s.mouseY = 760; s.mousePressed();
		s.t1 = s.millis() - 50;
		s.mouseX = 300; s.mouseDragged();
		assertEquals(0, s.dh);
	}

	@Test
	void autoRotateTogglesOncePerTapAndTurnsView() {
		Starlings3D s = sketch();
		tap(s, 150, 580);
		assertTrue(s.go);
		s.mousePressed();
		assertTrue(s.go);
		float h = s.h;
		s.t0 -= 31;
		frame(s);
		assertEquals(h - PApplet.PI/480, s.h, 1e-6);
		tap(s, 150, 580);
		assertFalse(s.go);
	}

	@Test
	void falconChasesFlockBirdsFleeAndItLeavesWhenLetOut() {
		Starlings3D s = sketch();
		// A nonzero dxf shows that the tap resets the falcon's velocity as well as its position.
		s.dxf = 3;
		tap(s, 150, 630);
		assertTrue(s.f);
		assertArrayEquals(new float[] {50, 50, 200, 0, 0, 0}, new float[] {s.xf, s.yf, s.zf, s.dxf, s.dyf, s.dzf});
		tick(s);
		assertTrue(s.dxf < 0 && s.dzf < 0, "the flock lies at lower x and z");

		s.ns = 2;
		s.xf = 10; s.yf = 0; s.zf = 0; s.dxf = 0; s.dyf = 0; s.dzf = 0;
		s.xs[0] = 0; s.ys[0] = 0; s.zs[0] = 0; s.dx[0] = 0; s.dy[0] = 0; s.dz[0] = 0;
		s.xs[1] = 0; s.ys[1] = 50; s.zs[1] = 0; s.dx[1] = 0; s.dy[1] = 0; s.dz[1] = 0;
		tick(s);
		// Bird 0, 10 units from the falcon, flees at twice the step, while bird 1, about 51 away,
		// does not move.
		assertEquals(-2*s.step, s.dx[0], 0.01);
		assertEquals(0, s.dx[1], 0.01);

		tap(s, 150, 630);
		assertFalse(s.f);
		s.dxf = 1;
		tick(s);
		// Once released, the falcon's dxf grows by 0.1 per tick.
		assertEquals(1.1f, s.dxf, 1e-6);
	}

	@Test
	void arrowsResizeFlockFrom400To1000() {
		Starlings3D s = sketch();
		// Each tap on this arrow adds 200 birds, and five more taps stop at 1000; seven taps on
		// the lower arrow stop at 400.
		tap(s, 365, 675);
		assertEquals(600, s.ns);
		for (int k = 0; k < 5; k++) tap(s, 365, 675);
		assertEquals(1000, s.ns);
		for (int i = 500; i < 1000; i++) {
			assertTrue(PApplet.abs(s.xs[i] - s.xs[0]) <= 25 && PApplet.abs(s.ys[i] - s.ys[0]) <= 25
				&& PApplet.abs(s.zs[i] - s.zs[0]) <= 25, "bird " + i);
		}
		for (int k = 0; k < 7; k++) tap(s, 365, 705);
		assertEquals(400, s.ns);
	}

	@Test
	void frameShowsCubeGreyFlockAndPanel() {
		Starlings3D s = sketch();
		int[] p = frame(s);
		int dark = 0;
		for (int i = 0; i < 480*480; i++) {
			int r = p[i] >> 16 & 255, g = p[i] >> 8 & 255, b = p[i] & 255;
			assertTrue(r == g && g == b, "grey at " + i%480 + "," + i/480);
			if (r < 150) dark++;
		}
		assertTrue(dark > 100, "flock: " + dark);
		assertTrue(darkest(p, 20, 240, 70, 241) < 255, "left edge of the cube");
		assertEquals(0xfff0f0f0, p[790*480 + 5]);
		assertTrue(darkest(p, 182, 565, 330, 595) < 150, "auto rotate");

		// One bird on the line from the origin to the camera, near it, then far from it.
		s.t2 = s.millis() + 100000;
		s.ns = 1; s.dx[0] = s.step;
		float[] at = {0.8f, -0.8f};
		int[] shade = new int[2];
		for (int k = 0; k < 2; k++) {
			// u scales the camera position so the bird sits at 0.8 of range toward the camera,
			// then the same distance away from it.
			float u = at[k]*s.range/s.r;
			s.xs[0] = s.x*u; s.ys[0] = s.y*u; s.zs[0] = s.z*u;
			shade[k] = darkest(frame(s), 234, 234, 246, 246);
		}
		assertTrue(shade[0] < shade[1] && shade[1] < 255, shade[0] + " near, " + shade[1] + " far");
	}

	/**
	 * Returns the lowest blue value in the half-open rectangle, or 255 if it is empty.
	 */
	static int darkest(int[] p, int x0, int y0, int x1, int y1) {
		int m = 255;
		for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) m = Math.min(m, p[y*480 + x] & 255);
		return m;
	}
}
