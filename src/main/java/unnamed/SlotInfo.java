/*
 * Holds one venue's values in plain public fields and has no methods.
 */
package unnamed;

// One of the 11 venue records.
public final class SlotInfo {
    public byte flags;
    public byte threshold;
    public byte minPoints;
    public byte reward;
    public byte rank;
    /**
     * The arrays are created with each record, so they are never null and their lengths are fixed.
     */
    public byte[] pieceCounts = new byte[6];
    public byte[] badgeCounts = new byte[2];
    public byte hitMask;
    public byte band;
    public DrawOffset drawOffset = new DrawOffset();
    public byte[] values = new byte[4];
}
