// Moves the sprite by the specified amount of pixels every update
public final class Mover {
	// Current destination vector
	Vector2 target = new Vector2();
	// Current position vector
	Vector2 position = new Vector2();
	// For inverted motions, this is the vector used as the start. The position
	// attribute will be used as the destination then
	Vector2 alternateTarget = new Vector2();
	// Stops the mover from moving if the distance travelled is lesser than this
	int minDistance;
	// Maximum speed, multiplied by the ticks to get the step
	int maxSpeed;
	int distance;
	// Path vector
	Vector2 delta = new Vector2();
	int step;
	// Used to step on X axis
	int stepX;
	// Used to step on Y axis
	int stepY;
	// Set to true when animation is finished
	boolean done;
	// Index of the first frame
	byte startFrame;
	// Current frame index
	int currentFrame;
	// Number of frames
	byte frameCount;
	// Frame mid index
	byte midFrame;
	// Movement direction
	boolean inverted;
	byte flags;
	// Loop type flag masks
	static byte LOOP =1;
	static byte PINGPONG =4;
	static byte REVERSE = 2;
	// Accumulated frame time
	int frameAccum;
	// Frame rate in 16.16 fixed point
	int rate;
	byte spareByte;
	int spareInt;

	public Mover(int x, int y) {
		// 65536 is 1.0 in 16.16, one frame per tick.
		rate = 65536;
		position = new Vector2(x, y);
		alternateTarget = new Vector2(x, y);
	}

	// Start the animation
	public final void setup(int startF, int count, int r, int loopType) {
		startFrame = (byte) startF;
		frameCount = (byte) count;
		rate = r;
		flags = (byte) loopType;
		frameAccum = 0;
		// Calculate mid frame
		if ((flags & PINGPONG) == PINGPONG) {
			// Ping-pong plays up then back without repeating the ends: count 4 gives 0,1,2,3,2,1,
			// six frames, with the turn at frame 4. A count of 1 gives 0 frames, the single frame
			// case.
			frameCount = (byte) (count * 2 - 2);
			midFrame = (byte) count;
		}
		// If animation should start from the beginning or the end
		if ((flags & REVERSE) == REVERSE)
			currentFrame = startFrame + frameCount - 1;
		else
			currentFrame = startFrame;
		done = false;
	}

	// Move and update animation sequence
	public final void update(int ticks) {
		// Tracking motion
		if (inverted) {
			// When inverted, the direction is measured from alternateTarget instead of the current
			// position, so it does not change as position moves; the distance left is still
			// measured from position.
			delta.x = target.x - alternateTarget.x;
			delta.y = target.y - alternateTarget.y;
		} else {
			delta.x = target.x - position.x;
			delta.y = target.y - position.y;
		}
		if ((delta.x == 0) && (delta.y == 0)) {
			position.x = target.x;
			position.y = target.y;
		} else {
			distance = Vector2.length(inverted ? new Vector2(target.x - position.x, target.y - position.y) : delta);
			step = FixedMath.mul(maxSpeed,ticks);
			// A minDistance of 0 turns this check off; inside minDistance the position is left
			// unchanged.
			if ((minDistance != 0) && (distance < minDistance)) {
				delta.x = 0;
				delta.y = 0;
			} else if (distance > step) {
				Vector2.normalize(delta, delta);
				stepX = FixedMath.mul(delta.x,step);
				stepY = FixedMath.mul(delta.y,step);
				position.x += stepX;
				position.y += stepY;
			} else {
				position.x = target.x;
				position.y = target.y;
			}
		}
		// Animation
		// Single frame animation?
		if (frameCount == 0) {
			currentFrame = startFrame;
			done = true;
			return;
		}
		if (!done) {
			// frameAccum is the frame position in fixed point; a rate of 32768 over 2 ticks
			// advances one frame.
			frameAccum += FixedMath.mul(rate,ticks);
			if (frameAccum >= FixedMath.toFixed(frameCount)) {
				// Looping wraps the position; otherwise it stays on the last frame and done is
				// set, which stops further advance.
				if ((flags & LOOP) == LOOP)
					frameAccum %= FixedMath.toFixed(frameCount);
				else {
					frameAccum = FixedMath.toFixed(frameCount - 1);
					done = true;
				}
			}
		}
		// Convert the accumulated time to a frame index
		int frameInt = FixedMath.toInt(frameAccum);
		// If we're on the second half, adjust the values
		if (((flags & PINGPONG) == PINGPONG) && (frameInt >= midFrame)) {
			// Mirrors the second half back: with 6 frames, position 4 shows 2 and 5 shows 1.
			frameInt = frameCount - frameInt;
		}
		if ((flags & REVERSE) == REVERSE)
			currentFrame = startFrame + frameCount - 1 - frameInt;
		else
			currentFrame = startFrame + frameInt;

	}
}
