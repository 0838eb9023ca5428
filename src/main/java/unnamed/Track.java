package unnamed;

/**
 * One track record of Level.stages. cards holds the loop column 0..39 of each channel (-1 = channel
 * off) and values the channel ratings 0..100 of the last battle; tempo indexes
 * GameController.bases. lowKey and highKey are the battle's score and overall rating 0..100, which
 * the round pays out as its countdown bonus and the ending shows. data is the name,
 * ended by a 0 byte within its 13 bytes.
 */
public final class Track {
    public byte tempo;
    public byte[] cards = new byte[4];
    public byte[] values = new byte[4];
    public byte kind;
    public byte flag;
    public int lowKey;
    public int highKey;
    public byte[] data = new byte[13];
}
