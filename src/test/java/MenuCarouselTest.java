/*
 * Builds a small menu tree with TreeNode and drives MenuCarousel by navigate codes: 1 and 0 step
 * between siblings in opposite directions with wrap-around, and 2 selects. Selecting returns a
 * leaf's id, enters a submenu, or goes back for Back. Each step starts a slide, and until animate
 * has used up 32768, 0.5 in 16.16, navigate does nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The carousel's moves, wrap-around, submenus, Back and the input it ignores while sliding.
 */
public class MenuCarouselTest {

	@Test
	public void movesWrapEnterSubmenusAndReturn() {
		MenuCarousel menu = new MenuCarousel(null);
		TreeNode root = menu.idleNode;
		root.addChild(1, "Play");
		root.addChild(5, "Scores");
		// Selecting an item with a negative id such as this returns 0.
		root.addChild(-2, "Locked");
		TreeNode play = (TreeNode) root.children.elementAt(0);
		play.addChild(7, "Race");
		play.addChild(-1, "Back");
		menu.current = play;
		assertEquals(0, menu.navigate(1));
		assertEquals("Locked", menu.current.label);
		assertEquals("ignored while sliding", 0, menu.navigate(1));
		assertEquals("Locked", menu.current.label);
		// 32767 leaves one unit of the slide, so animating stays 1, and the next unit ends it.
		menu.animate(32767);
		assertEquals(1, menu.animating);
		menu.animate(1);
		assertEquals(0, menu.animating);
		assertEquals(0, menu.navigate(2));
		menu.navigate(0);
		menu.animate(32768);
		assertEquals("Play", menu.current.label);
		assertEquals(0, menu.navigate(2));
		assertEquals("Race", menu.current.label);
		// Race has no children, so selecting it returns its id, 7.
		assertEquals(7, menu.navigate(2));
		menu.navigate(0);
		menu.animate(32768);
		assertEquals(0, menu.navigate(2));
		assertEquals("Play", menu.current.label);
		menu.navigate(0);
		menu.animate(32768);
		assertEquals(5, menu.navigate(2));
	}
}
