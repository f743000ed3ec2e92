/*
 * Checks that MouseButtonTool names buttons 1, 2 and 3 as left, middle and right, and that buttons
 * 1 and 2 are not mistaken for the other buttons.
 */
package com.zenvono.game.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Runs under xvfb-run, whose pointer has more than three buttons.
public class MouseButtonToolTest {

	@Test
	public void namesLeftMiddleAndRightButtons() {
		assertTrue(MouseButtonTool.isLeft(1));
		assertTrue(MouseButtonTool.isMiddle(2));
		assertTrue(MouseButtonTool.isRight(3));
		assertFalse(MouseButtonTool.isMiddle(1));
		assertFalse(MouseButtonTool.isRight(1));
		assertFalse(MouseButtonTool.isRight(2));
	}
}
