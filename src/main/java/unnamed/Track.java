package unnamed;

/**
 * One track record of Level.tracks. loops holds the loop column 0..39 of each channel (-1 = channel
 * off) and values the channel ratings 0..100 of the last battle; tempo indexes
 * GameController.tempos. score and rating are the battle's score and overall rating 0..100, which
 * the round pays out as its countdown bonus and the ending shows. name ends with
 * a 0 byte within its 13 bytes.
 */
public final class Track {
    public byte tempo;
    public byte[] loops = new byte[4];
    /**
     * Ratings of 0..100 fit a signed byte.
     */
    public byte[] values = new byte[4];
    public byte kind;
    public byte flag;
    public int score;
    public int rating;
    /**
     * 13 bytes leave 12 characters before the 0 byte.
     */
    public byte[] name = new byte[13];
}
