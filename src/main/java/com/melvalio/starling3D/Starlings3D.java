/*
 * Simulates a flock of birds inside a cube that extends range units from the origin on each axis,
 * with an optional falcon, and draws them from a camera that orbits the origin, above a touch
 * panel. About every 30 ms, draw() advances the camera's coasting spin, snapshots all birds, moves
 * the falcon and recomputes each bird from the snapshot using getnb(). It then projects the cube
 * edges, the falcon and the birds through rot(). update() turns r, h and v into the camera
 * position and aim a, b, so it must run after any change to h or v. The mouse handlers share h,
 * v1, dh, dv, go, f and ns with draw().
 */
package com.melvalio.starling3D;

import processing.core.PApplet;

public class Starlings3D extends PApplet {
	//	3D Starling Model on mobile
	float x, y, z, r, xc, yc, zc, zz, lx;
	/**
	 * h and v are the camera's azimuth and elevation around (xc, yc, zc). v1 is an unfolded
	 * elevation in [0, TWO_PI) from which v and invert are derived. dh and dv are the spin rates
	 * left by a drag.
	 */
	float h, v, dh0 = PI/480, dh = 0, dv = 0, v1, mw, dh1 = PI/60, dv1 = PI;
	/**
	 * t0 paces the camera, t2 the flock, t1 samples drag speed and tt spaces taps at least 300 ms
	 * apart. minsep is 5 with step 0.5.
	 */
	float x0, y0, t0 = millis(), t1 = millis(), t2 = millis(), tt = millis(), c1 = 70, xp, yp, xf, yf, zf, dxf, dyf, dzf, range = 100, step = 0.5f, minsep = 10*step;
	int npic = 0;
	/**
	 * l* arrays hold last tick's positions and velocities, so every bird is updated from the same
	 * state regardless of loop order.
	 */
	float[] xs, ys, zs, dx, dy, dz, lxs, lys, lzs, ldx, ldy, ldz;  
	/**
	 * Entry i of the a0 arrays and entry i of the a1 arrays are the two ends of one of the cube's
	 * 12 edges.
	 */
	float xa0[] = {-range, -range,  range, range, -range, -range, range,  range, -range, -range, range, range};
	float ya0[] = { range, -range, -range, range,  range, -range,-range, range,  range, -range,-range, range};
	float za0[] = { range,  range,  range, range,  range,  range, range, range,   -range, -range, -range,-range};
	float xa1[] = {-range,  range,  range, -range,-range, -range, range, range, -range,  range, range,-range};
	float ya1[] = {-range, -range,  range,  range, range, -range,-range, range, -range, -range, range, range};
	float za1[] = { range,  range,  range,  range,-range, -range,-range,-range, -range, -range,-range,-range};
	float a = PI, b = 0, fov = .2f;

	int ns = 1000, listtop = 530, ctrY = listtop + 20;
	boolean go = false, invert = false, f = false;

	public void settings() {
		fullScreen();
	}

	public void setup() {
		// The layout is designed for 480 by 800 units. zz is the largest scale that fits the
		// screen, and lx centres the scaled panel horizontally.
		zz = min(width/480f, height/800f);
		mw = 480*zz;
		lx = width/2 - (mw)/2f;

		xc = 0; yc = 0; zc = 0;
		// The camera starts at (600, 500, 400), which gives r ≈ 877.5.
		x = 6*range; y = 5*range; z = 4*range;
		r = sqrt(sq(x-xc) + sq(y-yc) + sq(z-zc));
		h = atan2(y - yc, x - xc);
		v = atan2(z - zc,sqrt(sq(x - xc) + sq(y - yc)));
		v1 = v;
		
		update();

		// The arrays are sized for 1000 birds before ns drops to 500, leaving room for
		// mousePressed to grow the flock back up to 1000.
		xs = new float[ns]; ys = new float[ns]; zs = new float[ns];
		dx = new float[ns]; dy = new float[ns]; dz = new float[ns];
		lxs = new float[ns]; lys = new float[ns]; lzs = new float[ns];
		ldx = new float[ns]; ldy = new float[ns]; ldz = new float[ns];
		for (int i = 0; i < ns; i++) {
			// Birds start clustered in one corner region, with x from -90 to 0 and y and z from 0
			// to 90, all heading the same way in x and y.
			xs[i] = random(-0.9f*range,0);
			ys[i] = random(0,0.9f*range);
			zs[i] = random(0,0.9f*range);
			dx[i] = step/sqrt(2f);
			dy[i] = step/sqrt(2f);
			dz[i] = random(step);
			
		}
		xf = range/2; yf = range/2; zf = range*2; dxf = 0; dyf = 0; dzf = 0;
		ns = 500;
		t2 = millis();
	} 

	public void draw() {
		fill(255); noStroke(); rect(0,0,width,height);
		translate(lx,0); scale(zz);
		// Camera motion advances per 30 ms tick rather than per frame. Auto-rotate spins at a
		// constant rate. Otherwise the fling rates decay toward zero.
		if (millis() - t0 > 30) {
			t0 = millis();
			if (go) {
				h -= dh0;
			}
			else {
				if (invert) h += dh;
				else h -= dh;
				// dh shrinks by π/1200 per tick. A fling of π/48 coasts for about 22 ticks before
				// snapping to zero below π/480.
				if (dh > 0) dh -= PI/1200;
				else dh += PI/1200;
				if (abs(dh) < PI/480) dh = 0;
				if (abs(dv) > 0) {
					v1 += dv;
					if (v1 > TWO_PI) v1 -= TWO_PI;
					if (v1 < 0) v1 += TWO_PI;
					// When v1 passes the top (π/2 to 3π/2), the camera has gone over the pole.
					// Example: v1 = 2π/3 gives v = π/3 with invert set, so the image is flipped
					// and the horizontal direction is reversed.
					if (v1 < PI/2) {
						v = v1;
						invert = false;
					}
					if (v1 >= PI/2 && v1 < 3*PI/2) {
						v = PI - v1;
						invert = true;
					}
					if (v1 >= 3*PI/2) {
						v = v1 - TWO_PI;
						invert = false;
					}
					if (dv > 0) dv -= PI/2400;
					else dv += PI/2400;
					if (abs(dv) < PI/480) dv = 0;
				}
			}
		}
		if (h > TWO_PI) h -= TWO_PI;
		if (h < 0) h += TWO_PI;
		update();

		if (millis() - t2 > 30) {
			float sx = 0, sy = 0, sz = 0;
			t2 = millis();
			for (int i = 0; i < ns; i++) {
				// The means are taken over the same loop that fills the snapshot.
				lxs[i] = xs[i]; lys[i] = ys[i]; lzs[i] = zs[i];
				ldx[i] = dx[i]; ldy[i] = dy[i]; ldz[i] = dz[i];
				sx += xs[i]; sy += ys[i]; sz += zs[i];
			}
			float mx = sx/ns, my = sy/ns, mz = sz/ns;

			// The falcon accelerates toward the flock mean while bird 0 is within range/2 of it,
			// and otherwise toward bird 0. A 100-unit gap adds 0.05 per tick.
			if (f) {
				float dist = sq(xs[0] - mx) + sq(ys[0] - my) + sq(zs[0] - mz);
				if (dist < sq(range/2)) {
					dxf += (mx - xf)/range*step/10; 
					dyf += (my - yf)/range*step/10; 
					dzf += (mz - zf)/range*step/10;
				}
				else {
					dxf += (xs[0] - xf)/range*step/10; 
					dyf += (ys[0] - yf)/range*step/10; 
					dzf += (zs[0] - zf)/range*step/10;
				}
			}
			else {
				// With the falcon off, each velocity component grows by 10% per tick. That growth
				// is capped at 100*step = 50 only from above.
				dxf = min(1.1f*dxf,100*step); 
				dyf = min(1.1f*dyf,100*step); 
				dzf = min(1.1f*dzf,100*step);
			}
			// The falcon's position is kept within ±500*range.
			xf += dxf; xf = max(min(xf, 500*range), -500*range);
			yf += dyf; yf = max(min(yf, 500*range), -500*range);
			zf += dzf; zf = max(min(zf, 500*range), -500*range);

			if (f) {
				// Outside the cube, each outward falcon velocity component is braked by 2 per
				// tick.
				if (xf > range && dxf > 0) dxf -= 4*step;
				if (xf <-range && dxf < 0) dxf += 4*step;
				if (yf > range && dyf > 0) dyf -= 4*step;
				if (yf <-range && dyf < 0) dyf += 4*step;
				if (zf > range && dzf > 0) dzf -= 4*step;
				if (zf <-range && dzf < 0) dzf += 4*step;
			}

			for (int i = 0; i < ns; i++) {
				int nb[] = getnb(i); // get/update nbs for i
				dx[i] = 0; dy[i] = 0; dz[i] = 0;
				
				// Only the 1st, 3rd, 5th and 7th nearest neighbours are averaged, hence the
				// division by 4.
				for (int k = 0; k < 7; k+=2) {
					dx[i] += ldx[nb[k]];
					dy[i] += ldy[nb[k]];
					dz[i] += ldz[nb[k]];
				}
				dx[i] = dx[i]/4;
				dy[i] = dy[i]/4;
				dz[i] = dz[i]/4;

				// A falcon within 20 units pushes the bird directly away with an added speed of
				// step*2 = 1.
				float dist = sqrt(sq(lxs[i]-xf) + sq(lys[i]-yf) + sq(lzs[i]-zf));
				if (dist < 40*step) {
					dx[i] += (lxs[i]-xf)/dist*step*2;
					dy[i] += (lys[i]-yf)/dist*step*2;
					dz[i] += (lzs[i]-zf)/dist*step*2;
				}

				// The bird is repelled from its nearest neighbour by 0.25 when closer than minsep.
				float sep = sqrt(sq(lxs[i] - lxs[nb[0]]) + sq(lys[i] - lys[nb[0]]) + sq(lzs[i] - lzs[nb[0]]));
				if (sep < minsep) {
					dx[i] += (lxs[i] - lxs[nb[0]])/sep*step/2;
					dy[i] += (lys[i] - lys[nb[0]])/sep*step/2;
					dz[i] += (lzs[i] - lzs[nb[0]])/sep*step/2;
				}

				// A bird slower than step speeds up by 10% per tick.
				if (sq(dx[i]) + sq(dy[i]) + sq(dz[i]) < sq(step)) {
					dx[i] = 1.1f*dx[i];
					dy[i] = 1.1f*dy[i];
					dz[i] = 1.1f*dz[i];

				}

				// Outside the cube, each outward velocity component loses a full step.
				if (lxs[i] > range && dx[i] > 0) dx[i] -= step;
				if (lxs[i] < -range && dx[i] < 0) dx[i] += step;
				if (lys[i] > range && dy[i] > 0) dy[i] -= step;
				if (lys[i] < -range && dy[i] < 0) dy[i] += step;
				if (lzs[i] > range && dz[i] > 0) dz[i] -= step;
				if (lzs[i] < -range && dz[i] < 0) dz[i] += step;

				// The bird is pulled weakly toward the origin, with some jitter. At x = 100 the
				// pull is between about 0.004 and 0.008.
				dx[i] -= lxs[i]/range*step/60*random(0.5f,1);
				dy[i] -= lys[i]/range*step/60*random(0.5f,1);
				dz[i] -= lzs[i]/range*step/60*random(0.5f,1);

				xs[i] = lxs[i] + dx[i];
				ys[i] = lys[i] + dy[i];
				zs[i] = lzs[i] + dz[i];
			}
		}

		stroke(0);
		float m0 = sqrt(sq(x) + sq(y) + sq(z));

		// boundary
		stroke(200);
		for (int i = 0; i < xa0.length; i++) {
			float pa[] = rot(xa0[i]-x,ya0[i]-y,za0[i]-z,a,b), pb[] = rot(xa1[i]-x,ya1[i]-y,za1[i]-z,a,b);
			// An edge is drawn only when both ends have positive depth, meaning they are in front
			// of the camera.
			if (pa[0] > 0 && pb[0] > 0) {
				float x0, x1, y0, y1;
				// This is a perspective divide by depth. A lateral-to-depth ratio of +fov maps to
				// 0, 0 maps to 240, and -fov maps to 480.
				x0 = map(pa[1]/pa[0], fov, -fov, 0, 480);
				y0 = map(pa[2]/pa[0], fov, -fov, 0, 480);
				x1 = map(pb[1]/pb[0], fov, -fov, 0, 480);
				y1 = map(pb[2]/pb[0], fov, -fov, 0, 480);
				// The inverted view mirrors both axes, which is a 180° turn, because the camera is
				// past the pole.
				if (invert) {
					x0 = map(pa[1]/pa[0], fov, -fov, 480, 0);
					y0 = map(pa[2]/pa[0], fov, -fov, 480, 0);
					x1 = map(pb[1]/pb[0], fov, -fov, 480, 0);
					y1 = map(pb[2]/pb[0], fov, -fov, 480, 0);
				}
				line(x0,y0,x1,y1);
			}
		}

		// falcon
		float m1 = sqrt(sq(dxf) + sq(dyf) + sq(dzf))/step;
		// m1 is the falcon's speed in steps, so the drawn heading segment is always step long.
		float pa[] = rot(xf-x,yf-y,zf-z,a,b), pb[] = rot(xf+dxf/m1-x,yf+dyf/m1-y,zf+dzf/m1-z,a,b);
		if (pa[0] > 0 && pb[0] > 0) {
			float x0, x1, y0, y1;
			x0 = map(pa[1]/pa[0], fov, -fov, 0, 480);
			y0 = map(pa[2]/pa[0], fov, -fov, 0, 480);
			x1 = map(pb[1]/pb[0], fov, -fov, 0, 480);
			y1 = map(pb[2]/pb[0], fov, -fov, 0, 480);
			if (invert) {
				x0 = map(pa[1]/pa[0], fov, -fov, 480, 0);
				y0 = map(pa[2]/pa[0], fov, -fov, 480, 0);
				x1 = map(pb[1]/pb[0], fov, -fov, 480, 0);
				y1 = map(pb[2]/pb[0], fov, -fov, 480, 0);
			}
			stroke(0); strokeWeight(3);
			line(x0,y0,x1,y1);
		}

		// flock
		strokeWeight(2);
		for (int i = 0; i < ns; i++) {
			// m2 makes each bird's heading segment step/2 long.
			float m2 = sqrt(sq(dx[i]) + sq(dy[i]) + sq(dz[i]))/step*2;
			pa = rot(xs[i]-x,ys[i]-y,zs[i]-z,a,b); pb = rot(xs[i]+dx[i]/m2-x,ys[i]+dy[i]/m2-y,zs[i]+dz[i]/m2-z,a,b);
			if (pa[0] > 0 && pb[0] > 0) {
				float x0, x1, y0, y1;
				x0 = map(pa[1]/pa[0], fov, -fov, 0, 480);
				y0 = map(pa[2]/pa[0], fov, -fov, 0, 480);
				x1 = map(pb[1]/pb[0], fov, -fov, 0, 480);
				y1 = map(pb[2]/pb[0], fov, -fov, 0, 480);
				if (invert) {
					x0 = map(pa[1]/pa[0], fov, -fov, 480, 0);
					y0 = map(pa[2]/pa[0], fov, -fov, 480, 0);
					x1 = map(pb[1]/pb[0], fov, -fov, 480, 0);
					y1 = map(pb[2]/pb[0], fov, -fov, 480, 0);
				}

				// Birds nearer than the origin's depth m0 are drawn darker. The depth range m0 ±
				// range maps to grey 50 to 200.
				float c2 = map(pa[0], m0-range, m0+range, 50, 200);
				stroke(c2);
				line(x0,y0,x1,y1);
			}
		}

		// canvas for data
		noStroke(); fill(240); 
		// The panel background extends from the screen's left edge, in scaled units, to cover the
		// full width below y = 480.
		rect(-lx/zz, 480, width/zz, height/zz-480);
		stroke(0); strokeWeight(1);
		line(0,480,480,480);



		// text box data
		noFill(); stroke(c1);
		rect(138, 565, 30, 30);
		rect(138, 615, 30, 30);
		rect(350, 665, 30, 25);  rect(350, 690, 30, 25);
		noStroke(); fill(c1); textSize(30); textAlign(LEFT);
		text("auto rotate", 182, 589);
		text("let falcon in", 182, 639);
		text("flock size:", 110, 699);

		textAlign(RIGHT); 
		text(ns, 340, 699);

		strokeWeight(3); stroke(c1);
		if (go) {
			line(143, 580, 153, 590);
			line(153, 590, 163, 570);
		}
		if (f) {
			line(143, 630, 153, 640);
			line(153, 640, 163, 620);
		}
		strokeWeight(2);
		// The plus button greys out at 1000 birds, and the minus button greys out at 400, matching
		// the limits in mousePressed.
		if (ns > 900) stroke(c1+100);
		else stroke(c1);
		line(355, 682, 365, 672);
		line(365, 672, 375, 682);
		if (ns < 500) stroke(c1+100);
		else stroke(c1);
		line(355, 698, 365, 708);
		line(365, 708, 375, 698);
		strokeWeight(1); textAlign(CENTER); text("Drag to rotate", 240, 520);
	} 


	/**
	 * Insertion-sorts candidates into seven slots ordered by squared distance. Slots start at
	 * (2*range)^2, so birds farther than 200 units are ignored. Unfilled slots keep index 0, which
	 * makes bird 0 the fallback neighbour.
	 */
	public int[] getnb(int i) { // finds the seven closest birds to i
		int nb[] = new int[7];
		float nbd[] = new float[7];
		for (int k = 0; k < nb.length; k++) {
			nbd[k] = sq(2*range); 
			nb[k] = 0;
		}
		for (int j = 0; j < ns; j++) {
			if (i != j) {
				float d2 = sq(lxs[i]-lxs[j]) + sq(lys[i]-lys[j]) + sq(lzs[i]-lzs[j]);	
				// update nb array
				int k0 = 7;
				// This scan ends at the smallest slot index whose distance exceeds d2, and stays
				// at 7 if there is none.
				for (int k = nb.length-1; k >= 0; k--) {
					if (d2 < nbd[k]) {k0 = k; }	
				}
				// Entries from k0 onward shift down one slot, dropping the last, to make room at
				// k0.
				for (int k = nb.length-1; k > k0; k--) {
					nb[k] = nb[k-1];
					nbd[k] = nbd[k-1];
				}
				if (k0 < 7) {
					nb[k0] = j;
					nbd[k0] = d2;
				}

			}
		}
		return nb;
	}

	public boolean inBox(float rx, float ry, float rw, float rh) {
		// Mouse coordinates are converted into the 480-wide design space before testing.
		return (mouseX - lx)/zz > rx && (mouseX - lx)/zz < rx + rw && mouseY/zz > ry && mouseY/zz < ry + rh; 
	}

	public void update() {
		x = xc + r*cos(v)*cos(h);
		y = yc + r*cos(v)*sin(h);
		z = zc + r*sin(v);
		// a and b are the yaw and pitch that point the camera at the origin. rot() uses them so
		// that depth is measured along the line of sight.
		a = atan2((0-y), (0-x));
		b = atan((0-z)/sqrt(sq(0-x) + sq(0-y)));

	}

	public void mousePressed() {
		if (mouseY/zz < 480) {
			x0 = (mouseX - lx)/zz; y0 = mouseY/zz;
			xp = (mouseX - lx)/zz; yp = mouseY/zz;
		}
		if (millis() - tt > 300) {
			tt = millis();
			// The 100 added birds are placed within ±range/4 of bird 0. They reuse whatever
			// velocities their slots already hold.
			if (inBox(350, 660, 30, 30) && ns < 1000) {
				ns += 100;
				for (int i = ns-100; i < ns; i++) {
					xs[i] = xs[0] + random(-range/4,range/4);
					ys[i] = ys[0] + random(-range/4,range/4);
					zs[i] = zs[0] + random(-range/4,range/4);
				}
			}
			if (inBox(350, 690, 30, 30) && ns > 400) ns -= 100;
			if (inBox(128, 555, 50, 50)) go = !go;
			if (inBox(128, 605, 50, 50)) {
				f = !f;
				if (f ) {
					// Turning the falcon on restarts it at rest at (50, 50, 200).
					xf = range/2; yf = range/2; zf = 2*range; dxf = 0; dyf = 0; dzf = 0;
				}
			}
		}
	}

	public void mouseDragged() {
		if (mouseY/zz < 480) {
			// A full 480-unit vertical drag changes elevation by π/4, which is then clamped to
			// 0..π/6.
			v1 += map(mouseY/zz - yp, 0, 480, 0, PI/4);
			v1 = max(0,min(v1,PI/6));
			if (v1 > TWO_PI) v1 -= TWO_PI;
			if (v1 < 0) v1 += TWO_PI;
			if (v1 < PI/2) {
				v = v1;
				invert = false;
			}
			if (v1 >= PI/2 && v1 < 3*PI/2) {
				v = PI - v1;
				invert = true;
			}
			if (v1 >= 3*PI/2) {
				v = v1 - TWO_PI;
				invert = false;
			}
			// A full-width horizontal drag turns the view by π.
			if (invert) h += map((mouseX - lx)/zz - xp, 0, 480, 0, PI);
			else h -= map((mouseX - lx)/zz - xp, 0, 480, 0, PI);

			xp = (mouseX - lx)/zz; yp = mouseY/zz;
		}
		update();
		if (mouseY/zz < 480 && millis() - t1 > 30) {
			// The spin rate is drag speed in units per ms times π/48. It is kept only if it
			// reaches dh1 = π/60, which is a drag of 0.8 units per ms. dv needs at least dv1 = π.
			dh = ((mouseX - lx)/zz - x0)/(millis() - t1)*PI/480*10;
			dv = (mouseY/zz - y0)/(millis() - t1)*PI/480*10;
			if (abs(dh) < dh1) dh = 0;
			if (abs(dv) < dv1) dv = 0;

			t1 = millis();
			x0 = (mouseX - lx)/zz;
			y0 = mouseY/zz;


		}
	}

	public float[] rot(float x, float y, float z, float a, float b) { // rotates a point into the view frame (yaw a, pitch b)
		// Rotating about z by a gives t, the forward horizontal coordinate, and u, the lateral
		// one. Pitching by b then gives depth in out[0] and height in out[2].
		float t = sin(a)*y + cos(a)*x;
		float u = cos(a)*y - sin(a)*x;
		float out[] = new float[3];
		out[0] = sin(b)*z + cos(b)*t;
		out[2] = cos(b)*z - t*sin(b);
		out[1] = u;
		return out;
	}
}
