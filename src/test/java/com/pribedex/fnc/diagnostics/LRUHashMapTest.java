/*
 * Checks that a cleared LRUHashMap of capacity three still evicts its oldest entry.
 */
package com.pribedex.fnc.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class LRUHashMapTest {

	@Test
	void evictsTheOldestAfterAClear() {
		LRUHashMap<String, Integer> map = new LRUHashMap<>(3);
		map.put("a", 1);
		map.put("b", 2);
		map.clear();
		// Four puts into a three-entry map, so c, the first put, should be evicted and d, e and f
		// should remain.
		for (String key : new String[] {"c", "d", "e", "f"}) {
			map.put(key, 0);
		}
		assertFalse(map.containsKey("c"));
		assertEquals(3, map.size());
	}
}
