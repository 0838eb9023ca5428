package unnamed;

import com.ea.simsdj.main;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

/**
 * Reads the files shipped in the jar and reads and writes saved records. File number n is the
 * jar resource "/n" and the record store named "n" (record 1 holds the bytes). In read mode a
 * saved store is read when it exists, otherwise the resource; in write mode openFile opens or
 * creates the store. Every open closes what was open before.
 */
public final class ArchiveReader {
    public main owner;
    /**
     * 1 read, 2 write.
     */
    public int mode;
    public InputStream input;
    public RecordStore store;

    public final void open(main m, int mode) {
        this.owner = m;
        this.mode = mode;
    }

    /**
     * name holds the resource name up to a 0 byte.
     */
    public final boolean selectFile(byte[] name, int offset) {
        close();
        StringBuffer path = new StringBuffer("/");
        // Each byte becomes one char, 0..255, so a name byte must match the resource name's
        // character.
        for (int i = offset; name[i] != 0; i++) {
            path.append((char) (name[i] & 255));
        }
        return openResource(path.toString());
    }

    public final boolean openResource(String path) {
        // The path must start with "/", so it is looked up from the jar root.
        this.input = this.owner.getClass().getResourceAsStream(path);
        return this.input != null;
    }

    public final boolean openFile(int fileNo) {
        close();
        String name = Integer.toString(fileNo);
        // Write mode never reads a saved record or resource; it only opens or creates the store.
        if (this.mode == 2) {
            try {
                this.store = RecordStore.openRecordStore(name, true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        // A saved record takes precedence over the shipped resource of the same number.
        byte[] saved = readRecord(name);
        if (saved != null) {
            this.input = new ByteArrayInputStream(saved);
            return true;
        }
        return openResource("/" + name);
    }

    /**
     * Returns record 1 of store name, or null when it was never saved.
     */
    public final byte[] readRecord(String name) {
        byte[] data = null;
        try {
            // false does not create the store; a missing store throws here and data stays null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                // Record ids start at 1, and the first record added to a store gets id 1.
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    public final boolean readBlock(byte[] buf, int len) {
        return readRange(buf, 0, len);
    }

    /**
     * Reads exactly len bytes into buf at offset; false when the file ends first.
     */
    public final boolean readRange(byte[] buf, int offset, int len) {
        // read loops over short reads, so only the file ending early gives false.
        return this.input != null && read(buf, offset, len) == len;
    }

    /**
     * Reads the rest of the file, at most max bytes, and returns the count; 0 on failure.
     */
    public final int readAll(byte[] buf, int max) {
        if (this.input == null) {
            return 0;
        }
        return read(buf, 0, max);
    }

    public final int read(byte[] buf, int offset, int len) {
        int total = 0;
        try {
            while (total < len) {
                int n = this.input.read(buf, offset + total, len - total);
                // A negative count marks the end of the stream. An exception also stops the loop,
                // keeping the bytes read so far.
                if (n < 0) {
                    break;
                }
                total += n;
            }
        } catch (Exception e) {
        }
        return total;
    }

    /**
     * Stores value little-endian at pos and returns the 4 bytes used.
     */
    public final int putInt(byte[] buf, int pos, int value) {
        // Low byte first: 0x12345678 is stored as 78 56 34 12.
        buf[pos] = (byte) value;
        buf[pos + 1] = (byte) (value >> 8);
        buf[pos + 2] = (byte) (value >> 16);
        buf[pos + 3] = (byte) (value >> 24);
        return 4;
    }

    /**
     * Saves buf[0..len) as record 1 of the store openFile opened.
     */
    public final boolean writeBytes(byte[] buf, int len) {
        try {
            // setRecord keeps the bytes in record 1, where readRecord looks.
            if (this.store.getNumRecords() > 0) {
                this.store.setRecord(1, buf, 0, len);
            } else {
                this.store.addRecord(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void close() {
        try {
            if (this.input != null) {
                this.input.close();
            }
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        this.input = null;
        this.store = null;
    }
}
