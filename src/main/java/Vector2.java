// Vector2
public final class Vector2 {
	// Holds the x and y coordinates
	int x, y;

	public Vector2(int x, int y) {
		this.x  = x;
		this.y  = y;
		
	}

	public Vector2() {
	}

	// Returns the length of the specifed Vector2
	public static final int length(Vector2 v) {
		return FixedMath.sqrt(FixedMath.mul(v.x,v.x)+FixedMath.mul(v.y,v.y));
	}

	// Normalize a Vector2
	public static final void normalize(Vector2 v, Vector2 a) {
		// v may be a itself: len is taken before either component is overwritten.
		int len = length(a);
		v.x = FixedMath.div(a.x,len);
		v.y = FixedMath.div(a.y,len);
	}
}
