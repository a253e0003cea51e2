/*
 * Generates the game's binary resources. It first pulls two offset tables out of the canvas source
 * by regex, so every slot's start and size come from there. Sprites and fonts are drawn as indexed
 * PNGs with metrics blocks into one shared buffer, each checked against its slot by put. Sounds
 * become MIDI clips padded to fill their slots exactly. off must be read before sprites runs, and
 * file.c is written only after every put.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resources the game reads into src/main/resources: strings.str (from tools/strings.txt),
 * file.c (sprites and metrics at the canvas's offset table), s.dat (MIDI at soundOffsets) and
 * christmas.png. Run from the repository root: java tools/MakeResources.java
 */
public class MakeResources {
    static final Path OUT = Path.of("src/main/resources");
    /**
     * The shared image for file.c, sized in sprites to the last offset; put copies each resource
     * to its slot start, and the gaps stay zero.
     */
    static byte[] file;
    static int[] off;

    public static void main(String[] args) throws Exception {
        String src = Files.readString(Path.of("src/main/java/BlockBreakerCanvas.java"));
        // find takes the first int[] whose name ends in Offsets; each entry is a slot start, and
        // the last entry is the total size.
        off = ints(src, "int\\[\\]\\s+\\w+Offsets\\s*=\\s*\\{([^}]*)\\}");
        int[] snd = ints(src, "short\\[\\]\\s+soundOffsets\\s*=\\s*\\{([^}]*)\\}");
        Files.createDirectories(OUT);
        strings();
        sprites();
        sounds(snd);
        // A 24 by 16 image of index 0 only, whose one black entry is made transparent, so every
        // pixel is clear.
        Files.write(OUT.resolve("christmas.png"), png(24, 16, new byte[24 * 16], new int[][] {{0}}, true));
    }

    static int[] ints(String src, String regex) {
        Matcher m = Pattern.compile(regex).matcher(src);
        // Throws if the source has no matching table; the numbers are the text between the braces,
        // split at commas and trimmed.
        if (!m.find()) throw new IllegalStateException("no table " + regex);
        return Pattern.compile(",").splitAsStream(m.group(1)).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    // ---------------------------------------------------------------- strings.str
    static void strings() throws Exception {
        String[] s = new String[354];
        // Slots not named in strings.txt stay empty rather than null, so the table always has 354
        // entries.
        java.util.Arrays.fill(s, "");
        for (String line : Files.readAllLines(Path.of("tools/strings.txt"))) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            // The text is everything after the first '=', so it may itself contain '='; a line
            // with no '=' throws.
            s[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
        }
        // Allowed characters are codes 32 to 90 (space through 'Z') and lower case. Backslash,
        // which the wrapper uses for breaks, is rejected along with the rest.
        for (int i = 0; i < s.length; i++)
            for (char c : s[i].toCharArray())
                if (!(c >= 32 && c <= 90 || c >= 'a' && c <= 'z')) throw new IllegalStateException("char '" + c + "' in " + i);
        // Wrapped texts lose their last character: they must end with a space.
        int[] wrapped = {52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 68, 69, 70, 71, 72, 73, 74, 75,
                201, 202, 203, 204, 205, 206, 87, 80, 81, 82, 83, 85, 78, 200};
        for (int i : wrapped) if (!s[i].endsWith(" ")) throw new IllegalStateException(i + " must end with a space");
        for (int i = 263; i <= 270; i++) if (!s[i].contains(" ")) throw new IllegalStateException(i + " needs a space");
        if (!s[219].contains("*")) throw new IllegalStateException("219 needs '*'");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le16(o, s.length);
        // Layout: a u16 LE count, then for each string a u16 LE length and its ASCII bytes, with
        // no terminator.
        for (String t : s) { le16(o, t.length()); o.write(t.getBytes(StandardCharsets.US_ASCII)); }
        Files.write(OUT.resolve("strings.str"), o.toByteArray());
    }

    static void le16(ByteArrayOutputStream o, int v) { o.write(v & 255); o.write(v >> 8 & 255); }

    // ---------------------------------------------------------------- file.c
    /** {id, F, E} for the sprites BitmapFont/Sprite.buildFrames recolours. */
    static final int[][] INDEXED = {{7, 4, 5}, {9, 1, 5}, {22, 2, 16}, {25, 2, 24}, {26, 2, 15}, {27, 2, 14},
            {28, 2, 22}, {29, 2, 19}, {30, 2, 14}, {31, 2, 15}, {32, 2, 24}, {33, 1, 12}, {43, 1, 3}, {44, 1, 4}};
    static final int[] WORLD = {0xFA2987, 0x283A87, 0x1E8022, 0xA20703, 0xBC5800};

    static void sprites() throws Exception {
        file = new byte[off[off.length - 1]];
        // Each call puts the image at off[id] and, when mid is not -1, the metrics at off[mid];
        // both must fit before the next offset.
        for (int id : new int[] {0, 1, 2, 3, 4, 5, 6}) sprite(id, -1, "110 115 0 0", "");   // backdrops
        sprite(7, 52, "4 4 0 0,5 4 0 0,4 4 0 0,4 4 0 0", "");                                 // frame tiles
        sprite(8, -1, "64 40 0 0", "");                                                          // boot logo
        sprite(9, -1, "8 7 0 0", "");                                                            // lives icon
        for (int id = 10; id <= 15; id++) sprite(id, -1, "45 56 0 0", "");                       // portraits
        sprite(16, 57, "10 5 0 0,1 3 0 0,2 3 0 0", "");                                          // paddle body
        sprite(17, 58, "10 5 0 0,10 5 0 0", "0:0|1:1,0:1,1:1,0:1");                             // catch indicator
        sprite(18, 59, "3 3 1 1,3 3 1 1", "0:3,1:3");                                            // direction arrow
        // Sprite 19 has 14 cells of width 10: 12 fit in a 120-pixel first row and two wrap to a
        // second row. Each cell also gets its own one-frame animation.
        sprite(19, 60, "10 5 0 0,".repeat(14), "0:0|1:0|2:0|3:0|4:0|5:0|6:0|7:0|8:0|9:0|10:0|11:0|12:0|13:0");
        sprite(20, 61, "6 6 3 3,9 9 4 4,9 9 4 4,6 6 3 3,6 6 3 3,6 6 3 3", "0:0|3:0|1:0|0:0|0:0|4:0|2:0|5:0"); // ball
        sprite(21, 62, "4 4 2 2,8 8 4 4,12 12 6 6", "0:2,1:2,2:2");                              // explosion
        sprite(22, 63, "40 40 20 20", "");                                                       // world-1 boss
        sprite(23, 64, "30 6 15 3", "");                                                         // its shadow
        sprite(24, -1, "16 16 0 0", "");                                                         // unused slot
        for (int id = 25; id <= 32; id++) sprite(id, -1, "10 5 0 0", "");                        // bricks
        sprite(33, 65, "13 28 13 27,13 28 13 27", "0:4,1:4|0:2,1:2");                            // cannon halves
        sprite(34, 67, "33 8 16 4,33 8 16 4", "");                                               // slot machine: top
        sprite(35, 66, "33 30 16 7", "");                                                        // base
        sprite(36, 68, "21 7 10 3,21 7 10 3", "");                                               // cap
        sprite(37, 69, "4 10 0 10,4 10 0 7,4 10 0 4,4 10 0 1", "");                              // arm
        sprite(38, 71, "6 8 0 0,6 8 0 0,6 8 0 0,6 8 0 0", "");                                   // reels
        sprite(39, 70, "27 3 13 1,27 3 13 1", "");                                               // light
        sprite(40, 53, "64 34 0 0,64 34 0 0,3 3 0 0", "");                                       // panel
        sprite(41, 75, "6 4 0 0,6 4 0 0,6 4 0 0", "0:0|1:1,2:1,1:1");                            // laser indicator
        sprite(42, -1, "128 128 0 0", "");                                                       // menu background
        for (int id = 46; id <= 50; id++) sprite(id, 76 + id - 46, "12 12 0 0,".repeat(10), ""); // item sheets
        sprite(51, -1, "7 5 0 0", "");                                                           // softkey icon
        fonts();
        Files.write(OUT.resolve("file.c"), file);
    }

    static void put(int id, byte[] data) {
        // A slot runs up to the next offset, so id + 1 must exist; data shorter than the slot
        // leaves zero padding.
        int room = off[id + 1] - off[id];
        if (data.length > room) throw new IllegalStateException("id " + id + ": " + data.length + " > slot " + room);
        System.arraycopy(data, 0, file, off[id], data.length);
    }

    static int[] indexed(int id) {
        for (int[] r : INDEXED) if (r[0] == id) return r;
        return null;
    }

    /** Lays the cells out in rows, fills each with one flat colour, writes the PNG and the metrics block. */
    static void sprite(int id, int mid, String cellSpec, String animSpec) throws Exception {
        String[] cs = cellSpec.split(",");
        int n = cs.length, w = 0, h = 0, x = 0, y = 0, rowH = 0;
        int[][] cells = new int[n][], reg = new int[n][];
        for (int i = 0; i < n; i++) {
            // Each cell spec is "w h xoff yoff"; only w and h size the sheet.
            cells[i] = java.util.Arrays.stream(cs[i].trim().split(" ")).mapToInt(Integer::parseInt).toArray();
            // A new row starts when a cell would pass 128 px on a row that already holds a cell,
            // so a 128-wide cell still fits on its own.
            if (x > 0 && x + cells[i][0] > 128) { x = 0; y += rowH; rowH = 0; }
            reg[i] = new int[] {x, y};
            x += cells[i][0];
            rowH = Math.max(rowH, cells[i][1]);
            w = Math.max(w, x);
            h = Math.max(h, y + rowH);
        }
        int[] ix = indexed(id);
        // Indexed ids take F + 1 palettes of E entries each; other ids get one palette with one
        // entry per cell.
        int pals = ix == null ? 1 : ix[1] + 1, entries = ix == null ? n : ix[2];
        int[][] pal = new int[pals][entries];
        for (int p = 0; p < pals; p++)
            for (int k = 0; k < entries; k++) pal[p][k] = colour(id, p, k);
        byte[] px = new byte[w * h];
        for (int i = 0; i < n; i++)
            for (int yy = 0; yy < cells[i][1]; yy++)
                java.util.Arrays.fill(px, (reg[i][1] + yy) * w + reg[i][0], (reg[i][1] + yy) * w + reg[i][0] + cells[i][0],
                        (byte) (i % entries));
        put(id, png(w, h, px, pal, false));
        if (mid >= 0) put(mid, metrics(cells, reg, animSpec));
    }

    static int colour(int id, int p, int k) {
        // Each palette lightens its world colour toward white by 25 % at entry 0, plus 10 % per
        // entry, so entry 4 is lightened by 65 %.
        if (id == 7) return mix(WORLD[p], 0xFFFFFF, 0.25f + 0.1f * k);                       // palette = world
        // Brick hues sit 45 degrees apart by id. Across palettes 0 to 2, saturation falls through
        // 0.75, 0.45 and 0.1, and value through 0.95, 0.78 and 0.61.
        if (id >= 25 && id <= 32) return hsv((id - 25) * 45, new float[] {0.75f, 0.45f, 0.1f}[p], 0.95f - 0.17f * p);
        float v = id <= 6 ? 0.3f : id == 42 ? 0.45f : 0.9f - 0.15f * p;
        // Any other id takes its hue from id, entry and palette mod 360. Value is 0.3 for
        // backdrops 0 to 6 and 0.45 for the menu background; the rest get 0.9 less 0.15 per
        // palette.
        return hsv((id * 67 + k * 97 + p * 140) % 360, 0.6f, v);
    }

    static int hsv(float hue, float s, float v) {
        return java.awt.Color.HSBtoRGB(hue / 360f, s, v) & 0xFFFFFF;
    }

    static int mix(int a, int b, float t) {
        int r = 0;
        for (int sh = 0; sh <= 16; sh += 8)
            r |= Math.round((a >> sh & 255) * (1 - t) + (b >> sh & 255) * t) << sh;
        return r;
    }

    /**
     * u16 L1 + per cell {w, h, xoff, yoff}; u16 L2 + per animation {frameCount, firstEntry}; u16 L3 + per
     * entry {cell, delay, 0, 0}; then per cell {regionX, regionY}. animSpec: animations split by '|',
     * frames "cell:delay" split by ','.
     */
    static byte[] metrics(int[][] cells, int[][] reg, String animSpec) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // L1, L2 and L3 are byte counts, not item counts, at 4, 2 and 4 bytes per item.
        le16(o, cells.length * 4);
        // Every field is one byte, and write keeps only the low 8 bits, so the -1 offset given to
        // font 43's '$' is stored as 255.
        for (int[] c : cells) for (int v : c) o.write(v);
        String[] anims = animSpec.isEmpty() ? new String[0] : animSpec.split("\\|");
        le16(o, anims.length * 2);
        List<int[]> entries = new ArrayList<>();
        for (String a : anims) {
            String[] fr = a.split(",");
            o.write(fr.length);
            // firstEntry is the entry count so far, so all animations share one entry list. For
            // example, "0:0|1:1,0:1,1:1,0:1" gives {1, 0} and {4, 1} over 5 entries.
            o.write(entries.size());
            for (String f : fr) entries.add(new int[] {Integer.parseInt(f.split(":")[0]), Integer.parseInt(f.split(":")[1])});
        }
        le16(o, entries.size() * 4);
        for (int[] e : entries) { o.write(e[0]); o.write(e[1]); o.write(0); o.write(0); }
        // Region coordinates are single bytes as well, so they hold only positions below 256.
        for (int[] r : reg) { o.write(r[0]); o.write(r[1]); }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- fonts 43, 44, 45
    // One token per glyph for chars 33..90, two hex digits per column, bit 0 = top row.
    static final String SMALL = "17 030003 0a1f0a1f0a 121f09 190413 0a151a08 03 0e11 110e 0a040a 040e04 1008 040404 10 "
            + "180403 1f111f 121f10 191512 11150a 07041f 171509 1e151d 011d03 1f151f 17150f 0a 100a 040a11 0a0a0a 110a04 "
            + "011502 0e111706 1e051e 1f150a 0e1111 1f110e 1f1511 1f0501 0e111d 1f041f 1f 08100f 1f041b 1f1010 1f0204021f "
            + "1f02041f 0e110e 1f0502 0e1916 1f051a 121509 011f01 1f101f 0f100f 1f0804081f 1b041b 031c03 191513";
    // Font 1: 7 rows, 4 columns (E, F, I, L, T, Y 3 and M, V, W 5 to read well; punctuation narrower), so with the
    // shadow column a letter advances 5 px and a space 3, as the canvas lays font-1 text out.
    static final String BIG = "5f 030003 143e143e 242a7f12 61180c43 36495630 03 3e41 413e 2a1c2a 081c08 4030 080808 40 601c03 "
            + "3e51493e 00427f40 62514946 41494936 0c0a097f 4f494931 3e494930 01710907 36494936 0649493e 24 4024 "
            + "081422 141414 221408 02510906 3e415d0e 7e09097e 7f494936 3e414122 7f41413e 7f4941 7f0901 3e41497a "
            + "7f08087f 417f41 3040403f 7f081463 7f4040 7f020c027f 7f06187f 3e41413e 7f090906 3e41617e 7f091966 "
            + "46494931 017f01 3f40403f 0f3040300f 7f2018207f 631c1c63 077807 61594d43";
    // Digit font 45: the 5x7 glyphs of 0-9, ':' and '$' (drawn for '$'); its cells are 7 wide.
    static final String DIGITS = "3e5149453e 00427f4000 4261514946 2141454b31 1814127f10 2745454539 "
            + "3c4a494930 0171090503 3649494936 064949291e 24 242a7f2a12";

    static void fonts() throws Exception {
        String[] small = SMALL.split(" "), big = BIG.split(" ");
        // Fonts 0 and 1: cell 0 = space {width, line height, spacing 0, baseline 0}; each glyph cell holds the
        // glyph plus a one-pixel shadow column and row. Palette 0 light, palette 1 yellow; index 0 transparent.
        int[][] adj0 = {{4, -1}};            // '$' y offset; the canvas adds 1 after loading font 0
        int[][] adj1 = {{1, 1}, {26, 1}};    // '!' and ':' y offsets; the canvas subtracts 1 after loading font 1
        int[][] reg1 = {{24, 1}};            // '8' region x one further; the canvas subtracts 1 after loading font 1
        // Font 43 has glyphs 5 rows high and a space 2 wide; its palettes hold transparent, glyph
        // and shadow entries.
        font(43, 72, small, 5, 2, adj0, new int[0][], new int[][] {{0, 0xFFFFFF, 0x202020}, {0, 0xFFE860, 0x402000}}, 0);
        font(44, 73, big, 7, 3, adj1, reg1, new int[][] {{0, 0xC8C8D8, 0x101030, 0x808080}, {0, 0xFFF040, 0x301800, 0xFFFFFF}},
                0);
        // Digit font: 0-9, ':' and (cell 11, shown for '$') a dollar sign; cells 7 wide so tight HUD spacing keeps a gap.
        font(45, 74, DIGITS.split(" "), 7, -1, new int[0][], new int[0][], new int[][] {{0, 0xFFFFFF, 0x000000}}, 7);
    }

    /**
     * spaceW -1: no space cell (digit font). fixedW > 0: glyph cells that fixed width, a blank column after a narrow one.
     * adj: {cell, y offset}; regAdj: {cell, dx} added to the stored region x only (the blank column after each cell
     * leaves room for 1).
     */
    static void font(int id, int mid, String[] glyphs, int gh, int spaceW, int[][] adj, int[][] regAdj, int[][] pal,
            int fixedW)
            throws Exception {
        // Cells start at (1, 1) on a 100-pixel-wide sheet; each cell is one row taller than its
        // glyph to make room for the shadow.
        int n = glyphs.length + (spaceW < 0 ? 0 : 1), sheetW = 100, x = 1, y = 1, ch = gh + 1;
        int[][] cells = new int[n][], reg = new int[n][];
        for (int i = 0; i < n; i++) {
            // g is the glyph index; when the font has a space cell, g is -1 for cell 0.
            int g = spaceW < 0 ? i : i - 1;
            int cols = g < 0 ? 0 : glyphs[g].length() / 2;
            // Space cells take spaceW. In a fixed-width font, multi-column glyphs take fixedW and
            // a one-column glyph takes 3. Otherwise a cell is the column count + 1, for the
            // shadow: a 3-column small glyph is 4 wide.
            int cw = g < 0 ? spaceW : fixedW > 0 ? (cols > 1 ? fixedW : cols + 2) : cols + 1;
            // A cell plus its 1-pixel gap must fit within the 100-pixel row; otherwise the next
            // row starts ch + 1 lower.
            if (x + cw + 1 > sheetW) { x = 1; y += ch + 1; }
            cells[i] = new int[] {cw, ch, 0, 0};
            reg[i] = new int[] {x, y};
            x += cw + 1;
        }
        for (int[] a : adj) cells[a[0]][3] = a[1];
        int h = y + ch + 1;
        byte[] px = new byte[sheetW * h];
        for (int i = 0; i < n; i++) {
            int g = spaceW < 0 ? i : i - 1;
            if (g < 0) continue;
            for (int c = 0; c < glyphs[g].length() / 2; c++) {
                int bits = Integer.parseInt(glyphs[g].substring(2 * c, 2 * c + 2), 16);
                for (int r = 0; r < gh; r++) {
                    int p = (reg[i][1] + r) * sheetW + reg[i][0] + c;
                    // Bit r of a column byte lights row r, and its shadow goes one pixel right and
                    // one down unless that pixel is already lit. The next column's lit pixels
                    // overwrite earlier shadows, so glyph pixels always stay on top. The extra row
                    // and column in each cell and in h keep p + sheetW + 1 inside px.
                    if ((bits >> r & 1) != 0) { px[p] = 1; if (px[p + sheetW + 1] == 0) px[p + sheetW + 1] = 2; }
                }
            }
        }
        // Fonts mark index 0 transparent, so only glyph and shadow pixels show.
        put(id, png(sheetW, h, px, pal, true));
        for (int[] a : regAdj) reg[a[0]][0] += a[1]; // after the sheet is drawn: the stored x only
        put(mid, metrics(cells, reg, ""));
    }

    // ---------------------------------------------------------------- PNG
    /**
     * Indexed PNG. Extra palettes go right after PLTE (which starts at byte 33) in a private chunk: F blocks
     * of 3E palette bytes + the CRC of "PLTE" + those bytes, as buildFrames expects. tRNS, IDAT, IEND follow.
     */
    static byte[] png(int w, int h, byte[] px, int[][] pals, boolean transparent0) {
        // Bit depth follows the first palette's size: 1 bit for up to 2 entries, 2 bits up to 4, 4
        // bits up to 16, and 8 bits beyond. Every palette must have that many entries.
        int e = pals[0].length, depth = e <= 2 ? 1 : e <= 4 ? 2 : e <= 16 ? 4 : 8;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // Width and height are stored big-endian, then the depth, colour type 3 for indexed
        // colour, and zero for compression, filter and interlace.
        chunk(o, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24),
                (byte) (h >> 16), (byte) (h >> 8), (byte) h, (byte) depth, 3, 0, 0, 0});
        chunk(o, "PLTE", rgb(pals[0]));
        if (pals.length > 1) {
            ByteArrayOutputStream blocks = new ByteArrayOutputStream();
            for (int p = 1; p < pals.length; p++) {
                byte[] b = rgb(pals[p]);
                blocks.writeBytes(b);
                blocks.writeBytes(crc("PLTE", b));
            }
            // A lowercase first letter marks the chunk as ancillary and a lowercase second letter
            // marks it private, so standard PNG decoders skip it.
            chunk(o, "paLt", blocks.toByteArray());
        }
        // A single tRNS byte of 0 makes index 0 fully transparent; entries with no byte stay
        // opaque.
        if (transparent0) chunk(o, "tRNS", new byte[] {0});
        // Each row is a filter byte of 0 (no filter), followed by stride bytes of packed pixels.
        int stride = (w * depth + 7) / 8;
        byte[] raw = new byte[h * (stride + 1)];
        for (int yy = 0; yy < h; yy++)
            for (int xx = 0; xx < w; xx++) {
                int bit = xx * depth, at = yy * (stride + 1) + 1 + bit / 8;
                // Pixels are packed from the high bits down. At depth 4 an even x fills the high
                // nibble; at depth 2, x = 3 lands in byte 0 with shift 0.
                raw[at] |= (byte) ((px[yy * w + xx] & 255) << (8 - depth - bit % 8));
            }
        // Deflater without nowrap writes the zlib stream that IDAT needs, at level 9, in a single
        // deflate call.
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        int len = d.deflate(buf);
        chunk(o, "IDAT", java.util.Arrays.copyOf(buf, len));
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static byte[] rgb(int[] colours) {
        byte[] b = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            b[3 * i] = (byte) (colours[i] >> 16);
            b[3 * i + 1] = (byte) (colours[i] >> 8);
            b[3 * i + 2] = (byte) colours[i];
        }
        return b;
    }

    static byte[] crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        long v = c.getValue();
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        int n = data.length;
        o.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        o.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        o.writeBytes(data);
        o.writeBytes(crc(type, data));
    }

    // ---------------------------------------------------------------- s.dat
    /** Per sound id: program, then note/ticks pairs (96 ticks = one beat at 120 bpm). Empty slots stay empty. */
    static final int[][] SOUNDS = {
            {80, 60, 24, 64, 24, 67, 24, 72, 48},                       // 0 level start
            {80, 67, 16, 72, 16, 76, 16, 79, 48},                       // 1 win
            {80, 84, 8},                                                // 2 menu move
            {80, 64, 16, 60, 16},                                       // 3
            {80, 67, 24, 63, 24, 60, 48},                               // 4 loss
            {80, 76, 10, 84, 16},                                       // 5 confirm
            {80, 60, 24, 64, 24, 67, 24, 72, 24, 67, 24, 72, 24, 76, 48}, // 6 title
            {80, 72, 12}, {80, 79, 8}, {80, 76, 8, 81, 12}, {}, {80, 88, 6}, {}};

    static void sounds(int[] snd) throws Exception {
        // One output buffer spans all slots; a slot is the gap up to the next offset, and empty
        // slots are skipped.
        byte[] out = new byte[snd[snd.length - 1]];
        for (int id = 0; id + 1 < snd.length; id++) {
            int len = snd[id + 1] - snd[id];
            if (len == 0) continue;
            byte[] m = midi(SOUNDS[id], len);
            System.arraycopy(m, 0, out, snd[id], len);
        }
        Files.write(OUT.resolve("s.dat"), out);
    }

    /** Format-0 SMF of exactly len bytes: the track is padded with text meta events. */
    static byte[] midi(int[] s, int len) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.writeBytes(new byte[] {0, (byte) 0xC0, (byte) s[0]});
        for (int i = 1; i < s.length; i += 2) {
            // Each note starts with a note on at velocity 100. Its ticks are the delta before its
            // note off at velocity 64, so notes play one after another.
            t.writeBytes(new byte[] {0, (byte) 0x90, (byte) s[i], 100});
            vlq(t, s[i + 1]);
            t.writeBytes(new byte[] {(byte) 0x80, (byte) s[i], 64});
        }
        int room = len - 22 - t.size() - 4;  // header 14 + track header 8, end of track 4
        while (room > 0) {  // 00 FF 01 vlq(n) n spaces: 4 + n bytes below 128, else 5 + n
            // Up to 131 bytes left, one event with n = room - 4 fills the gap exactly. 132 cannot
            // be filled by one event, because n = 128 needs a two-byte length, so an empty event
            // takes 4 bytes and leaves 128. Above that, n = room - 5. A room of 1 to 3 throws.
            int n = room <= 131 ? room - 4 : room == 132 ? 0 : room - 5;
            if (n < 0) throw new IllegalStateException("MIDI slot too small: " + len);
            t.writeBytes(new byte[] {0, (byte) 0xFF, 1});
            vlq(t, n);
            t.writeBytes(" ".repeat(n).getBytes(StandardCharsets.US_ASCII));
            // Each pass brings room to 0, or to 128 after the empty event, so the loop always ends
            // exactly on 0.
            room -= (n < 128 ? 4 : 5) + n;
        }
        t.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Format 0, one track, 96 ticks per quarter note, then the track tag.
        o.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
        int n = t.size();
        o.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        o.writeBytes(t.toByteArray());
        if (o.size() != len) throw new IllegalStateException("MIDI " + o.size() + " != " + len);
        return o.toByteArray();
    }

    static void vlq(ByteArrayOutputStream o, int v) {
        // Values below 128 take one byte, larger ones two: 200 gives 0x81 then 0x48.
        if (v >= 128) o.write(0x80 | v >> 7);
        o.write(v & 127);
    }
}
