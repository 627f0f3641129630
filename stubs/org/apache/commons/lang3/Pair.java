package org.apache.commons.lang3;

/**
 * Stand-in for the two-value Pair with public left and right fields that the program reads
 * (MBDB, WhatsAppFileFilter, Keybag). Released commons-lang3 only has tuple.Pair, which has no
 * such fields.
 */
public class Pair<L, R> {
	public final L left;
	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
