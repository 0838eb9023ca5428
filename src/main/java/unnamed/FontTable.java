package unnamed;

/**
 * Entry 1212. cellMap maps each byte value to a glyph cell (255 for none), and widths holds the
 * cell widths of each bitmap font in turn, one block per font id 136..141.
 */
public final class FontTable {
    public short[] widths;
    /**
     * Indexed by byte value 0..255, so it needs 256 entries.
     */
    public byte[] cellMap;
}
