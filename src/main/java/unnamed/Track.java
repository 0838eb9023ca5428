package unnamed;

// One track record of Level.stages.
public final class Track {
    public byte tempo;
    public byte[] cards = new byte[4];
    public byte[] values = new byte[4];
    public byte kind;
    public byte flag;
    public int lowKey;
    public int highKey;
    public byte[] data = new byte[13];
    public int bonusTotal;
    public int percent;
    public int rating;
}
