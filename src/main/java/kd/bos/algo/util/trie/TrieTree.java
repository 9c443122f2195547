package kd.bos.algo.util.trie;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of strings kept as a character trie; {@link #search} matches whole strings only.
 */
public class TrieTree {
	private final Node root = new Node();

	public void insert(String s) {
		Node n = root;
		for (int i = 0; i < s.length(); i++) {
			n = n.next.computeIfAbsent(s.charAt(i), k -> new Node());
		}
		// Only the last node is marked, so a prefix of an inserted string matches only if it was
		// inserted too.
		n.end = true;
	}

	public boolean search(String s) {
		Node n = root;
		// The loop stops once a character has no child, and null then means the string is absent.
		for (int i = 0; i < s.length() && n != null; i++) {
			n = n.next.get(s.charAt(i));
		}
		return n != null && n.end;
	}

	private static final class Node {
		final Map<Character, Node> next = new HashMap<>();
		boolean end;
	}
}
