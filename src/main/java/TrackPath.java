import java.io.IOException;
import java.io.InputStream;

/**
 * A closed polyline in the ground plane (x, z), loaded by name from the text resource
 * "/path_" + name + ".txt": one point a line, "x z" in game units (decimals allowed). The last
 * point joins back to the first. The racing line and the two walls of each track are such paths.
 */
public final class TrackPath {
	public int pointCount;
	private int[] pointX;
	private int[] pointZ;
	/** Segment findSegment starts from; ties go to the segment met first from here. */
	private int cursor;

	/**
	 * id is the caller's tag for the path (0, 1 walls, 2 racing line); the path does not use it.
	 */
	public TrackPath(String name, int id) {
		this.pointX = new int[0];
		this.pointZ = new int[0];
		try {
			InputStream in = TextResources.openStream("/path_" + name + ".txt");
			StringBuffer text = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				text.append((char) c);
			}
			in.close();
			this.parse(text.toString());
		} catch (IOException e) {
		}
	}

	private void parse(String text) {
		int[] values = new int[text.length() / 2 + 2];
		int count = 0;
		int start = -1;
		for (int i = 0; i <= text.length(); i++) {
			char c = (i < text.length()) ? text.charAt(i) : ' ';
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				if (start >= 0) {
					values[count++] = FixedMath.fromFloat(Float.parseFloat(text.substring(start, i)));
					start = -1;
				}
			} else if (start < 0) {
				start = i;
			}
		}
		this.pointCount = count / 2;
		this.pointX = new int[this.pointCount];
		this.pointZ = new int[this.pointCount];
		for (int i = 0; i < this.pointCount; i++) {
			this.pointX[i] = values[i * 2];
			this.pointZ[i] = values[i * 2 + 1];
		}
	}

	public final void getPoint(int i, int[] out) {
		out[0] = this.pointX[i];
		out[1] = this.pointZ[i];
	}

	/**
	 * Tests line {x1, z1, x2, z2} against every segment of the path. With all set, hit gets the
	 * crossing nearest (x1, z1); otherwise the first crossing found. hit: [0] x, [1] z, [2..5] the
	 * crossed segment's ends, [6] its index, [7] the position along the line (0..4096).
	 */
	public final boolean intersect(int[] line, boolean all, int[] hit) {
		boolean found = false;
		long lx = line[2] - line[0];
		long lz = line[3] - line[1];
		for (int k = 0; k < this.pointCount; k++) {
			int n = (k + 1) % this.pointCount;
			long sx = this.pointX[n] - this.pointX[k];
			long sz = this.pointZ[n] - this.pointZ[k];
			long d = lx * sz - lz * sx;
			if (d == 0) {
				continue;
			}
			long ax = this.pointX[k] - line[0];
			long az = this.pointZ[k] - line[1];
			long t = ax * sz - az * sx;
			long u = ax * lz - az * lx;
			if (d < 0) {
				d = -d;
				t = -t;
				u = -u;
			}
			if (t < 0 || t > d || u < 0 || u > d) {
				continue;
			}
			int along = (int) ((t << 12) / d);
			if (found && along >= hit[7]) {
				continue;
			}
			hit[0] = line[0] + (int) (lx * along >> 12);
			hit[1] = line[1] + (int) (lz * along >> 12);
			hit[2] = this.pointX[k];
			hit[3] = this.pointZ[k];
			hit[4] = this.pointX[n];
			hit[5] = this.pointZ[n];
			hit[6] = k;
			hit[7] = along;
			found = true;
			if (!all) {
				break;
			}
		}
		return found;
	}

	/**
	 * Index k of the segment from point k to point k + 1 nearest to (x, z).
	 */
	public final int findSegment(int x, int z) {
		int best = this.cursor;
		long bestDist = Long.MAX_VALUE;
		for (int i = 0; i < this.pointCount; i++) {
			int k = (this.cursor + i) % this.pointCount;
			long dist = this.distanceSq(k, x, z);
			if (dist < bestDist) {
				bestDist = dist;
				best = k;
			}
		}
		this.cursor = best;
		return best;
	}

	/**
	 * Squared distance (fixed point) from point k to the projection of (x, z) on segment k, the
	 * projection kept between the segment's ends.
	 */
	public final int segmentOffset(int k, int x, int z) {
		int n = (k + 1) % this.pointCount;
		long sx = this.pointX[n] - this.pointX[k];
		long sz = this.pointZ[n] - this.pointZ[k];
		int length = (int) Math.sqrt(sx * sx + sz * sz);
		if (length == 0) {
			return 0;
		}
		long along = ((x - this.pointX[k]) * sx + (z - this.pointZ[k]) * sz) / length;
		along = Math.max(0, Math.min(length, along));
		return FixedMath.mul((int) along, (int) along);
	}

	// Squared distance from (x, z) to segment k, in fixed point squared.
	private long distanceSq(int k, int x, int z) {
		int n = (k + 1) % this.pointCount;
		long sx = this.pointX[n] - this.pointX[k];
		long sz = this.pointZ[n] - this.pointZ[k];
		long px = x - this.pointX[k];
		long pz = z - this.pointZ[k];
		long lengthSq = sx * sx + sz * sz;
		long dot = px * sx + pz * sz;
		if (lengthSq > 0 && dot > 0) {
			if (dot >= lengthSq) {
				px = x - this.pointX[n];
				pz = z - this.pointZ[n];
			} else {
				px -= sx * dot / lengthSq;
				pz -= sz * dot / lengthSq;
			}
		}
		return px * px + pz * pz;
	}

	public final void reset() {
		this.cursor = 0;
	}

	public final void release() {
		this.pointX = null;
		this.pointZ = null;
		this.pointCount = 0;
	}
}
