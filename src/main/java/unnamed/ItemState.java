package unnamed;

/**
 * Holds a counted array of entries and a flag.
 */
final class ItemState {
	/**
	 * Kept apart from entries.length, so the two need not match.
	 */
	int count;
	DataChunk[] entries;
	boolean dirty;
}
