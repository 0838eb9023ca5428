/*
 * Builds the game's packed data from the text sources. strings() fills the language files, the
 * layout records and the shared tail; frames() and fonts() render indexed PNG sheets. raw() builds
 * the MIDI sounds and music, the font table, palettes and records, and pack() then places every
 * payload into numbered data files and writes the index. All these steps share the static index
 * and payload arrays, indexed by id 0..1262, so main's order matters: raw() reads tableWidths,
 * which fonts() fills, and pack() keeps the bits 8..15 that the earlier steps set.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the game's data files from the text sources in tools/data. Run from the project root:
 * java tools/DataGen.java. Writes into src/main/resources the index file that ResourceManager opens,
 * the numbered files 918+slot, 1003 and 1006.
 */
public class DataGen {
    /**
     * Both paths are relative, so the tool must be started from the project root.
     */
    static final Path IN = Paths.get("tools/data");
    static final Path OUT = Paths.get("src/main/resources");
    // the index file's name, in the character codes that ResourceManager.init holds
    static final byte[] INDEX_FILE = {105, 110, 105, 116, 46, 100, 97, 116};
    /**
     * FILE_MAX caps each data file and LANG_MAX each language file, in bytes. Data files start at
     * slot 5 because slots 0..4 hold the five language files.
     */
    static final int FILE_MAX = 27514, LANG_MAX = 34560, TAIL_LEN = 815, FIRST_DATA_SLOT = 5;
    /**
     * Each entry packs an offset in the top 16 bits, a count in bits 8..15 and a file slot in the
     * low byte.
     */
    static int[] index = new int[1263];
    /**
     * Bytes for ids outside 157..1014; an id left null gets the shared empty entry in pack.
     */
    static byte[][] payload = new byte[1263][];

    public static void main(String[] args) throws Exception {
        // Headless mode lets the AWT font rendering in fonts() run without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        strings();
        frames();
        raw();
        pack();
        // These records are written as separate files, not packed into a data slot.
        Files.write(OUT.resolve("1003"), record("settings.txt"));
        Files.write(OUT.resolve("1006"), record("level.txt"));
    }

    // ---- text sources ----

    static List<String[]> lines(String name) throws Exception {
        List<String[]> out = new ArrayList<>();
        for (String l : Files.readAllLines(IN.resolve(name))) {
            // Blank lines and lines starting with # are dropped; the rest split at the first run
            // of spaces into key and text, so a one-word line gives a one-element array.
            if (!l.isEmpty() && !l.startsWith("#")) {
                out.add(l.trim().split(" +", 2));
            }
        }
        return out;
    }

    static int[] ints(String s) {
        // Spaces, commas or both separate the numbers, e.g. "3, 4 5" gives {3, 4, 5}.
        String[] p = s.trim().split("[ ,]+");
        int[] v = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            v[i] = Integer.parseInt(p[i]);
        }
        return v;
    }

    static byte[] text(String s) {
        // The two characters backslash and n become a newline; each character is stored as one
        // ISO-8859-1 byte, and any character outside that set becomes '?'.
        return s.replace("\\n", "\n").getBytes(Charset.forName("ISO-8859-1"));
    }

    // ---- strings: language files (slots 0..4), layout records and the index file's tail ----

    static byte[] tail = new byte[TAIL_LEN];
    static byte[][] langFiles = new byte[5][];
    /**
     * One 1530-byte record per language: 4 leading bytes, then a little-endian 16-bit offset for
     * each of the 761 strings 157..917; the last 4 bytes stay zero.
     */
    static byte[] layouts = new byte[5 * 1530];

    static void strings() throws Exception {
        // The first five lines of lang.txt give, in their first words, strings 157..161 and the
        // suffix of each strings_ file.
        List<String[]> langs = lines("lang.txt");
        // The tail is copied to stringData[34560..]: codes 157..161 and the shared strings.
        int pos = 0;
        // 0 also means "unset" here; that is safe because only id 157 is placed at offset 0.
        int[] tailOff = new int[1015];
        for (int i = 0; i < 5; i++) {
            tailOff[157 + i] = pos;
            pos = put(tail, pos, text(langs.get(i)[0]));
        }
        for (String[] l : lines("shared.txt")) {
            // "room A B N" reserves N bytes for each id A..B without writing text, e.g. "room 1000
            // 1001 20" takes 40 bytes.
            if (l[0].equals("room")) {
                int[] r = ints(l[1]);
                for (int id = r[0]; id <= r[1]; id++) {
                    tailOff[id] = pos;
                    pos += r[2];
                }
            } else {
                int id = Integer.parseInt(l[0]);
                tailOff[id] = pos;
                pos = put(tail, pos, text(l[1]));
            }
        }
        for (int id = 918; id <= 1010; id++) {
            // Any id 918..1010 not given in shared.txt points at one zero byte of its own, an
            // empty string.
            if (tailOff[id] == 0) {
                tailOff[id] = pos++;
            }
        }
        // Room entries only move pos, so an overflow they cause is first caught here.
        check(pos <= TAIL_LEN, "shared strings overflow: " + pos);
        for (int id = 157; id <= 1010; id++) {
            if (id < 162 || id >= 918) {
                // For example, a tail offset of 10 is stored as 34570 << 16.
                index[id] = (34560 + tailOff[id]) << 16;
            }
        }
        // Scratch strings 1011..1014: 256 bytes each after the tail.
        for (int i = 0; i < 4; i++) {
            index[1011 + i] = (34560 + TAIL_LEN + i * 256) << 16;
        }
        // Language files: strings 157..917; the layout record holds their offsets.
        List<String[]> en = lines("strings_en.txt");
        // Line counts come from the English source only; other languages count into throwaway
        // arrays.
        int[] counts = new int[918];
        for (int l = 0; l < 5; l++) {
            byte[][] str = new byte[918][];
            for (int i = 0; i < 5; i++) {
                str[157 + i] = text(langs.get(i)[0]);
            }
            // Every id is filled from English first and then overridden by the language's own
            // file. A missing file leaves the English text, and slot 0 uses strings_en.txt alone.
            load(str, en, l == 0 ? counts : new int[918]);
            Path own = IN.resolve("strings_" + langs.get(l)[0] + ".txt");
            if (l > 0 && Files.exists(own)) {
                load(str, lines(own.getFileName().toString()), new int[918]);
            }
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            // Skips the record's 4 leading bytes; each offset is written low byte first.
            int rec = l * 1530 + 4;
            for (int id = 157; id < 918; id++) {
                int off = f.size();
                if (str[id] != null) {
                    f.write(str[id]);
                }
                // A missing string still gets its terminator, so its offset points at an empty
                // string.
                f.write(0);
                layouts[rec++] = (byte) off;
                layouts[rec++] = (byte) (off >> 8);
                // Only language 0's offsets go into the index, for ids 162..917; ids 157..161 keep
                // their tail offsets.
                if (l == 0 && id >= 162) {
                    index[id] = off << 16;
                }
            }
            langFiles[l] = f.toByteArray();
            check(langFiles[l].length <= LANG_MAX, "language file too big");
        }
        // Dialogue starts carry their line count; entry 157 carries the first language slot (0).
        for (int id = 157; id < 918; id++) {
            // For example, a dialogue of 3 lines at offset 100 ends as 100 << 16 | 3 << 8.
            index[id] |= counts[id] << 8;
        }
    }

    static void load(byte[][] str, List<String[]> src, int[] counts) {
        // The id of the current dialogue or block opener; later lines add to its count, so a '-'
        // or '+' line must follow an opener.
        int start = -1;
        for (String[] l : src) {
            int id = Integer.parseInt(l[0]);
            String t = l[1];
            if (t.startsWith(">") || t.startsWith("-")) {
                // dialogue line: the first byte is 11 + speaker
                if (t.charAt(0) == '>') {
                    // '>' starts a new dialogue and '-' continues it; both add one line to start.
                    start = id;
                }
                counts[start]++;
                String[] p = t.substring(1).split(" ", 2);
                byte[] b = text(p[1]);
                str[id] = new byte[b.length + 1];
                // The rest is "speaker text", so "2 Hi" stores byte 13, then Hi.
                str[id][0] = (byte) (11 + Integer.parseInt(p[0]));
                System.arraycopy(b, 0, str[id], 1, b.length);
            } else if (t.startsWith("+")) {
                // a further line of a text block (help pages): counted on the block's first id
                counts[start] += counts[start] == 0 ? 2 : 1;
                str[id] = text(t.substring(1));
            } else {
                str[id] = text(t);
                // A plain line becomes the new opener, with count 0 unless '+' lines follow.
                start = id;
            }
            // Each stored string, speaker byte included, must be under 256 bytes.
            check(str[id].length < 256, "string too long: " + id);
        }
    }

    /**
     * Returns the position past the string and one terminator byte; the terminator relies on dst
     * being zero there.
     */
    static int put(byte[] dst, int pos, byte[] s) {
        System.arraycopy(s, 0, dst, pos, s.length);
        return pos + s.length + 1;
    }

    // ---- frames 0..156 ----

    static void frames() throws Exception {
        for (int id = 0; id < 157; id++) {
            // Every frame first gets a single 16x16 outlined cell and count 1; frames.txt then
            // replaces the ids it lists, and fonts() the ids 136..141.
            index[id] = 1 << 8;
            payload[id] = box(1, 16, 16, "-");
        }
        for (String[] l : lines("frames.txt")) {
            int id = Integer.parseInt(l[0]);
            String[] p = l[1].split(" ");
            // Line form: "id count cells w h style"; count goes into bits 8..15.
            index[id] = Integer.parseInt(p[0]) << 8;
            payload[id] = box(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), p[4]);
        }
        fonts();
    }

    /** A sheet of cells, each outlined (or filled); "pal" gives the full 256-entry palette. */
    static byte[] box(int cells, int w, int h, String style) {
        int width = cells * w;
        byte[] px = new byte[width * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x % w;
                boolean edge = cx == 0 || cx == w - 1 || y == 0 || y == h - 1;
                // Border pixels of each cell use index 1; inside is 0 (clear) for style "-",
                // otherwise 2.
                px[y * width + x] = (byte) (edge ? 1 : style.equals("-") ? 0 : 2);
            }
        }
        // "#RRGGBB" sets the colour of index 2; any other style leaves it grey.
        int fill = style.startsWith("#") ? Integer.parseInt(style.substring(1), 16) : 0x808080;
        // "pal" widens the palette to 256 entries; only entries 1 and 2 are set, and the rest are
        // black.
        int[] pal = style.equals("pal") ? new int[256] : new int[3];
        pal[1] = 0x808080;
        pal[2] = fill;
        return png(width, h, px, pal);
    }

    static byte[] tableBitmap = new byte[256];
    static short[] tableWidths;

    /**
     * Glyph strips 136..141: one cell per byte 32..255 (not 127), packed left to right, each as
     * wide as its advance. Table 1212 maps bytes to cells and holds the widths, one block per font.
     */
    static void fonts() throws Exception {
        List<String[]> fl = lines("fonts.txt");
        int n = 0;
        String chars = "";
        for (int c = 0; c < 256; c++) {
            // Bytes below 32, and 127, map to 0xFF (no cell); all others take consecutive cells,
            // so n ends at 223.
            tableBitmap[c] = (byte) (c < 32 || c == 127 ? 0xFF : n++);
            if (c >= 32 && c != 127) {
                // Each byte decodes to one char, so chars.charAt(i) is the character for cell i.
                chars += new String(new byte[] {(byte) c}, Charset.forName(c < 160 ? "windows-1252" : "ISO-8859-1"));
            }
        }
        tableWidths = new short[6 * n];
        for (int f = 0; f < fl.size(); f++) {
            int id = Integer.parseInt(fl.get(f)[0]);
            String[] p = fl.get(f)[1].split(" ");
            Font font = new Font(Font.SANS_SERIF, p[0].equals("bold") ? Font.BOLD : Font.PLAIN, Integer.parseInt(p[1]));
            FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
            int w = 0;
            for (int i = 0; i < n; i++) {
                // one pixel of edge on each side
                tableWidths[(id - 136) * n + i] = (short) (fm.charWidth(chars.charAt(i)) + 2);
                w += tableWidths[(id - 136) * n + i];
            }
            // The height gets the same 1-pixel edge above and below.
            int h = fm.getHeight() + 2;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setFont(font);
            // Each glyph starts 1 pixel into its cell, leaving the left edge pixel.
            int x = 1;
            for (int i = 0; i < n; i++) {
                String s = chars.substring(i, i + 1);
                int y = fm.getAscent() + 1;
                g.setColor(java.awt.Color.BLACK);
                // Black drawn at the 9 points of a 3x3 square makes a 1-pixel outline; white is
                // then drawn over its centre.
                for (int d = 0; d < 9; d++) {
                    g.drawString(s, x + d % 3 - 1, y + d / 3 - 1);
                }
                g.setColor(java.awt.Color.WHITE);
                g.drawString(s, x, y);
                x += tableWidths[(id - 136) * n + i];
            }
            byte[] px = new byte[w * h];
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    int argb = img.getRGB(xx, yy);
                    if ((argb >>> 24) >= 128) {
                        // Opaque-enough pixels become 1 when the blue channel is bright (the white
                        // glyph) and 2 otherwise (the black outline); the rest stay 0, which tRNS
                        // makes clear.
                        px[yy * w + xx] = (byte) ((argb & 0xFF) >= 128 ? 1 : 2);
                    }
                }
            }
            index[id] = 1 << 8;
            payload[id] = png(w, h, px, new int[] {0, 0xFFFFFF, 0x000000});
        }
    }

    /** 8-bit indexed PNG: IHDR, PLTE right after it (offset 33), tRNS (index 0 clear), IDAT, IEND. */
    static byte[] png(int w, int h, byte[] px, int[] pal) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Big-endian width and height, bit depth 8, colour type 3 (palette), then compression,
        // filter and interlace all 0.
        chunk(o, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
            (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        byte[] p = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) {
            p[i * 3] = (byte) (pal[i] >> 16);
            p[i * 3 + 1] = (byte) (pal[i] >> 8);
            p[i * 3 + 2] = (byte) pal[i];
        }
        chunk(o, "PLTE", p);
        chunk(o, "tRNS", new byte[] {0});
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            // Each row is prefixed by filter byte 0 (none), hence w + 1 bytes a row.
            System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
        }
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        // The result of a single deflate call is taken as the whole stream, so the output buffer
        // must hold it; it is given 64 bytes beyond the input.
        byte[] z = new byte[raw.length + 64];
        int n = d.deflate(z);
        chunk(o, "IDAT", java.util.Arrays.copyOf(z, n));
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        byte[] t = type.getBytes();
        be(o, data.length, 4);
        o.writeBytes(t);
        o.writeBytes(data);
        // The CRC covers type and data but not the length, as PNG requires.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        be(o, (int) crc.getValue(), 4);
    }

    /**
     * Writes the low n bytes of v, most significant first; write keeps only the low 8 bits of each
     * shifted value.
     */
    static void be(ByteArrayOutputStream o, int v, int n) {
        while (n-- > 0) {
            o.write(v >> (8 * n));
        }
    }

    /**
     * Same as be, least significant byte first.
     */
    static void le(ByteArrayOutputStream o, int v, int n) {
        for (int i = 0; i < n; i++) {
            o.write(v >> (8 * i));
        }
    }

    // ---- raw entries 1015..1262 ----

    static void raw() throws Exception {
        // sounds 1036..1051: one-track MIDI files
        for (String[] l : lines("sounds.txt")) {
            int id = Integer.parseInt(l[0]);
            int[] v = ints(l[1]);
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            // A tempo meta event, then a program change on channel 0 to the line's first number.
            t.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, (byte) v[0]});
            for (int i = 1; i < v.length; i++) {
                // Each further number plays one note at velocity 100, released 24 ticks later (a
                // sixteenth at 96 ticks a quarter).
                t.writeBytes(new byte[] {0, (byte) 0x90, (byte) v[i], 100, 24, (byte) 0x80, (byte) v[i], 0});
            }
            payload[id] = smf(0, 96, eot(t));
        }
        music();
        // 1212: font table
        ByteArrayOutputStream ft = new ByteArrayOutputStream();
        // The count of widths, the widths as 16-bit little-endian values, then 256 and the
        // byte-to-cell map.
        le(ft, tableWidths.length, 2);
        for (short s : tableWidths) {
            le(ft, s, 2);
        }
        le(ft, 256, 2);
        ft.writeBytes(tableBitmap);
        payload[1212] = ft.toByteArray();
        // palettes 1213..1260
        List<String[]> pl = lines("palettes.txt");
        // Hex outline colour from the first line; then 12 lines, one per set and kind, with four
        // hex colours each.
        int outline = Integer.parseInt(pl.get(0)[1], 16);
        for (int set = 0; set < 2; set++) {
            for (int kind = 0; kind < 6; kind++) {
                String[] c = pl.get(1 + set * 6 + kind)[1].split(" ");
                for (int k = 0; k < 4; k++) {
                    // A 54-byte header area and 256 four-byte entries stored blue, green, red;
                    // only "BM" and entries 1 (outline) and 2 (fill) are set.
                    byte[] b = new byte[54 + 1024];
                    b[0] = 'B';
                    b[1] = 'M';
                    int rgb = Integer.parseInt(c[k], 16);
                    for (int e = 1; e <= 2; e++) {
                        int col = e == 1 ? outline : rgb;
                        b[54 + e * 4] = (byte) col;
                        b[54 + e * 4 + 1] = (byte) (col >> 8);
                        b[54 + e * 4 + 2] = (byte) (col >> 16);
                    }
                    // For example, set 1, kind 2, k 3 gives 1213 + 24 + 8 + 3 = 1248.
                    payload[1213 + set * 24 + kind * 4 + k] = b;
                }
            }
        }
        // 1261: loop levels, column by column
        List<String[]> rows = lines("loops.txt");
        byte[] lv = new byte[160];
        for (int col = 0; col < 40; col++) {
            for (int r = 0; r < 4; r++) {
                // The first four lines are 40-digit strings, one per channel; entry col * 4 + r is
                // channel r's digit at column col.
                lv[col * 4 + r] = (byte) (rows.get(r)[0].charAt(col) - '0');
            }
        }
        payload[1261] = lv;
        payload[1262] = record("places.txt");
        // free ids 1015..1035: tools/data/ID.txt, if present, in the record format
        for (int id = 1015; id <= 1035; id++) {
            if (Files.exists(IN.resolve(id + ".txt"))) {
                payload[id] = record(id + ".txt");
            }
        }
    }

    /** Music 1052..1211: three-track MIDI files (conductor, settings text, notes). */
    static void music() throws Exception {
        List<String[]> ml = lines("music.txt");
        String gap = ml.get(4)[1];
        // The texts of shared strings 1009 and 1010 go into each loop's text event; get() throws
        // if either line is missing.
        byte[] k1009 = text(lines("shared.txt").stream().filter(l -> l[0].equals("1009")).findFirst().get()[1]);
        byte[] k1010 = text(lines("shared.txt").stream().filter(l -> l[0].equals("1010")).findFirst().get()[1]);
        // Splits each channel's 40 patterns into 6 bands: 0..7 is band 0, 8..16 band 1, up to
        // 35..39 band 5.
        int[] bandEnd = {8, 17, 24, 29, 35, 40};
        // Semitone offsets above the channel's low note.
        int[] scale = {0, 3, 5, 7, 10, 12, 15};
        for (int ch = 0; ch < 4; ch++) {
            String[] p = ml.get(ch)[1].split(" ");
            int midiCh = Integer.parseInt(p[0]);
            int program = Integer.parseInt(p[1]);
            int low = Integer.parseInt(p[2]);
            // A skip list "2,5" gives the text ",2,5" and a count of 2; "-" means none.
            String skip = p[3].equals("-") ? "" : "," + p[3];
            int skipCount = skip.isEmpty() ? 0 : p[3].split(",").length;
            for (int pat = 0; pat < 40; pat++) {
                int band = 0;
                while (pat >= bandEnd[band]) {
                    band++;
                }
                // Seeding with ch * 40 + pat makes every loop the same on each run.
                Random rnd = new Random(ch * 40 + pat);
                ByteArrayOutputStream cond = new ByteArrayOutputStream();
                cond.writeBytes(new byte[] {0, (byte) 0xFF, 0x58, 4, 4, 2, 24, 8});
                ByteArrayOutputStream set = new ByteArrayOutputStream();
                ByteArrayOutputStream txt = new ByteArrayOutputStream();
                txt.writeBytes(k1009);
                // The text is string 1009, the skip count and list, a comma, string 1010, then the
                // gap text.
                txt.writeBytes(text(skipCount + skip + ","));
                txt.writeBytes(k1010);
                txt.writeBytes(text(gap));
                // A text meta event, its length written as one byte.
                set.writeBytes(new byte[] {0, (byte) 0xFF, 0x01, (byte) txt.size()});
                set.writeBytes(txt.toByteArray());
                ByteArrayOutputStream t = new ByteArrayOutputStream();
                t.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
                t.writeBytes(new byte[] {0, (byte) (0xC0 | midiCh), (byte) program});
                int last = 0;
                int step = 0;
                // 16 steps of 48 ticks make 768 ticks in all.
                while (step < 16) {
                    int len = 1;
                    int note = -1;
                    if (midiCh == 9) {
                        // Channel 9 plays 36 on every 4th step and 38 on steps 2 mod 4; the others
                        // play 42 with chance (band + 1) in 4, so bands 3 and up always do.
                        note = step % 4 == 0 ? 36 : step % 4 == 2 ? 38 : rnd.nextInt(4) < band + 1 ? 42 : -1;
                    } else if (step % 2 == 0 || rnd.nextInt(8) < band + 1) {
                        note = low + scale[rnd.nextInt(scale.length)];
                        // a long note on the last step would run past the 2 bars
                        len = rnd.nextInt(3) == 0 && step < 15 ? 2 : 1;
                    }
                    if (note >= 0) {
                        // Delta from the last event, e.g. a first note at step 2 gives 96.
                        varLen(t, step * 48 - last);
                        t.writeBytes(new byte[] {(byte) (0x90 | midiCh), (byte) note, 100});
                        // A note is released 4 ticks early, so a 1-step note lasts 44 ticks and
                        // ends before the next step's note-on.
                        varLen(t, len * 48 - 4);
                        t.writeBytes(new byte[] {(byte) (0x80 | midiCh), (byte) note, 0});
                        last = (step + len) * 48 - 4;
                    }
                    step += len;
                }
                // End of track always falls at tick 768.
                varLen(t, 16 * 48 - last);
                t.writeBytes(new byte[] {(byte) 0xFF, 0x2F, 0});
                // Format 1 with three tracks; e.g. channel 2, pattern 5 is id 1052 + 80 + 5 =
                // 1137.
                payload[1052 + ch * 40 + pat] = smf(1, 96, eot(cond), eot(set), t.toByteArray());
            }
        }
    }

    static byte[] eot(ByteArrayOutputStream t) {
        // Appends the end-of-track meta event at delta 0.
        t.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        return t.toByteArray();
    }

    static void varLen(ByteArrayOutputStream o, int v) {
        // Writes at most two bytes, so it holds values up to 16383; the deltas here stay within
        // 768.
        if (v >= 128) {
            o.write(0x80 | (v >> 7));
        }
        o.write(v & 127);
    }

    static byte[] smf(int format, int division, byte[]... tracks) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Header length 6, then format, track count and ticks per quarter, all big-endian; each
        // track follows with an MTrk header and its byte length.
        o.writeBytes("MThd".getBytes());
        be(o, 6, 4);
        be(o, format, 2);
        be(o, tracks.length, 2);
        be(o, division, 2);
        for (byte[] t : tracks) {
            o.writeBytes("MTrk".getBytes());
            be(o, t.length, 4);
            o.writeBytes(t);
        }
        return o.toByteArray();
    }

    /** Numbers as int32 LE; "name TEXT" as 16 bytes. */
    static byte[] record(String name) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String[] l : lines(name)) {
            if (l[0].equals("name")) {
                // The text is zero-padded or cut to exactly 16 bytes.
                o.writeBytes(java.util.Arrays.copyOf(text(l[1]), 16));
            } else {
                // Key and rest are joined, so every other line, first word included, must be
                // numbers; each becomes a 4-byte little-endian int, in order.
                for (int v : ints(String.join(" ", l))) {
                    le(o, v, 4);
                }
            }
        }
        return o.toByteArray();
    }

    // ---- packing: every payload is int32 LE size + bytes inside file 918+slot ----

    static void pack() throws Exception {
        List<ByteArrayOutputStream> files = new ArrayList<>();
        files.add(new ByteArrayOutputStream());
        // an empty payload for the ids nothing uses (1015..1035 and the rest)
        le(files.get(0), 0, 4);
        for (int id = 0; id < 1263; id++) {
            // String ids have no payload; strings() already set their entries.
            if (id >= 157 && id <= 1014) {
                continue;
            }
            ByteArrayOutputStream f = files.get(files.size() - 1);
            if (payload[id] == null) {
                index[id] = (index[id] & 0xFF00) | FIRST_DATA_SLOT;
                continue;
            }
            // A payload that cannot fit in an empty file stops the build.
            check(4 + payload[id].length <= FILE_MAX, "payload too big: " + id);
            // Payloads are never split: when the next one would pass FILE_MAX, a new file starts,
            // and files fill in id order.
            if (f.size() + 4 + payload[id].length > FILE_MAX) {
                f = new ByteArrayOutputStream();
                files.add(f);
            }
            int slot = FIRST_DATA_SLOT + files.size() - 1;
            // Slots stop at 84, so data files run up to 1002.
            check(slot < 85, "too many files");
            // For example, a payload at offset 1200 in slot 6 with count 1 becomes 1200 << 16 | 1
            // << 8 | 6.
            index[id] = f.size() << 16 | (index[id] & 0xFF00) | slot;
            // Each payload is preceded by its size as a 4-byte little-endian int.
            le(f, payload[id].length, 4);
            f.writeBytes(payload[id]);
        }
        for (int l = 0; l < 5; l++) {
            // The language files become 918..922.
            Files.write(OUT.resolve("" + (918 + l)), langFiles[l]);
        }
        for (int i = 0; i < files.size(); i++) {
            Files.write(OUT.resolve("" + (918 + FIRST_DATA_SLOT + i)), files.get(i).toByteArray());
        }
        ByteArrayOutputStream init = new ByteArrayOutputStream();
        // 1263 entries of 4 bytes, then the 5 layout records and the tail: the layouts start at
        // byte 5052 and the tail at 12702.
        for (int v : index) {
            le(init, v, 4);
        }
        init.writeBytes(layouts);
        init.writeBytes(tail);
        // The file name is built from INDEX_FILE's bytes.
        Files.write(OUT.resolve(new String(INDEX_FILE, Charset.forName("ISO-8859-1"))), init.toByteArray());
        System.out.println("index file " + init.size() + " bytes, data files 923.." + (918 + FIRST_DATA_SLOT + files.size() - 1));
    }

    static void check(boolean ok, String msg) {
        if (!ok) {
            // The exception stops main and the build with the message.
            throw new IllegalStateException(msg);
        }
    }
}
