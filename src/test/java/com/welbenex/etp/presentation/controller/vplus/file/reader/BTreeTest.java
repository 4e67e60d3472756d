/*
 * Builds a two-level index by hand, with root key M, A and C on its left and P and T on its right,
 * then seeks to the last key and steps back.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The key index of a forms file, walked backwards.
 */
class BTreeTest {

	@Test
	void seekPreviousWalksAllKeysBackwards() {
		BTree left = new BTree();
		left.addKey(null, "A", 2, 10);
		left.addKey(null, "C", 3, 10);
		BTree right = new BTree();
		right.addKey(null, "P", 5, 10);
		right.addKey(null, "T", 6, 10);
		BTree root = new BTree();
		root.addKey(left, "M", 4, 10);
		root.setRightChild(right);

		List<String> keys = new ArrayList<>();
		root.seekToEnd();
		keys.add(root.getCurrentKey());
		// The bound of 10 ends the loop if seekPrevious never returns false, and four steps
		// succeed before it does.
		for (int i = 0; i < 10 && root.seekPrevious(); i++) {
			keys.add(root.getCurrentKey());
		}
		assertEquals(List.of("T", "P", "M", "C", "A"), keys);
	}
}
