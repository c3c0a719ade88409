package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's own full-screen canvas: runs the frame loop in its own thread, queues commands,
 * takes a snapshot of the keys each frame, draws text with the current bitmap font and holds
 * the byte cursors and the saved-progress record.
 */
public abstract class Engine extends Canvas implements Runnable {
    private static final String RECORD_STORE = "ThreeIdiots";
    // A frame a little longer than the screens' 50 ms interval, so each frame updates the screen once
    private static final int FRAME_MILLIS = 55;

    public static byte[] readBuffer;
    public static int readPos;
    public static byte[] writeBuffer;
    public static int writePos;

    /** Sound switches SoundPlayer reads: the primary one is not used on this host. */
    public boolean primaryReady;
    public boolean primaryOn;
    public boolean secondaryOn;
    public SoundPlayer soundPlayer;

    private final MIDlet midlet;
    private final TextFont font = new TextFont();
    private final int[] commands = new int[16];
    private int commandCount;
    private volatile boolean running = true;
    private boolean loaded;
    private boolean shown;

    // Keys pressed and released since the last snapshot, and the snapshot itself
    private int pressedKeys;
    private int releasedKeys;
    private int framePressed;
    private int frameReleased;

    public Engine(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public abstract void paintScreen(Graphics g);

    public abstract void checkScreenSize();

    public abstract void onExit();

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            int command;
            while ((command = nextCommand()) != 0) {
                handleCommand(command);
            }
            if (!running) {
                break;
            }
            checkScreenSize();
            repaint();
            serviceRepaints();
            if (soundPlayer != null) {
                soundPlayer.run();
            }
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        paintScreen(g);
    }

    public final synchronized void sendCommand(int command) {
        if (commandCount < commands.length) {
            commands[commandCount++] = command;
        }
    }

    private synchronized int nextCommand() {
        if (commandCount == 0) {
            return 0;
        }
        int command = commands[0];
        System.arraycopy(commands, 1, commands, 0, --commandCount);
        return command;
    }

    /**
     * 1 hidden, 2 shown again, 3 exit, 5 visible and running.
     */
    public void handleCommand(int command) {
        if (command == 1) {
            shown = false;
        } else if (command == 2) {
            shown = true;
            if (loaded) {
                sendCommand(5);
            }
        } else if (command == 3) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    /** Called once the game's data is loaded: from now on being shown starts the screen. */
    public final void finishLoading() {
        loaded = true;
        if (shown) {
            sendCommand(5);
        }
    }

    public void showNotify() {
        sendCommand(2);
    }

    public void hideNotify() {
        sendCommand(1);
    }

    public final void refreshAudio() {
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    // Keys

    protected final void keyPressed(int keyCode) {
        int code = toCode(keyCode);
        synchronized (this) {
            pressedKeys |= 1 << code;
        }
    }

    protected final void keyReleased(int keyCode) {
        int code = toCode(keyCode);
        synchronized (this) {
            releasedKeys |= 1 << code;
        }
    }

    /** 16..25 the digits 0..9, 27/29 the soft keys, 3 clear, else the game action of the d-pad. */
    private int toCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        if (keyCode == -8) {
            return 3;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public final synchronized void updateKeys() {
        framePressed = pressedKeys & ~1;
        frameReleased = releasedKeys & ~1;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public final boolean isKeyPressed(byte code) {
        return (framePressed & 1 << code) != 0;
    }

    public final boolean isKeyReleased(byte code) {
        return (frameReleased & 1 << code) != 0;
    }

    // Text

    public final void setFont(Sprite[] glyphs) {
        font.setGlyphs(glyphs);
    }

    public final TextFont getFont() {
        return font;
    }

    public final int getFontHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String text) {
        TextFont.copyToCharBuffer(text, 0, text.length());
        return font.getTextWidth(TextFont.charBuffer, 0, text.length());
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        TextFont.copyToCharBuffer(text, 0, text.length());
        font.drawText(g, TextFont.charBuffer, 0, text.length(), x, y, anchor);
    }

    // Drawing

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** Fills a rectangle in the current colour at the given alpha, clipped to the clip area. */
    public static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int alpha) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int[] row = new int[right - left];
        int color = alpha << 24 | g.getColor() & 0xFFFFFF;
        for (int i = 0; i < row.length; i++) {
            row[i] = color;
        }
        for (int line = top; line < bottom; line++) {
            g.drawRGB(row, 0, row.length, left, line, row.length, 1, true);
        }
    }

    public static void copyPixels(Image image, int[] pixels, int scan, int x, int y, int width, int height) {
        image.getRGB(pixels, 0, scan, x, y, width, height);
    }

    public static void drawPixels(Graphics g, int[] pixels, int offset, int scan, int x, int y, int width, int height) {
        g.drawRGB(pixels, offset, scan, x, y, width, height, true);
    }

    /** The palette to swap into a PNG before it is decoded: the game changes no colours. */
    public static void prepare(byte[] palette) {
    }

    // Bytes

    public static byte readByte() {
        return readBuffer[readPos++];
    }

    public static boolean readBoolean() {
        return readByte() != 0;
    }

    public static int readInt() {
        return (readByte() & 255) << 24 | (readByte() & 255) << 16 | (readByte() & 255) << 8 | readByte() & 255;
    }

    public static void writeInt(int value) {
        writeBuffer[writePos++] = (byte) (value >> 24);
        writeBuffer[writePos++] = (byte) (value >> 16);
        writeBuffer[writePos++] = (byte) (value >> 8);
        writeBuffer[writePos++] = (byte) value;
    }

    /** The saved-progress record, or null when there is none yet. */
    public static byte[] loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Numbers

    /** A JAD property as a number: absent or not a number is 0. */
    public static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseIndex(String value) {
        return Integer.parseInt(value.trim());
    }
}
