/*
 * Opens the resource packs on the classpath and checks them through ResourceLoader and the game's
 * sprite, table, font, map and deck loaders. A MicroEmulator device is installed once before the
 * tests so images decode without a running MIDlet. The tests compare bytes read straight from a
 * pack with what the loaders return: segment counts and sizes, PNG and MIDI headers, sprite field
 * widths, modified-UTF-8 strings, glyph widths, animation frame sizes and the quiz decks' row
 * rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/** Reads the shipped packs through the game's own loaders. */
public class ResourcePacksTest {

    /** Images need a MicroEmulator device; one without a MIDlet will do. */
    @BeforeClass
    public static void device() {
        // Keeps a device already set, so a second call changes nothing.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        J2SEDevice device = new J2SEDevice();
        // The context supplies the J2SE display, input and fonts, and takes resources from the
        // classpath.
        device.init(new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return new NoUiDisplayComponent(); }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
    }

    @Test
    public void segmentSizesOfTwoAndFourBytes() throws Exception {
        // pack, header bit 0 (4-byte sizes), segments
        int[][] packs = {{3, 0, 3}, {15, 0, 10}, {6, 1, 25}, {11, 1, 7}};
        for (int[] pack : packs) {
            DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/RP" + pack[0] + ".rp"));
            assertEquals(pack[1], file.read() & 1);
            assertEquals(pack[2], file.readChar());
            // A pack's ids are its number shifted left by 10 plus the segment index: pack 3 with 3
            // segments gives 3072 to 3074.
            for (int id = pack[0] << 10; id < (pack[0] << 10) + pack[2]; id++) {
                byte[] data = ResourceLoader.loadRaw(id);
                // getLength must agree with the bytes loadRaw returns.
                assertEquals(data.length, ResourceLoader.getLength(id));
                assertEquals(0, ResourceLoader.getByte(id));
                if (pack[0] == 11) {
                    assertEquals("MThd", new String(data, 0, 4, "US-ASCII"));
                } else if (id != 6144) { // 6144 is the crash animation
                    // a whole PNG: its signature first, its IEND chunk's CRC last
                    assertEquals(0x89504E47, readInt(data, 0));
                    assertEquals(0xAE426082, readInt(data, data.length - 4));
                    SpriteImage image = new SpriteImage();
                    assertTrue(image.load(id));
                    // The PNG width is the big-endian int at offset 16, after the 8-byte signature
                    // and the IHDR chunk's length and type.
                    assertEquals(readInt(data, 16), image.width);
                }
            }
        }
    }

    @Test
    public void spriteFieldsOfEightAndSixteenBits() {
        // the scroll arrows: every field 16-bit
        Sprite[] arrows = ResourceLoader.loadSprites(2049);
        assertEquals(2, arrows.length);
        assertEquals(14, arrows[1].srcX);
        assertEquals(8, arrows[1].height);
        // a font: srcX 16-bit, the rest 8-bit (offsets and anchors signed, alpha not)
        Sprite[] glyphs = ResourceLoader.loadSprites(1024);
        assertEquals(98, glyphs.length);
        assertEquals(255, glyphs[3].alpha);
        assertEquals(8226 - 169, (glyphs[96].offsetX << 8) + glyphs[96].offsetY);
        assertEquals((byte) (8377 - 8226), glyphs[97].offsetY);
        assertTrue(glyphs[97].srcX > 255);
        for (int i = 0; i < glyphs.length; i++) {
            // Each glyph's source rectangle lies inside its image.
            assertTrue(glyphs[i].srcX + glyphs[i].width <= glyphs[i].image.getWidth());
            assertTrue(glyphs[i].height <= glyphs[i].image.getHeight());
            assertTrue(Math.abs(glyphs[i].anchorX) < 20 && Math.abs(glyphs[i].anchorY) < 20);
        }
    }

    @Test
    public void stringsInModifiedUtf8() throws Exception {
        StringTable table = ResourceLoader.loadTable();
        // The raw table is a 16-bit count followed by that many readUTF strings, compared one by
        // one with the loaded table.
        DataInputStream raw = ResourceLoader.openInput(ResourceLoader.loadRaw(1030), 0, ResourceLoader.getLength(1030));
        assertEquals(135, raw.readChar());
        for (int i = 0; i < 135; i++) {
            assertEquals(raw.readUTF(), table.getString(i));
        }
        assertEquals("", table.getString(18));
        assertTrue(table.getString(3).endsWith("on "));
        assertTrue(table.getString(81).indexOf('\u00a9') >= 0 && table.getString(81).indexOf('\u20b9') >= 0);
    }

    @Test
    public void glyphLookup() {
        StringTable table = ResourceLoader.loadTable();
        // Fonts 1024 to 1026 must each cover every character of all 135 strings.
        for (int id = 1024; id <= 1026; id++) {
            Sprite[] glyphs = ResourceLoader.loadSprites(id);
            TextFont font = new TextFont();
            font.setGlyphs(glyphs);
            assertEquals(glyphs[0].alpha, font.getHeight());
            for (int i = 0; i < 135; i++) {
                char[] text = table.getString(i).toCharArray();
                for (int k = 0; k < text.length; k++) {
                    Sprite glyph = null;
                    for (int g = 0; g < glyphs.length; g++) {
                        // A glyph is matched by anchorX holding the character code; the last match
                        // wins.
                        glyph = glyphs[g].anchorX == text[k] ? glyphs[g] : glyph;
                    }
                    assertNotNull("font " + id + " lacks " + text[k], glyph);
                    // One character's width is the matched glyph's rotation field.
                    assertEquals(glyph.rotation, font.getTextWidth(text, k, k + 1));
                }
            }
            assertEquals(glyphs[2].alpha, font.getTextWidth(new char[] {'\u00e9'}, 0, 1));
        }
    }

    @Test
    public void tileAnimations() {
        // animation, its layers' images; then its animation count, width and height
        int[][] animations = {{2048, 2052}, {4096, 4098}, {4097, 4098, 4099}, {6144, 6145}, {10240, 10241}};
        int[][] shapes = {{1, 128, 72}, {1, 240, 320}, {2, 240, 320}, {3, 23, 40}, {4, 64, 96}};
        for (int a = 0; a < animations.length; a++) {
            // The ids after the first are the animation's layer images.
            int[] layers = new int[animations[a].length - 1];
            System.arraycopy(animations[a], 1, layers, 0, layers.length);
            TileMap map = new TileMap();
            map.build(animations[a][0], layers);
            World world = map.state.animation;
            assertEquals(layers.length, world.kind);
            assertEquals(shapes[a][0], world.count);
            for (int e = 0; e < world.count; e++) {
                assertTrue(world.entries[e].frameCount > 1);
                for (int f = 0; f < world.entries[e].frameCount; f++) {
                    assertEquals(shapes[a][1], world.entries[e].frames[f].frameWidth);
                    assertEquals(shapes[a][2], world.entries[e].frames[f].frameHeight);
                    Cell[] cells = world.entries[e].frames[f].frames;
                    for (int c = 0; c < cells.length; c++) {
                        // cellType picks the layer image and frame picks its tile rectangle, whose
                        // right and bottom are added to left and top as sizes.
                        SpriteImage image = world.layers[cells[c].cellType];
                        ShortRect rect = world.tileGrid[cells[c].cellType][cells[c].frame];
                        assertTrue(rect.left + rect.right <= image.width && rect.top + rect.bottom <= image.height);
                    }
                }
            }
        }
    }

    @Test
    public void quizDecks() {
        // Five decks, 0x4000 to 0x5000 in steps of 0x400.
        for (int id = 0x4000; id <= 0x5000; id += 0x400) {
            MapLoader deck = new MapLoader();
            assertTrue(deck.load(id));
            assertEquals(20, deck.grid.length);
            for (int r = 0; r < 20; r++) {
                assertEquals(7, deck.grid[r].length);
                Set<String> options = new HashSet<String>();
                // The four options must differ even ignoring case.
                for (int c = 1; c <= 4; c++) {
                    assertTrue(options.add(cell(deck, r, c).toLowerCase()));
                }
                int right = Engine.parseIndex(cell(deck, r, 5));
                assertTrue(right >= 1 && right <= 4);
                String type = cell(deck, r, 6);
                if (type.endsWith("1")) { // IR1/IRS1: the next row follows with the same right option
                    assertEquals(type.replace('1', '2'), cell(deck, r + 1, 6));
                    assertEquals(cell(deck, r, 5), cell(deck, r + 1, 5));
                }
            }
        }
    }

    private static String cell(MapLoader deck, int row, int column) {
        DataChunk chunk = deck.grid[row][column].entries[0];
        // The chunk's offset is the text length, from index 0.
        return new String(chunk.data, 0, chunk.offset);
    }

    private static int readInt(byte[] data, int at) {
        // Big-endian: at bytes 0x89 0x50 0x4E 0x47 this gives 0x89504E47.
        return (data[at] & 255) << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | (data[at + 3] & 255);
    }
}
