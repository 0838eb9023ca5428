package unnamed;

// One of the 11 venue records.
public final class SlotInfo {
    public byte flags;
    public byte type;
    public byte variant;
    public byte stage;
    public byte rank;
    public byte[] pattern = new byte[6];
    public byte[] pair = new byte[2];
    public byte flag;
    public byte extra;
    public DrawOffset drawOffset = new DrawOffset();
    public byte[] values = new byte[4];
}
