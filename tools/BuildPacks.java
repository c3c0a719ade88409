/*
 * Turns the text sources in one directory into the game's resource pack files. read parses
 * packs.txt into entries keyed by id, build turns each entry into one or two byte segments, and
 * write groups the segments by pack and writes one file per pack. build runs image entries first,
 * then fonts, then the rest, because a font also registers its glyph strip as an image whose size
 * sprite sets and animations check against. Strings and quiz decks record every character they
 * use, and build ends by requiring each font to hold all of them.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Builds the game's resource packs /RP<n>.rp from the readable sources in src/main/packs.
 *
 * Usage: java -Djava.awt.headless=true tools/BuildPacks.java src/main/packs outputDir
 *
 * packs.txt lists every resource by id (pack << 10 | segment); the formats of the entries are
 * described at its top. A pack is written with 2-byte segment sizes unless it is marked
 * "wide" or a segment is too big for them.
 */
public class BuildPacks {

    /**
     * Directory holding the .ttf files that font entries name; the fontDir system property
     * overrides it.
     */
    static final String FONT_DIR = System.getProperty("fontDir", "/usr/share/fonts/truetype/dejavu");
    /**
     * The values allowed in a quiz row's seventh column; checkDeck pairs a type ending in 1 with
     * the same name ending in 2.
     */
    static final String[] QUIZ_TYPES = {"NA", "Q", "IMG", "IR1", "IR2", "IRS1", "IRS2"};

    /** One entry of packs.txt: its first line split into words, and its indented lines. */
    static class Entry {
        /**
         * The resource id: pack number times 1024 plus segment index, so 2053 is segment 5 of pack
         * 2.
         */
        int id;
        /**
         * One-based line in packs.txt, used to point build errors at their source.
         */
        int line;
        /**
         * The header line split on whitespace: word 0 is the id, word 1 the kind, the rest its
         * arguments.
         */
        String[] words;
        /**
         * Indented lines that follow the header, already trimmed and stripped of comments.
         */
        List<String> body = new ArrayList<>();
    }

    final Path dir;
    /**
     * Kept sorted by id so build handles entries in ascending id order.
     */
    final Map<Integer, Entry> entries = new TreeMap<>();
    /**
     * Every built segment by id; write relies on the sorted order to find gaps in a pack.
     */
    final Map<Integer, byte[]> segments = new TreeMap<>();
    /**
     * Width and height of each image built so far, including font strips, for checkRect.
     */
    final Map<Integer, int[]> imageSizes = new HashMap<>();
    /**
     * Packs forced to 4-byte segment sizes by a "pack N" line.
     */
    final Set<Integer> widePacks = new HashSet<>();
    /**
     * One set per font, in the order fonts are built.
     */
    final List<Set<Character>> fontChars = new ArrayList<>();
    /**
     * Every character that appears in a string table or a quiz deck.
     */
    final Set<Character> usedChars = new TreeSet<>();

    BuildPacks(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the source directory, the second the output directory.
        BuildPacks builder = new BuildPacks(Path.of(args[0]));
        // The calls must run in this order: build reads entries, write reads the segments build
        // produces.
        builder.read("packs.txt");
        builder.build();
        builder.write(Path.of(args[1]));
    }

    /**
     * Every check reports through this exception; build adds the packs.txt line and id for most
     * entry kinds.
     */
    static void fail(String message) {
        throw new IllegalStateException(message);
    }

    // ---------------------------------------------------------------- reading

    void read(String name) throws IOException {
        List<String> lines = Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
        Entry current = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = stripComment(lines.get(i));
            if (line.isBlank()) {
                continue;
            }
            // An indented line belongs to the last header; a line before any header, or right
            // after a pack line, has nowhere to go and fails.
            if (Character.isWhitespace(line.charAt(0))) {
                if (current == null) {
                    fail(name + ":" + (i + 1) + ": indented line outside an entry");
                }
                current.body.add(line.trim());
                continue;
            }
            String[] words = line.trim().split("\\s+");
            // A "pack N" line marks pack N wide and ends the current entry.
            if (words[0].equals("pack")) {
                widePacks.add(Integer.parseInt(words[1]));
                current = null;
                continue;
            }
            current = new Entry();
            current.id = Integer.parseInt(words[0]);
            current.line = i + 1;
            current.words = words;
            // Map.put returns the old entry, so a non-null result means the id was already used.
            if (entries.put(current.id, current) != null) {
                fail(name + ":" + (i + 1) + ": id " + current.id + " given twice");
            }
        }
    }

    static String stripComment(String line) {
        // A '#' anywhere cuts the rest of the line, so packs.txt itself cannot hold a '#' in its
        // data; string and quiz files only skip lines starting with '#'.
        int hash = line.indexOf('#');
        return hash < 0 ? line : line.substring(0, hash);
    }

    // ---------------------------------------------------------------- building

    void build() throws Exception {
        // Images first: fonts, sprite sets and animations check their rectangles against them.
        for (Entry e : entries.values()) {
            if (e.words[1].equals("image")) {
                buildImage(e);
            }
        }
        // Fonts come before the third loop so a sprite set or animation may point at a font's
        // glyph strip.
        for (Entry e : entries.values()) {
            if (e.words[1].equals("font")) {
                buildFont(e);
            }
        }
        for (Entry e : entries.values()) {
            try {
                switch (e.words[1]) {
                    case "image":
                    case "font":
                        break;
                    case "sprites":
                        buildSprites(e);
                        break;
                    case "anim":
                        buildAnimation(e);
                        break;
                    case "strings":
                        buildStrings(e);
                        break;
                    case "quiz":
                        buildQuiz(e);
                        break;
                    case "midi":
                        buildMidi(e);
                        break;
                    default:
                        fail("unknown kind " + e.words[1]);
                }
            } catch (RuntimeException ex) {
                throw new IllegalStateException("packs.txt:" + e.line + " (id " + e.id + "): " + ex.getMessage(), ex);
            }
        }
        // Only fonts built here are checked, each against the union of characters used by all
        // texts; a deck with one character no font has fails the build.
        for (Set<Character> chars : fontChars) {
            for (char c : usedChars) {
                if (!chars.contains(c)) {
                    fail("a font lacks the character U+" + Integer.toHexString(c) + " that a text uses");
                }
            }
        }
    }

    void put(int id, byte[] data) {
        // Catches two entries writing the same id, such as a font whose IMAGEID is also listed as
        // an image entry.
        if (segments.put(id, data) != null) {
            fail("id " + id + " built twice");
        }
    }

    int[] imageSize(int id) {
        int[] size = imageSizes.get(id);
        if (size == null) {
            fail("no image " + id);
        }
        return size;
    }

    static void checkRect(int[] size, int x, int y, int w, int h, String what) {
        // A rectangle must be non-empty and lie wholly inside the image; for a 16x8 image, 10,0
        // 8x4 fails because 10+8 exceeds 16.
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > size[0] || y + h > size[1]) {
            fail(what + " " + x + "," + y + " " + w + "x" + h + " is outside its " + size[0] + "x" + size[1] + " image");
        }
    }

    /** image W H RRGGBB [frame T]: a flat colour with a 1 px darker edge; "frame" leaves the inside clear. */
    void buildImage(Entry e) throws IOException {
        int w = Integer.parseInt(e.words[2]);
        int h = Integer.parseInt(e.words[3]);
        int rgb = Integer.parseInt(e.words[4], 16);
        // The frame thickness is read only when the sixth word is "frame" and a seventh follows;
        // otherwise the image is solid.
        int frame = e.words.length > 6 && e.words[5].equals("frame") ? Integer.parseInt(e.words[6]) : 0;
        Color fill = new Color(rgb);
        Color edge = fill.darker();
        byte[] r = {(byte) fill.getRed(), (byte) edge.getRed(), 0};
        byte[] g = {(byte) fill.getGreen(), (byte) edge.getGreen(), 0};
        byte[] b = {(byte) fill.getBlue(), (byte) edge.getBlue(), 0};
        byte[] a = {(byte) 255, (byte) 255, 0};
        // A three-entry palette: index 0 the fill, 1 the darker edge, 2 fully transparent since
        // its alpha is 0.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 3, r, g, b, a));
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Distance from the nearest border, 0 on the outermost ring.
                int inset = Math.min(Math.min(x, y), Math.min(w - 1 - x, h - 1 - y));
                // Images two pixels wide or high or smaller get no edge, since an edge would cover
                // them entirely.
                int pixel = inset == 0 && w > 2 && h > 2 ? 1 : 0;
                // For a 10x6 image with frame 2, the outer ring is the edge colour, the next ring
                // the fill, and the inner 6x2 block is clear.
                if (frame > 0 && inset >= frame) {
                    pixel = 2;
                }
                raster.setSample(x, y, 0, pixel);
            }
        }
        imageSizes.put(e.id, new int[] {w, h});
        put(e.id, png(image));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * font FILE SIZE RRGGBB IMAGEID CHARS...: renders the characters (ranges like 32-126 or single
     * codes) into one row of glyphs, written to IMAGEID, and their sprite set in TextFont's raw
     * form to this id.
     */
    void buildFont(Entry e) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR, e.words[2] + ".ttf"))
                .deriveFont((float) Integer.parseInt(e.words[3]));
        Color color = new Color(Integer.parseInt(e.words[4], 16));
        int imageId = Integer.parseInt(e.words[5]);
        TreeSet<Character> chars = new TreeSet<>();
        for (int i = 6; i < e.words.length; i++) {
            String[] range = e.words[i].split("-");
            // A word like 32-126 gives a range; a single code splits into one part, so first and
            // last are the same.
            int last = Integer.parseInt(range[range.length - 1]);
            for (int c = Integer.parseInt(range[0]); c <= last; c++) {
                if (!font.canDisplay(c)) {
                    fail("font " + e.words[2] + " cannot draw U+" + Integer.toHexString(c));
                }
                chars.add((char) c);
            }
        }
        fontChars.add(chars);

        // A throwaway 1x1 image only supplies a Graphics2D to measure the font.
        Graphics2D scratchG = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = scratchG.getFontMetrics(font);
        int ascent = metrics.getAscent();
        int lineHeight = ascent + metrics.getDescent();
        // Each glyph is drawn with a margin of one font size on every side so antialiased ink that
        // spills past the advance is not cut off.
        int pad = font.getSize();
        int cellW = font.getSize() * 3;
        int cellH = lineHeight + 2 * pad;

        List<int[]> rows = new ArrayList<>();
        List<BufferedImage> cuts = new ArrayList<>();
        int stripW = 0;
        int stripH = 1;
        int previous = 0;
        for (char c : chars) {
            BufferedImage cell = new BufferedImage(cellW, cellH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = cell.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(color);
            // The baseline sits at pad plus ascent, so the top of the line box is at pad in both
            // directions.
            g.drawString(String.valueOf(c), pad, pad + ascent);
            g.dispose();
            int[] box = inkBox(cell);
            // The gap from the previous character's code is stored instead of the code; for
            // characters 32 and 33 the steps are 32 and 1.
            int step = c - previous;
            previous = c;
            // offsetX, offsetY (the step in code), srcX, srcY, width, height, anchorX, anchorY, advance, alpha
            int[] row = {step >> 8, (byte) step, stripW, 0, 0, 0, 0, 0, metrics.charWidth(c), 0};
            if (box != null) {
                row[4] = box[2];
                row[5] = box[3];
                // Anchors are the ink box origin minus the margin, so they measure from the line
                // box top-left where the glyph was drawn.
                row[6] = box[0] - pad;
                row[7] = box[1] - pad;
                cuts.add(cell.getSubimage(box[0], box[1], box[2], box[3]));
                // Glyphs are packed left to right with a 1-pixel gap; a glyph without ink, such as
                // a space, gets zero width and height and takes no strip space.
                stripW += box[2] + 1;
                stripH = Math.max(stripH, box[3]);
            } else {
                cuts.add(null);
            }
            rows.add(row);
        }
        if (rows.size() < 7) {
            fail("a font needs at least 7 glyphs");
        }
        // The alpha column of the first glyphs carries font metrics; rows 0 to 3 and 6 get values,
        // rows 4 and 5 keep 0, which is why seven glyphs are the minimum.
        rows.get(0)[9] = lineHeight;
        rows.get(1)[9] = ascent;
        rows.get(2)[9] = metrics.charWidth('?');
        rows.get(3)[9] = 255;
        rows.get(6)[9] = 1;

        // Width and height are at least 1, so a font whose glyphs all lack ink still yields a
        // valid image.
        BufferedImage strip = new BufferedImage(Math.max(stripW, 1), stripH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        for (int i = 0; i < rows.size(); i++) {
            if (cuts.get(i) != null) {
                g.drawImage(cuts.get(i), rows.get(i)[2], 0, null);
            }
        }
        g.dispose();
        imageSizes.put(imageId, new int[] {strip.getWidth(), strip.getHeight()});
        put(imageId, png(strip));
        // The strip is stored under IMAGEID and the sprite set under the font's own id.
        put(e.id, spriteSet(imageId, rows, false));
    }

    /** The smallest box {x, y, w, h} holding every visible pixel, or null. */
    static int[] inkBox(BufferedImage image) {
        int x0 = image.getWidth();
        int y0 = image.getHeight();
        int x1 = -1;
        int y1 = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // A pixel counts as ink when its alpha is non-zero, so faint antialiased edges are
                // kept.
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        // Converts inclusive bounds to width and height; x1 still -1 means no pixel had ink.
        return x1 < 0 ? null : new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
    }

    /** sprites IMAGEID [16]: one line per sprite with its ten fields. */
    void buildSprites(Entry e) {
        int imageId = Integer.parseInt(e.words[2]);
        int[] size = imageSize(imageId);
        List<int[]> rows = new ArrayList<>();
        for (String line : e.body) {
            int[] row = numbers(line);
            if (row.length != 10) {
                fail("a sprite has ten fields: " + line);
            }
            checkRect(size, row[2], row[3], row[4], row[5], "sprite");
            rows.add(row);
        }
        // A fourth word "16" forces every field to 16 bits.
        put(e.id, spriteSet(imageId, rows, e.words.length > 3 && e.words[3].equals("16")));
    }

    /**
     * ResourceLoader.parseSprites' format: each field takes 8 bits when every value fits
     * (fields 0, 1, 6 and 7 are signed), else 16, unless all16 asks for e = 0.
     */
    static byte[] spriteSet(int imageId, List<int[]> rows, boolean all16) {
        int e = 0;
        boolean[] narrow = new boolean[10];
        for (int field = 0; field < 10; field++) {
            // Fields 0, 1, 6 and 7 are checked as -128..127, the others as 0..255.
            boolean signed = field < 2 || field == 6 || field == 7;
            narrow[field] = !all16;
            for (int[] row : rows) {
                int v = row[field];
                if (signed ? v < -128 || v > 127 : v < 0 || v > 255) {
                    narrow[field] = false;
                }
            }
            if (narrow[field]) {
                // Bit 5+field flags a field stored in one byte, so e stays 0 when all16 is set.
                e |= 1 << (5 + field);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Data is stored field by field: all rows' field 0, then all rows' field 1, and so on.
        for (int field = 0; field < 10; field++) {
            for (int[] row : rows) {
                if (!narrow[field]) {
                    // A wide field writes its high byte first; ByteArrayOutputStream.write keeps
                    // only the low 8 bits of each call.
                    data.write(row[field] >> 8);
                }
                data.write(row[field]);
            }
        }
        Bytes out = new Bytes();
        out.u16(imageId);
        out.u8(0);
        // The length equals the number of bytes after it: the two 16-bit fields e and count plus
        // the field data.
        out.u16(data.size() + 4);
        out.u16(e);
        out.u16(rows.size());
        out.bytes(data.toByteArray());
        return out.toByteArray();
    }

    /**
     * anim, then lines "layer IMAGEID: x y w h, ...", "animation W H" and
     * "frame [W H DX DY]: x y rect [m] [@layer], ..." (TileMap.build, shorts little-endian).
     */
    void buildAnimation(Entry e) {
        List<int[][]> layers = new ArrayList<>();
        List<int[]> layerSizes = new ArrayList<>();
        List<int[]> animations = new ArrayList<>();
        List<List<int[]>> frames = new ArrayList<>();
        List<List<List<int[]>>> cells = new ArrayList<>();
        for (String line : e.body) {
            int colon = line.indexOf(':');
            String head = colon < 0 ? line : line.substring(0, colon);
            String[] words = head.trim().split("\\s+");
            // Items after the colon are comma-separated; a line without a colon has none.
            String[] items = colon < 0 ? new String[0] : line.substring(colon + 1).split(",");
            if (words[0].equals("layer")) {
                // Each layer takes its rectangles from one image and is indexed by its order in
                // the entry.
                int[] size = imageSize(Integer.parseInt(words[1]));
                int[][] rects = new int[items.length][];
                for (int i = 0; i < items.length; i++) {
                    rects[i] = numbers(items[i]);
                    checkRect(size, rects[i][0], rects[i][1], rects[i][2], rects[i][3], "rectangle");
                }
                layers.add(rects);
                layerSizes.add(size);
            } else if (words[0].equals("animation")) {
                animations.add(new int[] {Integer.parseInt(words[1]), Integer.parseInt(words[2])});
                frames.add(new ArrayList<>());
                cells.add(new ArrayList<>());
            } else if (words[0].equals("frame")) {
                // An animation line must come first; a frame gives either nothing after the word
                // or exactly four numbers.
                if (animations.isEmpty() || (words.length != 1 && words.length != 5)) {
                    fail("a frame follows an animation and gives nothing or W H DX DY: " + line);
                }
                int[] anim = animations.get(animations.size() - 1);
                // substring(5) drops the word "frame"; without numbers the frame uses the
                // animation's W and H with zero offsets.
                int[] frame = words.length == 5 ? numbers(head.substring(5)) : new int[] {anim[0], anim[1], 0, 0};
                List<int[]> list = new ArrayList<>();
                for (String item : items) {
                    if (item.isBlank()) {
                        continue;
                    }
                    int[] cell = {0, 0, 0, 0, 0};
                    String[] parts = item.trim().split("\\s+");
                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i].equals("m")) {
                            cell[3] = 1;
                        } else if (parts[i].startsWith("@")) {
                            cell[4] = Integer.parseInt(parts[i].substring(1));
                        } else {
                            // Numbers fill slots by position, so x, y and the rectangle index must
                            // come first; "7 3 2 m @1" draws rectangle 2 of layer 1 at 7,3 with
                            // cell[3] set.
                            cell[i] = Integer.parseInt(parts[i]);
                        }
                    }
                    // The layer is checked against layers declared so far, so a layer must come
                    // before any frame that uses it.
                    if (cell[4] >= layers.size() || cell[2] >= layers.get(cell[4]).length) {
                        fail("no rectangle " + cell[2] + " in layer " + cell[4]);
                    }
                    list.add(cell);
                }
                frames.get(frames.size() - 1).add(frame);
                cells.get(cells.size() - 1).add(list);
            } else {
                fail("unknown line " + line);
            }
        }
        Bytes out = new Bytes();
        out.u8(layers.size());
        for (int[][] rects : layers) {
            // The block length counts 8 bytes per rectangle, one 16-bit value for each of x, y, w
            // and h.
            out.le16(rects.length * 8);
            for (int[] rect : rects) {
                for (int v : rect) {
                    out.le16(v);
                }
            }
        }
        out.le16(animations.size());
        for (int a = 0; a < animations.size(); a++) {
            // Every animation needs at least one frame line.
            if (frames.get(a).isEmpty()) {
                fail("animation " + a + " has no frames");
            }
            out.le16(frames.get(a).size());
            out.le16(animations.get(a)[0]);
            out.le16(animations.get(a)[1]);
            for (int f = 0; f < frames.get(a).size(); f++) {
                List<int[]> list = cells.get(a).get(f);
                out.le16(list.size());
                for (int v : frames.get(a).get(f)) {
                    out.le16(v);
                }
                for (int[] cell : list) {
                    out.le16(cell[0]);
                    out.le16(cell[1]);
                    out.le16(cell[2]);
                    // The flag and layer index are single bytes, unlike the other cell values.
                    out.u8(cell[3]);
                    out.u8(cell[4]);
                }
            }
        }
        put(e.id, out.toByteArray());
    }

    /** strings FILE: lines "INDEX text"; indented lines go on with a space; "..." keeps spaces. */
    void buildStrings(Entry e) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        int last = -1;
        for (String raw : Files.readAllLines(dir.resolve(e.words[2]), StandardCharsets.UTF_8)) {
            if (raw.isBlank() || raw.startsWith("#")) {
                continue;
            }
            if (Character.isWhitespace(raw.charAt(0))) {
                // A continuation line is appended to the last index with a single space.
                texts.put(last, texts.get(last) + " " + raw.trim());
                continue;
            }
            String[] parts = raw.split("\\s+", 2);
            last = Integer.parseInt(parts[0]);
            String text = parts.length > 1 ? parts[1].strip() : "";
            if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            if (texts.put(last, text) != null) {
                fail("string " + last + " given twice");
            }
        }
        int count = Integer.parseInt(e.words[3]);
        // Indices must lie below the declared count; the table always holds exactly count strings.
        if (texts.lastKey() >= count) {
            fail("string " + texts.lastKey() + " is past the count " + count);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            // Indices without a line are written as empty strings.
            String text = texts.getOrDefault(i, "");
            for (char c : text.toCharArray()) {
                usedChars.add(c);
            }
            // writeUTF writes a 2-byte length and modified UTF-8, the form DataInputStream.readUTF
            // reads.
            out.writeUTF(text);
        }
        put(e.id, bytes.toByteArray());
    }

    /**
     * quiz FILE: 20 lines "question | option 1 | option 2 | option 3 | option 4 | right | type"
     * (MapLoader: ints little-endian; one chunk a cell).
     */
    void buildQuiz(Entry e) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String raw : Files.readAllLines(dir.resolve(e.words[2]), StandardCharsets.UTF_8)) {
            // Only a leading '#' marks a comment, so a '#' inside a question survives.
            if (raw.isBlank() || raw.startsWith("#")) {
                continue;
            }
            String[] cells = raw.split("\\|");
            for (int i = 0; i < cells.length; i++) {
                cells[i] = cells[i].trim();
            }
            rows.add(cells);
        }
        checkDeck(e.words[2], rows);
        Bytes out = new Bytes();
        // The header gives the row count and a fixed column count of 7.
        out.le32(rows.size());
        out.le32(7);
        for (String[] row : rows) {
            for (String cell : row) {
                byte[] text = cell.getBytes(StandardCharsets.US_ASCII);
                // Each cell is written as a chunk: the value 1, the byte length, then the ASCII
                // bytes.
                out.le32(1);
                out.le32(text.length);
                out.bytes(text);
                for (char c : cell.toCharArray()) {
                    usedChars.add(c);
                }
            }
        }
        put(e.id, out.toByteArray());
    }

    /** The rules QuizScreen relies on. */
    static void checkDeck(String name, List<String[]> rows) {
        if (rows.size() != 20) {
            fail(name + ": a deck has 20 rows");
        }
        int pairs = 0;
        for (int r = 0; r < rows.size(); r++) {
            String[] row = rows.get(r);
            String where = name + " row " + (r + 1) + ": ";
            if (row.length != 7) {
                fail(where + "7 columns");
            }
            for (String cell : row) {
                // Every cell must be non-empty and pure ASCII, which the US_ASCII encoding below
                // requires.
                if (cell.isEmpty() || !StandardCharsets.US_ASCII.newEncoder().canEncode(cell)) {
                    fail(where + "cells are non-empty ASCII");
                }
            }
            Set<String> options = new HashSet<>();
            for (int i = 1; i <= 4; i++) {
                // Options are compared ignoring case, so "Rome" and "rome" count as equal.
                if (!options.add(row[i].toLowerCase())) {
                    fail(where + "the four options must differ");
                }
            }
            int right = Integer.parseInt(row[5]);
            if (right < 1 || right > 4) {
                fail(where + "the right option is 1 to 4");
            }
            String type = row[6];
            if (!List.of(QUIZ_TYPES).contains(type)) {
                fail(where + "unknown type " + type);
            }
            if (type.equals("IMG") && !row[0].matches("\\d+")) {
                fail(where + "an IMG question is a picture number");
            }
            if (type.equals("Q")) {
                // the right option gets " <question number>" appended
                for (int i = 1; i <= 4; i++) {
                    for (int n = 1; n <= 20; n++) {
                        // With right option "Paris", a wrong option "paris 3" fails, since it
                        // would read like the numbered right answer.
                        if (i != right && row[i].equalsIgnoreCase(row[right] + " " + n)) {
                            fail(where + "a wrong option reads like the numbered right one");
                        }
                    }
                }
            }
            // A row typed IR1 or IRS1 opens a pair: the next row must carry the matching 2 type
            // and the same right option number.
            if (type.endsWith("1")) {
                String[] next = r + 1 < rows.size() ? rows.get(r + 1) : null;
                String second = type.replace('1', '2');
                if (next == null || next.length != 7 || !next[6].equals(second) || !next[5].equals(row[5])) {
                    fail(where + type + " is followed by a " + second + " row with the same right option");
                }
                if (type.equals("IRS1")) {
                    for (int i = 1; i <= 4; i++) {
                        if (!next[i].equals(row[i])) {
                            fail(where + "IRS2 repeats the options of IRS1");
                        }
                    }
                }
                pairs++;
            }
            // The reverse check: a row typed IR2 or IRS2 must follow its opening row, so it can
            // never be first.
            if (type.endsWith("2") && (r == 0 || !rows.get(r - 1)[6].equals(type.replace('2', '1')))) {
                fail(where + type + " follows its first row");
            }
        }
        if (pairs > 1) {
            // QuizScreen may then draw only follow-up rows for the last slots and never stop.
            fail(name + ": at most one linked pair a deck");
        }
    }

    /** midi BPM PROGRAM, then notes "C5:2" (pitch, length in eighths; "r" rests). */
    void buildMidi(Entry e) throws Exception {
        int bpm = Integer.parseInt(e.words[2]);
        int program = Integer.parseInt(e.words[3]);
        // Two ticks per quarter note make one tick an eighth, the unit note lengths are given in.
        Sequence sequence = new Sequence(Sequence.PPQ, 2);
        Track track = sequence.createTrack();
        // Microseconds per quarter note for the set-tempo meta event (type 0x51); 120 BPM gives
        // 500000, written as three big-endian bytes.
        int tempo = 60000000 / bpm;
        track.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo}, 3), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        long tick = 0;
        for (String line : e.body) {
            for (String token : line.split("\\s+")) {
                String[] parts = token.split(":");
                // A token without a length lasts one eighth; "C5:2" lasts a quarter.
                int length = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                if (!parts[0].equals("r")) {
                    int key = noteNumber(parts[0]);
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 96), tick));
                    // Each note is switched off when its length runs out; velocity 96 on channel
                    // 0, with the program set once at tick 0.
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + length));
                }
                // Rests only advance the clock, so notes never overlap.
                tick += length;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written as a type 0 MIDI file holding the single track.
        MidiSystem.write(sequence, 0, out);
        put(e.id, out.toByteArray());
    }

    static int noteNumber(String name) {
        // The index of the letter in this string is its semitone above C: C 0, D 2, E 4, F 5, G 7,
        // A 9, B 11.
        int semitone = "C D EF G A B".indexOf(name.charAt(0));
        if (semitone < 0) {
            fail("bad note " + name);
        }
        int i = 1;
        // A sharp raises and a flat lowers the note by one semitone after the letter.
        if (name.charAt(i) == '#') {
            semitone++;
            i++;
        } else if (name.charAt(i) == 'b') {
            semitone--;
            i++;
        }
        // Octave n starts at 12*(n+1), so C4 is 60, C5 72, and Bb3 is 48+10 = 58.
        return 12 * (Integer.parseInt(name.substring(i)) + 1) + semitone;
    }

    static int[] numbers(String text) {
        String[] words = text.trim().split("\\s+");
        int[] values = new int[words.length];
        for (int i = 0; i < words.length; i++) {
            values[i] = Integer.parseInt(words[i]);
        }
        return values;
    }

    // ---------------------------------------------------------------- writing

    /**
     * ResourcePack's format: byte flags (bit 0: 4-byte sizes), u16 count, the sizes big-endian,
     * a flag byte a segment (0: a sound is MIDI), int blob length, the segments.
     */
    void write(Path out) throws IOException {
        Files.createDirectories(out);
        TreeMap<Integer, List<byte[]>> packs = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> segment : segments.entrySet()) {
            // The high bits of the id pick the pack, the low 10 bits the segment index.
            int pack = segment.getKey() >> 10;
            List<byte[]> list = packs.computeIfAbsent(pack, k -> new ArrayList<>());
            // Ids arrive in ascending order, so any gap shows here: pack 2 having id 2053 requires
            // 2048 to 2052 to exist.
            if ((segment.getKey() & 1023) != list.size()) {
                fail("pack " + pack + " has no segment " + list.size());
            }
            list.add(segment.getValue());
        }
        for (Map.Entry<Integer, List<byte[]>> pack : packs.entrySet()) {
            List<byte[]> list = pack.getValue();
            boolean wide = widePacks.contains(pack.getKey());
            int total = 0;
            for (byte[] data : list) {
                // A pack also becomes wide when any segment exceeds 65535 bytes, the most a 2-byte
                // size holds.
                wide |= data.length > 0xFFFF;
                total += data.length;
            }
            Bytes file = new Bytes();
            file.u8(wide ? 1 : 0);
            file.u16(list.size());
            for (byte[] data : list) {
                if (wide) {
                    // A wide size is written as high then low 16 bits, giving four big-endian
                    // bytes.
                    file.u16(data.length >>> 16);
                }
                file.u16(data.length);
            }
            for (int i = 0; i < list.size(); i++) {
                // One zero flag byte per segment.
                file.u8(0);
            }
            // The combined length of all segments as a 4-byte big-endian value.
            file.u16(total >>> 16);
            file.u16(total);
            for (byte[] data : list) {
                file.bytes(data);
            }
            Files.write(out.resolve("RP" + pack.getKey() + ".rp"), file.toByteArray());
            System.out.println("RP" + pack.getKey() + ".rp: " + list.size() + " segments, " + file.size() + " bytes");
        }
    }

    /** A growing byte array with big- and little-endian writers. */
    static class Bytes extends ByteArrayOutputStream {
        void u8(int v) {
            write(v);
        }

        void u16(int v) {
            // Writes the low 16 bits big-endian with no range check; higher bits are dropped.
            write(v >> 8);
            write(v);
        }

        void le16(int v) {
            // Accepts both signed and unsigned 16-bit values, -32768 to 65535; anything else stops
            // the build.
            if (v < Short.MIN_VALUE || v > 0xFFFF) {
                fail("value " + v + " does not fit in 16 bits");
            }
            write(v);
            write(v >> 8);
        }

        void le32(int v) {
            // Low half first for little-endian; masking and the unsigned shift keep both halves
            // inside le16's range.
            le16(v & 0xFFFF);
            le16(v >>> 16);
        }

        void bytes(byte[] data) {
            write(data, 0, data.length);
        }
    }
}
