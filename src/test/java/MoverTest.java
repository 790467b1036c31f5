import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mover's frame sequences for each loop type, and its steps towards a target.
 */
public class MoverTest {
	// One second in 16.16, which advances one frame at a rate of 1.0
	static final int SECOND = 65536;

	// The frames shown after each of the updates
	static int[] frames(Mover mover, int updates) {
		int[] shown = new int[updates];
		for (int i = 0; i < updates; i++) {
			mover.update(SECOND);
			shown[i] = mover.currentFrame;
		}
		return shown;
	}

	@Test
	public void framesLoopStopReverseAndPingPong() {
		Mover mover = new Mover(0, 0);
		mover.setup(2, 4, SECOND, Mover.LOOP);
		assertArrayEquals(new int[] {3, 4, 5, 2, 3}, frames(mover, 5));
		assertFalse(mover.done);
		mover.setup(0, 4, SECOND, 0);
		assertArrayEquals(new int[] {1, 2, 3, 3}, frames(mover, 4));
		assertTrue(mover.done);
		mover.setup(0, 4, SECOND, Mover.REVERSE);
		assertEquals(3, mover.currentFrame);
		assertArrayEquals(new int[] {2, 1, 0, 0}, frames(mover, 4));
		mover.setup(0, 4, SECOND, Mover.PINGPONG | Mover.LOOP);
		assertArrayEquals(new int[] {1, 2, 3, 2, 1, 0, 1}, frames(mover, 7));
		mover.setup(5, 1, SECOND, Mover.PINGPONG);
		assertArrayEquals(new int[] {5}, frames(mover, 1));
		assertTrue(mover.done);
	}

	@Test
	public void positionStepsTowardsTheTargetAndSnaps() {
		Mover mover = new Mover(0, 0);
		mover.target = new Vector2(FixedMath.toFixed(10), 0);
		mover.maxSpeed = FixedMath.toFixed(4);
		frames(mover, 2);
		assertEquals(FixedMath.toFixed(8), mover.position.x);
		frames(mover, 1);
		assertEquals(FixedMath.toFixed(10), mover.position.x);
		mover.target = new Vector2(FixedMath.toFixed(10), FixedMath.toFixed(3));
		mover.minDistance = FixedMath.toFixed(5);
		frames(mover, 1);
		assertEquals("inside minDistance it stays", 0, mover.position.y);
		// Inverted, the direction comes from alternateTarget, and it still snaps at the target
		mover.inverted = true;
		mover.minDistance = 0;
		mover.target = new Vector2(FixedMath.toFixed(30), 0);
		frames(mover, 4);
		assertEquals(FixedMath.toFixed(26), mover.position.x);
		frames(mover, 2);
		assertEquals(FixedMath.toFixed(30), mover.position.x);
	}
}
