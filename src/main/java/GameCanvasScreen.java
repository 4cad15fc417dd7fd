/*
 * Acts as the one full-screen canvas of the MIDlet host and as the engine that drives its screen
 * graph. Platform key callbacks are queued into small arrays and replayed to the host in
 * flushInputQueue, while paint draws the host frame and then the soft-key labels. Packed
 * resources, strings, images, music players and single-record save stores are all reached through
 * static helpers that share one cached resource file and one music player. A second layer keeps a
 * screen graph in Object[] slot arrays: enterState builds the shared context, loadGraph parses the
 * graph, updateGame, beginTransition and runStateMachine switch screens with time-sliced loading,
 * and handleEvent, renderGame and handleKey dispatch by screen id. init must run before anything
 * that touches instance, and initialize must run before putSoftKey or setSoftKey, because it
 * creates softKeyTable.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * GameCanvas is built with key-event suppression off, so keyPressed, keyReleased and keyRepeated
 * are delivered and queued here. The PlayerListener side exists only so createPlayer can register
 * this instance; playerUpdate ignores every event.
 */
public final class GameCanvasScreen extends GameCanvas implements PlayerListener {
    /**
     * Receiver of replayed key events, paint requests and the start/pause lifecycle calls;
     * replaced on every init call.
     */
    private static MidletHost midlet;
    /**
     * Set by showScreen so that the showNotify caused by its own setCurrent call does not restart
     * the app through startApp.
     */
    private static boolean skipNextShow;
    /**
     * Id of the soft key shown on the left, or -1 when that side is empty; paint and
     * flushInputQueue both test for -1.
     */
    private static int leftKeyId;
    private static String leftLabel;
    private static Image leftImage;
    /**
     * Priority copied from softKeyTable when the key was placed; setSoftKey compares it to decide
     * which key moves to the other side.
     */
    private static int leftPriority;
    private static int rightKeyId;
    private static String rightLabel;
    private static Image rightImage;
    private static int rightPriority;
    /**
     * Holds four entries per soft-key id, told apart by the top byte of the Integer key: id itself
     * maps to the text id, 0x1000000|id to the label, 0x2000000|id to the image and 0x3000000|id
     * to the priority.
     */
    private static Hashtable softKeyTable;
    private static Font labelFont;
    /**
     * True only while repaintNow is inside serviceRepaints, so repaints started by the platform
     * itself draw nothing.
     */
    private static boolean painting;
    private static GameCanvasScreen instance;
    /**
     * Keys currently held down; heldKeyCount is the index of the last entry, -1 when none. The
     * array grows by one slot whenever a press would overflow it.
     */
    private static int[] heldKeys;
    private static int heldKeyCount;
    /**
     * Presses queued since the last flushInputQueue; pressedCount is the last used index, so at
     * most five are kept and further presses in the same frame are dropped from this queue.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    private static int[] releasedKeys;
    private static int releasedCount;
    private static int[] repeatedKeys;
    private static int repeatedCount;
    /**
     * Tell flushInputQueue which of the three queues has anything to deliver; each is cleared
     * together with its count.
     */
    private static boolean keyPressPending;
    private static boolean keyReleasePending;
    private static boolean keyRepeatPending;
    /**
     * Height reserved at the bottom for soft-key labels, computed in initialize; layoutDialog and
     * the cheat popup subtract it from the screen height.
     */
    private static int barHeight;
    /**
     * Only the first entry is passed to Manager.createPlayer, so every track is opened as that
     * type.
     */
    private static final String[] MIME_TYPES;
    /**
     * The single music player; musicTrack, musicLoops and musicVolume let setVolume rebuild it
     * with the same track and loop count.
     */
    private static Player musicPlayer;
    private static int musicTrack;
    private static int musicVolume;
    private static int musicLoops;
    /**
     * Only one packed resource file is held in memory at a time; resourceName is its name and
     * resourceData its full contents, so alternating between two files reloads each time.
     */
    private static String resourceName;
    private static byte[] resourceData;
    /**
     * Twenty-five text slots filled by initialize; getString addresses them from 1, so slot k
     * lives at index k-1.
     */
    private static String[] strings;
    private static String resourcePrefix;
    /**
     * Once set by disableSaves, writeRecord refuses every write that is not made with flags 1.
     */
    private static boolean savesDisabled;
    private static ScreenState soundManager;
    private static PaintContext painter;
    /**
     * Persisted choices flag; written right after the Choices block in the data record and read
     * back in enterState.
     */
    private static boolean choicesFlag;
    /**
     * True while the game runs in the mode handled by Progress, false for the mode handled by
     * Settings; actions 2, 3 and 24 switch it.
     */
    private static boolean progressMode;
    /**
     * progressFlag and settingsFlag are stored at the end of the data record; resetSaveData sets
     * them when the matching part is reset, and they add fifteen dialog-manager load steps in
     * group 5.
     */
    private static boolean progressFlag;
    private static boolean settingsFlag;
    /**
     * Cleared when the Progress or Settings screen reports its resume result, or by action 43;
     * while set, group 2 loading skips the menu screen work.
     */
    private static boolean inputLocked;
    /**
     * Sequence compared in handleKey against the last keys pressed on screen 0, after they pass
     * through mapGameAction.
     */
    private static int[] cheatCode;
    /**
     * While true, each load of group 0 adds eleven DialogManager.setResources steps;
     * finishDialogLoading clears it.
     */
    private static boolean dialogLoadPending;
    private static int stepBase;
    /**
     * Four decimal digits filled by setDigits and read one by one through getDigitSlot.
     */
    private static int[] digitBuf;
    private static int[] digitBuf6;
    private static Random random;
    /**
     * Images and sprite frames keyed by resource id, shared by the dialogs built during one
     * transition; phase 4 of runStateMachine drops it, so nothing is reused across screen changes.
     */
    private static Hashtable imageCache;
    /**
     * Shared zero-length list given to graph list nodes that have no entries, so such nodes never
     * hold null.
     */
    private static int[] emptyInts = new int[0];

    static {
        cheatCode = new int[]{52, 55, 50, 54, 51, 54, 50, 55, 56, 51, 55};
        // Stays true until finishDialogLoading; beginTransition and updateGame both read it when
        // group 0 is loaded.
        dialogLoadPending = true;
        digitBuf = new int[4];
        digitBuf6 = new int[6];
        random = new Random();
        keyPressPending = false;
        keyReleasePending = false;
        keyRepeatPending = false;
        MIME_TYPES = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
        String[] extensions = new String[]{".mid", ".wav", ".amr", ".mp3"};
        char[] signs = new char[]{'#', '\u2212', '-'};
        resourcePrefix = "";
        int[] trackIds = new int[]{65536, 65537, 65538};
    }

    /**
     * Count fields start at -1 because each count holds the index of the last filled slot, not the
     * number of entries.
     */
    public GameCanvasScreen() {
        super(false);
        // Full-screen mode removes the platform's own command bar, which is why this class draws
        // the soft-key labels itself.
        setFullScreenMode(true);
        heldKeys = new int[5];
        pressedKeys = new int[5];
        releasedKeys = new int[5];
        repeatedKeys = new int[5];
        heldKeyCount = -1;
        pressedCount = -1;
        releasedCount = -1;
        repeatedCount = -1;
    }

    /**
     * Every press lands in the held list, which grows without limit, but only the first five
     * presses between two flushes are queued for delivery. For example, six quick presses before a
     * flush leave six held keys and five queued presses.
     */
    protected final void keyPressed(int keyCode) {
        // When the incremented index reaches the array length, the array is replaced by one that
        // is a single slot longer and the old contents are copied across.
        if (++heldKeyCount >= heldKeys.length) {
            int[] heldKeys;
            GameCanvasScreen.heldKeys = new int[(heldKeys = GameCanvasScreen.heldKeys).length + 1];
            System.arraycopy(heldKeys, 0, GameCanvasScreen.heldKeys, 0, heldKeys.length);
        }

        heldKeys[heldKeyCount] = keyCode;
        if (pressedCount < 4) {
            pressedKeys[++pressedCount] = keyCode;
        }

        keyPressPending = true;
    }

    /**
     * Needs init to have run; instance is null before that.
     */
    public static int getScreenHeight() {
        return instance.getHeight();
    }

    private static void onVolumeZero(int volume) {
        if (volume == 0) {
            closePlayer(null);
        }

    }

    /**
     * Returns the started player, or null when it cannot be created. A player that is not yet
     * PREFETCHED is prefetched first. Volume maps to level volume * 20, e.g. 3 gives 60. An
     * exception after creation returns the player as far as it got, possibly not started.
     */
    private static Player startPlayer(int trackId, int loops, int volume) {
        Player player = null;

        try {
            if ((player = createPlayer(trackId)).getState() != Player.PREFETCHED) {
                player.prefetch();
            }

            player.setLoopCount(loops);
            VolumeControl control;
            if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
                control.setLevel(volume * 20);
            }

            player.start();
        } catch (Exception e) {
        }

        return player;
    }

    public static String getAppProperty(String name) {
        return MidletHost.current.getAppProperty(name);
    }

    /**
     * A null buffer passes null on to writeRecord, which then deletes the store without writing. A
     * wrapped buffer that covers its whole backing array is passed as is; a partial window is
     * copied out first, so a buffer with offset 4 and length 10 becomes a new ten-byte array. A
     * buffer in write mode is turned into bytes from its byte stream.
     */
    private static void saveData(String name, DataBuffer buf, int flags) {
        byte[] data = null;
        if (buf != null) {
            byte[] bytes;
            if (buf.wrapped) {
                if (buf.offset == 0 && buf.length == buf.bytes.length) {
                    bytes = buf.bytes;
                } else {
                    byte[] copy = new byte[buf.length];
                    System.arraycopy(buf.bytes, buf.offset, copy, 0, buf.length);
                    bytes = copy;
                }
            } else {
                bytes = buf.byteStream.toByteArray();
            }

            data = bytes;
        }

        writeRecord(name, data, flags);
    }

    /**
     * Runs once per frame on the host's thread and delivers queued input in a fixed order: all
     * presses, then all releases, then all repeats. Within each queue keys arrive in the order the
     * platform reported them.
     */
    public static void flushInputQueue() {
        int i;
        int key;
        // Codes -6 and -7 are the left and right soft keys; they are turned into the id of
        // whichever key is shown on that side and sent with type 3. A soft key on an empty side is
        // dropped, and every other key is sent with type 0.
        if (keyPressPending) {
            for(i = 0; i <= pressedCount; ++i) {
                sendHeldKeys(3);
                if ((key = pressedKeys[i]) != -6 && key != -6) {
                    if (key != -7 && key != -7) {
                        midlet.onKey(key, 0);
                    } else if (rightKeyId != -1) {
                        midlet.onKey(rightKeyId, 3);
                    }
                } else if (leftKeyId != -1) {
                    midlet.onKey(leftKeyId, 3);
                }
            }

            keyPressPending = false;
            pressedCount = -1;
        }

        // Each release removes matching entries from the held list again by shifting later entries
        // down, then reports the key with type 1. Soft-key releases update the held list but are
        // never reported.
        if (keyReleasePending) {
            for(i = 0; i <= releasedCount; ++i) {
                int shift = 0;
                key = releasedKeys[i];

                for(int j = 0; j <= heldKeyCount; ++j) {
                    if (heldKeys[j] == key) {
                        ++shift;
                    }

                    if (j + shift <= heldKeyCount) {
                        heldKeys[j] = heldKeys[j + shift];
                    }
                }

                heldKeyCount -= shift;
                if (key != -6 && key != -6 && key != -7 && key != -7) {
                    midlet.onKey(key, 1);
                }
            }

            keyReleasePending = false;
            releasedCount = -1;
        }

        // Repeats go straight through with type 2; keyRepeated already filtered out the soft keys.
        if (keyRepeatPending) {
            for(i = 0; i <= repeatedCount; ++i) {
                key = repeatedKeys[i];
                midlet.onKey(key, 2);
            }

            keyRepeatPending = false;
            repeatedCount = -1;
        }

    }

    /**
     * A single value fills the token %U; with two or more values, value i fills %iU. Each token is
     * replaced once only, at its first occurrence, so "Score %0U of %1U" with values 3 and 5 gives
     * "Score 3 of 5". A null values array throws, the exception is swallowed, and the text comes
     * back unchanged.
     */
    public static String formatTemplate(String text, String[] values) {
        try {
            if (values.length == 1) {
                text = replaceToken(text, "%U", values[0]);
            } else {
                for(int i = 0; i < values.length; ++i) {
                    text = replaceToken(text, "%" + i + "U", values[i]);
                }
            }
        } catch (Exception e) {
        }

        return text;
    }

    /**
     * Affects every later writeRecord call except those made with flags 1, which saveSettings
     * uses.
     */
    public static void disableSaves() {
        savesDisabled = true;
    }

    /**
     * An id of -1 means no image and yields null; any other id is read as a whole entry of a
     * packed resource and decoded through Image.createImage.
     */
    public static Image loadImage(int id) {
        Image image = null;
        if (id != -1) {
            byte[] bytes;
            image = Image.createImage(bytes = loadResourceBytes(id), 0, bytes.length);
        }

        return image;
    }

    /**
     * Only the visible assignment is cleared; entries in softKeyTable stay registered, so
     * setSoftKey can put the same ids back later.
     */
    public static void resetSoftKeys() {
        leftKeyId = -1;
        leftImage = null;
        leftLabel = null;
        rightKeyId = -1;
        rightImage = null;
        rightLabel = null;
    }

    /**
     * Digits and the two keypad symbols are returned unchanged. Other codes are turned into a game
     * action and then into the keypad digit's character code, so pressing a joystick up gives 50,
     * the code of '2', and handleKey only compares against these digit codes. The code -11111 and
     * any code the platform rejects both give 0.
     */
    public static int mapGameAction(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return keyCode;
        } else {
            int action = 0;

            try {
                if (keyCode != -11111) {
                    action = instance.getGameAction(keyCode);
                }
            } catch (Exception e) {
            }

            if (action != 0) {
                int key;
                if (action == FIRE) {
                    key = '5';
                } else if (action == UP) {
                    key = '2';
                } else if (action == DOWN) {
                    key = '8';
                } else if (action == LEFT) {
                    key = '4';
                } else if (action == RIGHT) {
                    key = '6';
                } else {
                    key = 0;
                }

                return key;
            } else {
                return 0;
            }
        }
    }

    public static int getBarHeight() {
        return barHeight;
    }

    /**
     * Unboxing assumes the id was registered through putSoftKey.
     */
    private static int getSoftKeyPriority(int id) {
        return (Integer)softKeyTable.get(new Integer(0x3000000 | id));
    }

    /**
     * The reference -1 gives null and -2 gives the empty string. Any other reference is split so
     * that the top 16 bits pick the text file and the low 16 bits pick the entry: for example
     * 0x30002 reads entry 2 of file l0_3. Each entry is one string in DataInputStream UTF form,
     * and any failure along the way returns null.
     */
    public static String readString(int ref) {
        String result = null;
        if (ref == -1) {
            return null;
        } else if (ref == -2) {
            return "";
        } else {
            try {
                int group = ref >>> 16;
                int index = ref & '\uffff';
                loadResource("l" + 0 + "_" + group);
                byte[] buf = readResourceEntry(index);

                DataInputStream stream;
                result = (stream = new DataInputStream(new ByteArrayInputStream(buf))).readUTF();
                stream.close();
            } catch (Exception e) {
            }

            return result;
        }
    }

    /**
     * Forces the next loadResource call to read from the jar even if the same name is asked for.
     */
    public static void clearCache() {
        resourceName = null;
        resourceData = null;
    }

    /**
     * A request for the cached name returns true without touching the stream. Otherwise the cache
     * is dropped first, so if loading fails resourceName stays null and the next call tries again.
     * A missing resource returns false and leaves a four-byte array in resourceData.
     */
    private static boolean loadResource(String name) {
        boolean loaded = false;
        if (name.equals(resourceName)) {
            loaded = true;
        } else {
            MidletHost.activity = true;
            resourceName = null;
            resourceData = null;

            try {
                resourceData = new byte[4];
                InputStream resourceAsStream;
                if ((resourceAsStream = instance.getClass().getResourceAsStream(resourcePrefix + name)) != null) {
                    // the first four bytes hold the total size of the resource
                    resourceAsStream.read(resourceData, 0, 4);
                    // Reading resumes at offset 4 into the new array, so its first four bytes stay
                    // zero. The table of contents that readResourceEntry expects begins at offset
                    // 4.
                    int size = readInt(0), read = 4;
                    resourceData = new byte[size];
                    // InputStream.read may return fewer bytes than asked for, so the loop keeps
                    // reading until the declared size is filled.
                    for (; read < size; read += resourceAsStream.read(resourceData, read, size - read));
                    resourceAsStream.close();
                    resourceName = name;
                    loaded = true;
                }
            } catch (Exception e) {
            }
        }

        return loaded;
    }

    /**
     * Side 1 forces the left side and any side other than 0 or 1 forces the right. Side 0 places
     * the key by priority: 0 or 1 prefers the left and any other value prefers the right. For
     * example, with a priority-1 key on the left, a new priority-0 key takes the left and the old
     * key is moved right, while the key that was on the right is dropped, because resetSoftKeys
     * clears both sides first.
     */
    public static void setSoftKey(int id, int side) {
        String label = (String)softKeyTable.get(new Integer(16777216 | id));
        Image image = (Image)softKeyTable.get(new Integer(33554432 | id));
        int priority = (Integer)softKeyTable.get(new Integer(0x3000000 | id));
        int replace = 1;
        int target = -1;
        // In the left-preferring branch, a lower number wins the left side. In the
        // right-preferring branch, a higher number than the current right key's takes the right
        // and pushes that key to the left.
        if (side == 0) {
            if (priority != 0 && priority != 1) {
                if (rightKeyId == -1) {
                    replace = 0;
                } else if (priority > rightPriority) {
                    target = rightKeyId;
                    replace = 0;
                }
            } else if (leftKeyId != -1) {
                if (priority < leftPriority) {
                    target = leftKeyId;
                } else {
                    replace = 0;
                }
            } else if (rightKeyId != -1) {
            }

            // The displaced key is placed again by a recursive call with an explicit side (3 means
            // right, 1 means left), so the recursion stops after one level.
            if (target != -1) {
                resetSoftKeys();
                if (replace != 0) {
                    setSoftKey(target, 3);
                } else {
                    setSoftKey(target, 1);
                }
            }
        } else if (side != 1) {
            replace = 0;
        }

        if (replace != 0) {
            leftKeyId = id;
            leftImage = image;
            leftLabel = label;
            leftPriority = priority;
        } else {
            rightKeyId = id;
            rightImage = image;
            rightLabel = label;
            rightPriority = priority;
        }

    }

    /**
     * Closes the player but keeps the musicPlayer and musicTrack fields, unlike clearMusic, which
     * also forgets them.
     */
    public static void stopMusic() {
        if (musicPlayer != null) {
            closePlayer(musicPlayer);
        }

    }

    /**
     * Setting skipNextShow before setCurrent matters, because setCurrent can trigger showNotify.
     */
    public static void showScreen(boolean reshow) {
        skipNextShow = true;
        Display.getDisplay(MidletHost.current).setCurrent(instance);
    }

    /**
     * Soft key labels get a one-pixel black outline from four offset copies, with the white text
     * on top, 2 pixels in from the sides and above the bottom.
     */
    public final void paint(Graphics g) {
        // The host's frame is drawn first, then the clip is reset to the whole screen so that soft
        // keys show even if paintFrame left a smaller clip. Labels sit with their bottom edge 3
        // pixels above the screen bottom, and images with their bottom edge 2 pixels above it.
        if (painting) {
            midlet.paintFrame(g);
            g.setClip(0, 0, instance.getWidth(), instance.getHeight());
            int width = instance.getWidth();
            int y = instance.getHeight() - 2;
            g.setFont(labelFont);
            int x;
            int textY;
            if (leftKeyId != -1) {
                if (leftImage != null) {
                    g.drawImage(leftImage, 2, y - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    x = 0;
                    textY = y - 1;
                    g.setColor(0);
                    g.drawString(leftLabel, 2, textY, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftLabel, 3, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftLabel, 4, textY, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftLabel, 3, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString(leftLabel, 3, textY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            if (rightKeyId != -1) {
                if (rightImage != null) {
                    // A right-side image is placed from its width, so its right edge lands 2
                    // pixels in from the screen edge.
                    g.drawImage(rightImage, width - 2 - rightImage.getWidth(), y - rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    x = width - 2;
                    textY = y - 1;
                    g.setColor(0);
                    g.drawString(rightLabel, x - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, x, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, x + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, x, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setColor(16777215);
                    g.drawString(rightLabel, x, textY, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }

    }

    /**
     * Soft-key repeats are ignored entirely; other repeats share the same five-slot limit as
     * presses.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -6 && keyCode != -7 && keyCode != -7) {
            if (repeatedCount < 4) {
                repeatedKeys[++repeatedCount] = keyCode;
            }

            keyRepeatPending = true;
        }

    }

    /**
     * The listener is attached in createPlayer; end-of-media and other events are not acted on, so
     * looping depends only on setLoopCount.
     */
    public final void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * The held list is updated right away, so a key pressed and released in the same frame is
     * already gone when flushInputQueue runs; only the release queue is capped at five entries.
     */
    protected final void keyReleased(int keyCode) {
        int shift = 0;

        for(int i = 0; i <= heldKeyCount; ++i) {
            if (heldKeys[i] == keyCode) {
                ++shift;
            }

            if (i + shift <= heldKeyCount) {
                heldKeys[i] = heldKeys[i + shift];
            }
        }

        heldKeyCount -= shift;
        if (releasedCount < 4) {
            releasedKeys[++releasedCount] = keyCode;
        }

        keyReleasePending = true;
    }

    /**
     * The record store is always deleted first, so every store holds at most one record, and
     * loadRecordBytes can read it as record 1. Null data therefore just erases the save. Write
     * failures are ignored, and the old data is already gone by then.
     */
    public static void writeRecord(String name, byte[] data, int flags) {
        MidletHost.activity = true;
        if (!savesDisabled || flags == 1) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }

            if (data != null) {
                try {
                    RecordStore store = RecordStore.openRecordStore(name, true);
                    try {
                        store.addRecord(data, 0, data.length);
                    } finally {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Only the first occurrence of the token is replaced; if the token is missing, the text is
     * returned unchanged.
     */
    private static String replaceToken(String text, String token, String value) {
        int index;
        return (index = text.indexOf(token)) >= 0 ? text.substring(0, index) + value + text.substring(index + token.length()) : text;
    }

    /**
     * Big-endian read from the cached resource: the bytes 00 00 01 02 give 258.
     */
    private static int readInt(int offset) {
        return (resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8 | resourceData[offset + 3] & 255;
    }

    /**
     * Creates the canvas only once, so a second call keeps the existing instance and its queues
     * but points events at the new host.
     */
    public static void init(MidletHost host) {
        if (instance == null) {
            instance = new GameCanvasScreen();
        }

        midlet = host;
    }

    /**
     * Resetting musicTrack to -1 makes the next setVolume or playTrack start from nothing.
     */
    public static void clearMusic() {
        closePlayer(musicPlayer);
        musicTrack = -1;
        musicPlayer = null;
    }

    /**
     * The string table is filled in two layers. First, the resource p supplies pairs of a one-byte
     * slot number and a UTF string until the stream ends; then application properties DCHOC-1 to
     * DCHOC-25 override any slot they define. Soft-key state and the label font are set up last,
     * so the bar height reflects the device font.
     */
    public static void initialize() {
        MidletHost.activity = true;
        strings = new String[25];
        if (!"null".equals("null")) {
            resourcePrefix = "null";
        }

        try {
            InputStream resourceAsStream;
            if ((resourceAsStream = instance.getClass().getResourceAsStream(resourcePrefix + "p")) != null) {
                DataInputStream stream = new DataInputStream(resourceAsStream);

                try {
                    while(true) {
                        // Slot numbers are 1-based; a number outside 1..25 throws inside the try,
                        // and the remaining entries of the resource are skipped.
                        byte readByte = stream.readByte();
                        strings[readByte - 1] = stream.readUTF();
                    }
                } catch (EOFException e) {
                    stream.close();
                }
            }
        } catch (Exception e) {
        }

        String str;
        for(int i = 1; i <= 25; ++i) {
            if ((str = MidletHost.current.getAppProperty("DCHOC-" + i)) != null) {
                strings[i - 1] = str;
            }
        }

        String[] args = new String[]{readString(1)};
        softKeyTable = new Hashtable();
        leftKeyId = -1;
        rightKeyId = -1;
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Two pixels three times: for a font 14 pixels high, the bar is 20 pixels.
        barHeight = labelFont.getHeight() + 2 + 2 + 2;
    }

    /**
     * Slot 5 is treated as a list whose entries are separated by !.!. Each entry i can be replaced
     * by a non-empty application property DCHOC-GMG-i, and a property equal to string slot 25
     * turns the entry into none. If every entry ends up none, or the raw text is empty, the result
     * is null. Otherwise the entries are joined again, so "a!.!b" without overrides comes back
     * unchanged.
     */
    public static String getString(int index) {
        String str = strings[index - 1];
        if (index == 5) {
            String raw = str;
            String joined = null;
            if (raw != null) {
                String marker = strings[24];
                boolean allSame = true;
                int count = 0;

                int pos;
                // The first pass only counts entries: each step finds the next separator and jumps
                // past it. An empty string therefore counts 0 entries, and "a!.!b" counts 2.
                for(pos = 0; pos < raw.length(); pos += "!.!".length()) {
                    ++count;
                    if ((pos = raw.indexOf("!.!", pos)) == -1) {
                        pos = raw.length();
                    }
                }

                String[] parts = new String[count];
                pos = 0;

                for(int i = 0; i < parts.length; ++i) {
                    int next;
                    if ((next = raw.indexOf("!.!", pos)) == -1) {
                        next = raw.length();
                    }

                    String part = raw.substring(pos, next);
                    String key = "DCHOC-GMG-" + i;
                    String value;
                    if ((value = MidletHost.current.getAppProperty(key)) != null && !value.equals("")) {
                        if (value.equals(marker)) {
                            value = "none";
                        }

                        part = value;
                    }

                    if (!part.equals("none") && allSame) {
                        allSame = false;
                    }

                    parts[i] = part;
                    pos = next + "!.!".length();
                }

                // allSame stays true only while every part equals none; enterState stores whether
                // the result is non-null in context flag 9.
                if (!allSame) {
                    joined = parts[0];

                    for(int i = 1; i < parts.length; ++i) {
                        joined = joined + "!.!" + parts[i];
                    }
                }
            }

            str = joined;
        }

        return str;
    }

    /**
     * Returns null when no save store exists under that name; otherwise wraps the whole record.
     */
    private static DataBuffer readDataBuffer(String name) {
        byte[] bytes;
        return (bytes = loadRecordBytes(name)) != null ? DataBuffer.wrap(bytes, 0, bytes.length) : null;
    }

    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * The store is opened without the create flag, so a missing save throws inside the try and
     * gives null instead of an empty store.
     */
    public static byte[] loadRecordBytes(String name) {
        MidletHost.activity = true;
        byte[] buf = null;

        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                buf = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return buf;
    }

    /**
     * Uses the same table of contents as readResourceEntry, but returns a window onto the cached
     * array instead of copying it. In a file with three entries, entry 1 runs from the offset
     * stored at byte 12 up to the offset stored at byte 16, and the last entry runs to the end of
     * the file.
     */
    public static DataBuffer readResourceBuffer(int id) {
        DataBuffer buffer = null;
        if (id != -1) {
            int group = id >>> 16;
            int index = id & '\uffff';
            String name = "r" + group;
            loadResource(name);
            int len = resourceData.length;
            int count = readInt(4);
            int start = readInt(8 + (index << 2));
            int size;
            if (index == count - 1) {
                size = len - start;
            } else {
                size = readInt(8 + (index << 2) + 4) - start;
            }

            buffer = DataBuffer.wrap(resourceData, start, size);
        }

        return buffer;
    }

    /**
     * The id is split like a string reference: the top 16 bits choose file r plus that number and
     * the low 16 bits choose the entry, which is copied into a new array.
     */
    public static byte[] loadResourceBytes(int id) {
        byte[] bytes = null;
        if (id != -1) {
            int group = id >>> 16;
            int index = id & '\uffff';
            String name = "r" + group;
            loadResource(name);
            bytes = readResourceEntry(index);
        }

        return bytes;
    }

    /**
     * Requires the wanted file to be loaded already. Offset 4 holds the entry count, and the start
     * offsets follow from offset 8, four bytes each.
     */
    private static byte[] readResourceEntry(int index) {
        int len = resourceData.length;
        int count = readInt(4);
        int start = readInt(8 + (index << 2));
        int size;
        if (index == count - 1) {
            size = len - start;
        } else {
            size = readInt(8 + (index << 2) + 4) - start;
        }

        byte[] result = new byte[size];
        System.arraycopy(resourceData, start, result, 0, size);
        return result;
    }

    /**
     * serviceRepaints blocks until paint has finished, so painting is true exactly while paint
     * runs for this request.
     */
    public static void repaintNow() {
        painting = true;
        instance.repaint();
        instance.serviceRepaints();
        painting = false;
    }

    /**
     * Every time the canvas becomes visible, except right after showScreen, the host's startApp is
     * called again; anything it throws is swallowed so the platform callback returns normally.
     */
    protected final void showNotify() {
        if (skipNextShow) {
            skipNextShow = false;
        } else {
            try {
                midlet.startApp();
            } catch (Throwable e) {
            }

        }
    }

    /**
     * The label is looked up through readString once, at registration time. A null image leaves
     * any image stored earlier for the same id in place, because nothing is removed.
     */
    public static void putSoftKey(int id, int textId, Image image, int priority) {
        softKeyTable.put(new Integer(0 | id), new Integer(textId));
        softKeyTable.put(new Integer(16777216 | id), readString(textId));
        if (image != null) {
            softKeyTable.put(new Integer(33554432 | id), image);
        }

        softKeyTable.put(new Integer(0x3000000 | id), new Integer(priority));
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    /**
     * Does nothing while muted or when there is no track. Otherwise the current player is
     * replaced, and the loop count is remembered so setVolume can rebuild the same playback.
     */
    private static void playTrack(int trackId, int loops) {
        if (musicVolume != 0 && trackId != -1) {
            closePlayer(null);
            clearMusic();
            musicLoops = loops;
            musicPlayer = startPlayer(trackId, loops, musicVolume);
            musicTrack = trackId;
        }

    }

    /**
     * String slot 22 must hold a number; it selects a column of the last table row, whose value is
     * a text reference. A one-character result is treated as no label, and every missing case
     * returns the empty string, so for example a value of 1 returns text 221 unless that text is
     * one character long.
     */
    public static String getStatusLabel(int index) {
        String str = null;
        int[][] table = new int[][]{{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 221, -2, 222, 223}};
        String value;
        if ((value = getString(22)) != null) {
            int code = Integer.parseInt(value);
            if ((str = readString(table[2][code])) != null && str.length() == 1) {
                str = null;
            }
        }

        return str != null ? str : "";
    }

    public static void stopPlayer() {
        closePlayer(null);
    }

    /**
     * Levels are multiplied by 20 in startPlayer, so 1 to 5 map to player levels 20 to 100. Level
     * 0 drops the music entirely; any other level closes the player and rebuilds it on the same
     * track, provided a player existed before.
     */
    private static void setVolume(int volume) {
        musicVolume = volume;
        if (volume == 0) {
            clearMusic();
        } else {
            closePlayer(musicPlayer);
            if (musicVolume != 0 && musicPlayer != null) {
                musicPlayer = startPlayer(musicTrack, musicLoops, musicVolume);
            }

        }
    }

    /**
     * Called when another displayable covers the canvas; errors from pauseApp are swallowed.
     */
    protected final void hideNotify() {
        try {
            midlet.pauseApp();
        } catch (Throwable e) {
        }

    }

    /**
     * Always uses the first MIME type. Any failure, including a missing resource, returns null,
     * and startPlayer then returns null as well.
     */
    private static Player createPlayer(int id) {
        try {
            Player player;
            (player = Manager.createPlayer(new ByteArrayInputStream(loadResourceBytes(id)), MIME_TYPES[0])).addPlayerListener(instance);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Updates the stored label for soft key 13 and, if that key is currently shown on either side,
     * the text being drawn.
     */
    public static void setMenuKeyLabel(String label) {
        softKeyTable.put(new Integer(16777216 | 13), label);
        if (leftKeyId == 13) {
            leftLabel = label;
        }

        if (rightKeyId == 13) {
            rightLabel = label;
        }

    }

    public static int getLeftKeyId() {
        return leftKeyId;
    }

    /**
     * Mode 0 reports a release for every held key and empties the list, which ends any key held
     * across a screen change. Other modes leave the list alone.
     */
    public static void sendHeldKeys(int mode) {
        if (mode == 0) {
            for(int i = 0; i <= heldKeyCount; ++i) {
                midlet.onKey(heldKeys[i], 1);
            }

            heldKeyCount = -1;
        }

    }

    /**
     * Lazily created and then shared: enterState stores the same object in context slot 20.
     */
    public static ScreenState getSoundManager() {
        if (soundManager == null) {
            soundManager = new ScreenState();
        }

        return soundManager;
    }

    public static PaintContext getPainter() {
        if (painter == null) {
            painter = new PaintContext();
        }

        return painter;
    }

    public static final MenuScreen getMenu(Object[] obj) { return (MenuScreen) obj[13]; }
    public static final AnimatedSprite getBorderSprite(Object[] obj) { return (AnimatedSprite) obj[16]; }

    /**
     * Draws a border of one-pixel steps with the sprite in context slot 16: frame 1 along the top
     * row, 5 along the bottom, 7 down the left and 3 down the right. The four corner frames 0, 2,
     * 6 and 4 are drawn last, on top of the edge ends.
     */
    public static final void drawFrame(Object[] obj, Graphics g, int x, int y, int w, int h) {
        ((AnimatedSprite)obj[16]).setFrame(1);

        for(int i = 0; i < w; ++i) {
            ((AnimatedSprite)obj[16]).draw(g, x + i, y);
        }

        ((AnimatedSprite)obj[16]).setFrame(5);

        for(int i = 0; i < w; ++i) {
            ((AnimatedSprite)obj[16]).draw(g, x + i, y + h);
        }

        ((AnimatedSprite)obj[16]).setFrame(7);

        for(int i = 0; i < h; ++i) {
            ((AnimatedSprite)obj[16]).draw(g, x, y + i);
        }

        ((AnimatedSprite)obj[16]).setFrame(3);

        for(int i = 0; i < h; ++i) {
            ((AnimatedSprite)obj[16]).draw(g, x + w, y + i);
        }

        ((AnimatedSprite)obj[16]).setFrame(0);
        ((AnimatedSprite)obj[16]).draw(g, x, y);
        ((AnimatedSprite)obj[16]).setFrame(2);
        ((AnimatedSprite)obj[16]).draw(g, x + w, y);
        ((AnimatedSprite)obj[16]).setFrame(6);
        ((AnimatedSprite)obj[16]).draw(g, x, y + h);
        ((AnimatedSprite)obj[16]).setFrame(4);
        ((AnimatedSprite)obj[16]).draw(g, x + w, y + h);
    }

    public static void setChoicesFlag(boolean flag) {
        choicesFlag = flag;
    }

    /**
     * Context flag 1 is the paused flag; handleEvent sets it when resuming into an unfinished
     * game, and the resume results of Progress and Settings clear it.
     */
    public static final void markPaused(Object[] obj) { ((boolean[])obj[2])[1] = true; }
    public static boolean isProgressMode() { return progressMode; }
    public static boolean isSettingsFlag() { return settingsFlag; }

    /**
     * Context flag 6 is the completion flag; it is stored in the data record right after the
     * Progress block.
     */
    private static void setCompletedFlag(Object[] obj, boolean completed, boolean save) {
        ((boolean[])obj[2])[6] = completed;
        if (save) {
            saveProgress(obj);
        }

    }

    public static void setInputLocked(boolean flag) {
        inputLocked = flag;
    }

    public static final Object[] getHighlightFont(Object[] obj) { return (Object[])obj[12]; }

    /**
     * Builds the shared context array that every screen handler receives. Slots 2 and 3 hold
     * boolean and int flag arrays, 8 to 10 and 12 hold fonts, 13 the menu screen, 20 the screen
     * state, 15 the loading sprite and 16 the border sprite. The saved game and settings are then
     * read back into the static fields and flags.
     */
    public static void enterState(Object[] obj, MidletHost host, Object[] titleFont, Object[] bodyFont, Object[] menuFont, Object[] highlightFont) {
        // Int slot 0 tracks the current music track (-1 means none), slot 4 a pending selection
        // for screen 0, and slot 5 the loading animation frame.
        obj[2] = new boolean[20];
        obj[3] = new int[7];
        ((int[])obj[3])[0] = -1;
        ((boolean[])obj[2])[10] = false;
        ((int[])obj[3])[4] = -1;
        ((int[])obj[3])[5] = 0;
        obj[6] = new String[10];
        obj[1] = new int[10];
        ((int[])obj[3])[6] = instance.getWidth() << 12;
        instance.getHeight();
        obj[13] = new MenuScreen();
        MenuScreen.setScreenSize(instance.getWidth(), instance.getHeight());
        obj[12] = highlightFont;
        obj[8] = titleFont;
        obj[9] = bodyFont;
        obj[10] = menuFont;
        ((MenuScreen)obj[13]).setFonts((Object[])obj[8], (Object[])obj[9], (Object[])obj[10]);
        Catalog.getInstance().getSprite(327795);
        // Flag 9 records whether string slot 5 survived the filtering in getString; isVisible uses
        // it to show items 1 or 6 of dialog 0.
        boolean flag = getString(5) != null;
        ((boolean[])obj[2])[9] = flag;
        obj[20] = getSoundManager();
        flag = ((ScreenState)obj[20]).getMode() == 4;
        ((boolean[])obj[2])[10] = flag;
        // Flag 12 holds the result of select(2); load group 3 starts the screen state only when it
        // is set, and branch node 48 follows it.
        flag = ((ScreenState)obj[20]).select(2);
        ((boolean[])obj[2])[12] = flag;

        try {
            Object[] font = new Object[3];
            Dialog.createFont(font, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            obj[7] = font;
        } catch (IOException e) {
        }

        obj[18] = new AnimatedSprite[2];
        obj[19] = new AnimatedSprite[2];
        ((AnimatedSprite[])obj[18])[0] = Catalog.getInstance().getSprite(327686);
        ((AnimatedSprite[])obj[18])[1] = Catalog.getInstance().getSprite(327688);
        ((AnimatedSprite[])obj[19])[0] = Catalog.getInstance().getSprite(327689);
        ((AnimatedSprite[])obj[19])[1] = Catalog.getInstance().getSprite(327691);
        clearText(obj);
        obj[16] = new AnimatedSprite(393294);
        ((AnimatedSprite)obj[16]).setTime(0);
        obj[15] = new AnimatedSprite(393292);
        ((AnimatedSprite)obj[15]).setTime(0);
        DataBuffer data;
        // The read order must match resetSaveData and saveProgress: Choices, the choices flag,
        // Profile, Settings, Progress, then the completion flag, progressFlag and settingsFlag. A
        // record cut short stops at the first missing field, and the fields after it keep their
        // defaults.
        if ((data = readDataBuffer("dcchallengedata")) != null) {
            try {
                // keeps the EOFException handler legal for the compiler
                if (false) {
                    throw (EOFException) null;
                }
                DataBuffer choices;
                choicesFlag = (choices = Choices.read(data)).readBoolean();
                DataBuffer progress;
                Progress.read(progress = Settings.loadState(Profile.read(choices)));
                flag = progress.readBoolean();
                ((boolean[])obj[2])[6] = flag;
                progressFlag = progress.readBoolean();
                settingsFlag = progress.readBoolean();
            } catch (EOFException e) {
            }
        } else {
            // With no save present, a full default record is written right away, so later loads
            // find one.
            resetSaveData(obj, true, true);
        }

        DataBuffer settings;
        // The settings record holds the music level as an unsigned byte, followed by context flag
        // 5; a missing record keeps the current level and flag.
        if ((settings = readDataBuffer("dcchallengesettings")) != null) {
            try {
                if (false) {
                    throw (EOFException) null;
                }
                int volume;
                setVolume(volume = settings.readUnsignedByte());
                onVolumeZero(volume);
                flag = settings.readBoolean();
                ((boolean[])obj[2])[5] = flag;
            } catch (EOFException e) {
            }
        }

        ((MenuScreen)obj[13]).setCompleted(((boolean[])obj[2])[6]);
        ((int[])obj[3])[0] = -1;
    }

    /**
     * Returns an action for applyAction: -1 does nothing, -2 follows the current node's first list
     * entry, -3 goes back, and values of 0 or more index the graph's action table. Each screen id
     * has its own per-frame update here, and delta is the elapsed time that is passed to sprites
     * and sub-screens.
     */
    private static int handleEvent(Object[] obj, int screen, int delta) {
        // While context flag 11 is set (the host-facing activity flag for screen 33), frames do
        // not raise MidletHost.activity on their own.
        if (!((boolean[])obj[2])[11]) {
            MidletHost.activity = true;
        }

        // ctx[2][13], set by skipNextFrame, swallows exactly one frame.
        if (((boolean[])obj[2])[13]) {
            ((boolean[])obj[2])[13] = false;
            return -1;
        }

        // Flag 3 is set by resetState when the game returns to view. On screen 33, an unfinished
        // game is paused and action 11 is returned; a finished one only resyncs its music. Any
        // other screen just asks for the music to be chosen again.
        if (((boolean[])obj[2])[3]) {
            ((boolean[])obj[2])[3] = false;
            if (screen == 33) {
                if (!((MenuScreen)obj[13]).isFinished()) {
                    ((boolean[])obj[2])[1] = true;
                    ((MenuScreen)obj[13]).pause();
                    ((MenuScreen)obj[13]).setPaused(true);
                    return 11;
                }
                syncProgress(obj);
            } else {
                ((boolean[])obj[2])[15] = true;
            }
        }

        if (((boolean[])obj[2])[15]) {
            syncMusic(obj, screen);
            ((boolean[])obj[2])[15] = false;
        }

        switch(screen) {
            // Splash screens end when a confirm key set flag 0 or when the sprite finishes; -2
            // then moves on to the node's first list entry.
            case 23:
                if (!((boolean[])obj[2])[0] && !((AnimatedSprite)obj[14]).isFinished()) {
                    ((AnimatedSprite)obj[14]).tick(delta);
                    break;
                }
                ((boolean[])obj[2])[0] = false;
                return -2;
            case 24:
                if (((boolean[])obj[2])[0]) {
                    return -2;
                }
                if (((AnimatedSprite)obj[17]).isFinished()) {
                    return -2;
                }
                ((AnimatedSprite)obj[17]).tick(delta);
                break;
            // These screens run the shared screen state. Any non-zero result ends them, and
            // context flag 10 records whether the result was 4; screen 39 goes back, while the
            // others move forward.
            case 25:
            case 27:
            case 28:
            case 34:
            case 36:
            case 39: {
                int mode;
                if ((mode = ((ScreenState)obj[20]).update(delta)) != 0) {
                    ((boolean[])obj[2])[10] = mode == 4;
                    if (screen == 39) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            // Page viewer that pages through LevelMap. A page index of -1 shows the error page and
            // -2 the no-link page. On the first frame after a page change the page is activated;
            // on later frames it is updated. result 1 means a link was opened and 2 means the
            // viewer was closed; either way the viewer state is released and the screen goes back.
            case 26:
            case 29:
            case 35: {
                MidletHost.activity = true;
                int result = 0;
                LevelMap.elapsed += delta;
                int outcome;
                // With no links at all, the viewer closes at once with outcome 2.
                if (LevelMap.links.length == 0) {
                    outcome = 2;
                } else {
                    Dialog page = null;
                    if (LevelMap.page >= 0) {
                        page = LevelMap.pages[LevelMap.page];
                    } else if (LevelMap.page == -1) {
                        page = LevelMap.errorPage;
                    } else if (LevelMap.page == -2) {
                        page = LevelMap.noLinkPage;
                    }
                    if (LevelMap.current != null && LevelMap.current == page) {
                        int[] action;
                        if ((action = LevelMap.current.update(delta)) != null) {
                            // On the error page any action closes the viewer, while on the no-link
                            // page it returns to the page that was showing before.
                            if (LevelMap.shownPage < 0) {
                                if (LevelMap.shownPage == -2) {
                                    LevelMap.page = LevelMap.lastPage;
                                } else {
                                    result = 2;
                                }
                            } else if (action[1] == LevelMap.linkAction) {
                                // A link of nolink shows the no-link page instead of calling
                                // openLink; a failed openLink shows the error page.
                                if ((LevelMap.link = LevelMap.links[LevelMap.shownPage]).equals("nolink")) {
                                    LevelMap.lastPage = LevelMap.shownPage;
                                    LevelMap.page = -2;
                                } else {
                                    boolean opened = MidletHost.openLink(LevelMap.link);
                                    if (opened) {
                                        result = 1;
                                    } else {
                                        LevelMap.page = -1;
                                    }
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        LevelMap.shownPage = LevelMap.page;
                        LevelMap.current = page;
                        page.activate();
                    }
                    if (result != 0) {
                        LevelMap.shownPage = 0;
                        LevelMap.page = 0;
                        resetSoftKeys();
                        LevelMap.current = null;
                        LevelMap.pages = null;
                        LevelMap.errorPage = null;
                        LevelMap.noLinkPage = null;
                        LevelMap.leftArrow = null;
                        LevelMap.rightArrow = null;
                    }
                    outcome = result;
                }
                // Context flag 4 remembers that a link was opened; syncMusic and runStateMachine
                // then keep the music quiet around screen 26.
                if (outcome != 0) {
                    ((boolean[])obj[2])[4] = outcome == 1;
                    return -3;
                }
                break;
            }
            // The bonus screen's return value is used directly as the action.
            case 32:
                return Bonus.update(delta);
            // Menu results 12, 13 and 14 mark the game completed the first time isWon holds and
            // the completion flag is still clear. That completion is saved at once.
            case 33: {
                int result;
                if (((result = ((MenuScreen)obj[13]).update(delta)) == 12 || result == 13 || result == 14) && !((boolean[])obj[2])[6] && ((MenuScreen)obj[13]).isWon()) {
                    setCompletedFlag(obj, true, true);
                }

                // Result 12 advances: in Progress mode either the run finishes, with its choice
                // data read back and saved (action 15), or the next round starts (action 13); in
                // Settings mode the last round saves and gives 15, and any other round gives 13.
                if (result == 12) {
                    int next = 13;
                    if (progressMode) {
                        if (Progress.isComplete()) {
                            Progress.finish();
                            if (Progress.hasChoices()) {
                                Choices.read(Progress.getChoiceData());
                            }

                            saveProgress(obj);
                            next = 15;
                        } else {
                            Progress.nextRound();
                        }
                    } else if (Settings.isLastRound()) {
                        saveProgress(obj);
                        next = 15;
                    } else {
                        Settings.nextRound();
                    }
                    return next;
                }
                // Result 13 restarts the current round in the active mode and continues with
                // action 14; result 14 maps to 16 and 21 to 11.
                if (result == 13) {
                    if (progressMode) {
                        Progress.restart();
                    } else {
                        Settings.startRound();
                    }
                    return 14;
                }
                if (result == 14) {
                    return 16;
                }
                if (result == 21) {
                    return 11;
                }
                return -1;
            }
            // Result 8 means the game resumes from pause, so the pause and input locks are lifted;
            // result 10 finishes the run and reads its choice data back, as in the menu's advance
            // path.
            case 37: {
                int result;
                if ((result = Progress.update(delta)) == 8) {
                    ((boolean[])obj[2])[1] = false;
                    inputLocked = false;
                    ((MenuScreen)obj[13]).setPaused(false);
                } else if (result == 10) {
                    Progress.finish();
                    if (Progress.hasChoices()) {
                        Choices.read(Progress.getChoiceData());
                    }
                }
                return result;
            }
            // Result 32 also resumes the game and sets flag 19, which makes item 4 of dialog 13
            // visible. Result 10 sets flag 7 so the next entry to screen 38 reloads its content.
            case 38: {
                int result;
                if ((result = Settings.update(delta)) == 32) {
                    ((boolean[])obj[2])[1] = false;
                    inputLocked = false;
                    ((MenuScreen)obj[13]).setPaused(false);
                    ((boolean[])obj[2])[19] = true;
                } else if (result == 10) {
                    ((boolean[])obj[2])[7] = true;
                }
                return result;
            }
            // All dialog-manager screens hand their frame to DialogManager and use its result as
            // the action.
            case 40:
                return DialogManager.pollEvent(delta);
            case 41:
            case 44:
            case 45:
            case 46:
                return DialogManager.pollEvent(delta);
            case 42:
            case 43:
                return DialogManager.pollEvent(delta);
            default:
                break;
        }

        // count down the time the popup dialog stays visible
        if (((int[])obj[3])[3] > 0) {
            // At 50 ms per frame, the 2000 ms that the cheat popup starts with last 40 frames
            // before the popup is disposed.
            int remaining = ((int[])obj[3])[3] - delta;
            ((int[])obj[3])[3] = remaining;
            if (((int[])obj[3])[3] <= 0) {
                if (obj[5] != null) {
                    ((Dialog)obj[5]).dispose();
                    obj[5] = null;
                }
            }
        }

        return -1;
    }

    /**
     * Fills the whole screen with colour 0x00FF00 through the shared PaintContext; most screens
     * paint this before their own content.
     */
    private static void paintBackdrop() {
        int width = instance.getWidth();
        int height = instance.getHeight();
        PaintContext paintContext;
        (paintContext = getPainter()).setColor(65280);
        paintContext.fillRect(0, 0, width, height);
    }

    /**
     * After this call, group 0 no longer plans the eleven setResources steps in beginTransition or
     * runs them in updateGame.
     */
    public static void finishDialogLoading() {
        dialogLoadPending = false;
    }

    /**
     * screen is the dialog id being built and slot the item index, with -1 for the title. Item 0
     * of dialog 2 switches to text 20 when context flag 10 is set, and item 0 of dialog 0 takes
     * the screen state's label directly. An empty string becomes null, so the item is shown
     * without text.
     */
    private static String textFor(Object[] obj, int screen, int textId, int slot) {
        if (screen == 2) {
            if (slot == 0 && ((boolean[])obj[2])[10]) {
                textId = 20;
            }
        } else if (screen == 0 && slot == 0) {
            return ((ScreenState)obj[20]).getLabel();
        }

        String text;
        if ((text = readString(textId)) != null && text.length() == 0) {
            text = null;
        }

        return text;
    }

    /**
     * Mode 1 runs after a dialog's items are built and gives dialogs 5 and 6 the small plain font
     * from context slot 7. Mode 2 runs before a dialog is activated and sets item 1 of dialogs 3
     * and 13 to 1 or 0 depending on whether music is on. Modes 0 and 3 change nothing.
     */
    private static void applyDialogMode(Object[] obj, int screen, Dialog dialog, int mode) {
        if (mode != 0) {
            if (mode == 1) {
                switch(screen) {
                    case 5:
                    case 6:
                        dialog.setStyle(null, (Object[])obj[7], (Object[])obj[7]);
                        break;
                    default:
                        break;
                }
                return;
            }

            if (mode == 2) {
                int musicOn = musicVolume == 0 ? 0 : 1;
                switch(screen) {
                    case 3:
                        dialog.values[1] = musicOn;
                        break;
                    case 13:
                        dialog.values[1] = musicOn;
                        return;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * true stops the music and forgets the current track, so the next syncMusic starts playback
     * again. false calls terminate on the host, and runStateMachine does this on every screen
     * switch.
     */
    private static void closeSession(Object[] obj, boolean flag) {
        if (flag) {
            clearMusic();
            closePlayer(null);
            ((int[])obj[3])[0] = -1;
        } else {
            MidletHost.current.terminate();
        }

    }

    /**
     * Turning music on keeps a non-zero level, and uses level 3 only when the music was muted;
     * turning it off sets level 0.
     */
    private static void setMusicEnabled(boolean flag) {
        int value = musicVolume;
        if (flag) {
            if (value == 0) {
                value = 3;
            }
        } else {
            value = 0;
        }

        onVolumeZero(value);
        setVolume(value);
    }

    /**
     * Chooses the menu music for menu-like screens and silence for all others, then starts
     * playback only when the choice differs from the track recorded in context int slot 0. Screen
     * 32 gets music only when it was entered from screen 0 with settingsFlag set, and screens 40,
     * 44, 45 and 46 get none.
     */
    private static void syncMusic(Object[] obj, int screen) {
        // After a link was opened from the viewer, both the viewer and the screen entered from it
        // are left silent.
        if (((boolean[])obj[2])[4] && (screen == 26 || ((int[])obj[3])[1] == 26)) {
            return;
        }

        int trackId = -1;
        switch(screen) {
            case 0:
            case 1:
            case 2:
            case 11:
            case 25:
            case 32:
            case 37:
            case 38:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                if (screen == 32 ? ((int[])obj[3])[1] != 0 || !settingsFlag
                        : screen != 25 && (screen == 44 || screen == 40 || screen == 46 || screen == 45)) {
                    break;
                }
                trackId = 65536;
                break;
            default:
                break;
        }

        if (trackId == -1) {
            clearMusic();
        } else if (trackId != ((int[])obj[3])[0]) {
            playTrack(trackId, -1);
        }

        ((int[])obj[3])[0] = trackId;
    }

    /**
     * The in-game menu screen chooses its own track; playback restarts only when that track
     * differs from the one recorded.
     */
    private static void syncProgress(Object[] obj) {
        int track;
        if ((track = MenuScreen.getMusicTrack()) != ((int[])obj[3])[0]) {
            playTrack(track, -1);
            ((int[])obj[3])[0] = track;
        }

    }

    /**
     * Record layout: one unsigned byte for the music level, then context flag 5. The buffer's raw
     * output is used only in write mode, and flags 1 lets the write through even when saves are
     * disabled.
     */
    private static void saveSettings(Object[] obj) {
        DataBuffer buf = DataBuffer.create();
        int volume = musicVolume;
        if (!buf.wrapped) {
            try {
                buf.out.writeByte(volume);
            } catch (IOException e) {
            }
        }

        buf.writeBoolean(((boolean[])obj[2])[5]);
        saveData("dcchallengesettings", buf, 1);
    }

    public static final void clearProgressResetFlag(Object[] obj) { ((boolean[])obj[2])[17] = false; }

    public static final void clearSettingsResetFlag(Object[] obj) { ((boolean[])obj[2])[18] = false; }

    /**
     * Rebuilds the data record with progress, settings or both put back to defaults, in the field
     * order enterState reads. Flags 17 and 18 mark which part was reset, and the completion flag
     * is cleared only once both have been reset. The record is written with flags 0, so
     * disableSaves blocks it.
     */
    private static void resetSaveData(Object[] obj, boolean resetProgress, boolean resetSettings) {
        DataBuffer buf = DataBuffer.create();

        try {
            if (false) {
                throw (EOFException) null;
            }

            if (resetProgress) {
                ((boolean[])obj[2])[17] = true;
            }

            if (resetSettings) {
                ((boolean[])obj[2])[18] = true;
            }

            if (((boolean[])obj[2])[17] && ((boolean[])obj[2])[18]) {
                setCompletedFlag(obj, false, false);
                ((MenuScreen)obj[13]).setCompleted(false);
            }

            DataBuffer choices;
            if (resetProgress && resetSettings) {
                choices = Choices.writeReset(buf, true, true);
            } else if (resetProgress) {
                choices = Choices.writeReset(buf, true, false);
            } else if (resetSettings) {
                choices = Choices.writeReset(buf, false, true);
            } else {
                choices = Choices.write(buf);
            }

            choices.writeBoolean(choicesFlag);
            DataBuffer profile;
            // Profile is reset if both parts are reset, or if one part is reset while the flag of
            // the other part is still set.
            if (resetProgress && settingsFlag || resetSettings && progressFlag || resetProgress && resetSettings) {
                profile = Profile.writeReset(choices);
            } else {
                profile = Profile.write(choices);
            }

            DataBuffer settings;
            if (resetSettings) {
                settings = Settings.initState(profile);
            } else {
                settings = Settings.saveState(profile);
            }

            DataBuffer progress;
            if (resetProgress) {
                progress = Progress.writeReset(settings);
            } else {
                progress = Progress.write(settings);
            }

            progress.writeBoolean(((boolean[])obj[2])[6]);
            // A reset part has its flag set again; clearProgressFlag and clearSettingsFlag are the
            // only ways to clear them.
            if (resetProgress) {
                progressFlag = true;
            }

            if (resetSettings) {
                settingsFlag = true;
            }

            progress.writeBoolean(progressFlag);
            progress.writeBoolean(settingsFlag);
            saveData("dcchallengedata", progress, 0);
        } catch (EOFException e) {
        }

    }

    /**
     * The flag is only cleared in memory; the call that follows writes the settings record, which
     * holds the music level and context flag 5 but not this flag.
     */
    public static final void clearProgressFlag(Object[] obj) {
        progressFlag = false;
        saveSettings(obj);
    }

    public static final void clearSettingsFlag(Object[] obj) {
        settingsFlag = false;
        saveSettings(obj);
    }

    /**
     * Nothing is saved while the screen state is in mode 4 or while cheats are on (context flag
     * 8), so progress made with cheats is never written to the save.
     */
    public static final void saveProgress(Object[] obj) {
        if (getSoundManager().getMode() == 4) {
            return;
        }

        if (((boolean[])obj[2])[8]) {
            return;
        }

        DataBuffer buf = DataBuffer.create();
        DataBuffer choices;
        (choices = Choices.write(buf)).writeBoolean(choicesFlag);
        DataBuffer progress;
        (progress = Progress.write(Settings.saveState(Profile.write(choices)))).writeBoolean(((boolean[])obj[2])[6]);
        progress.writeBoolean(progressFlag);
        progress.writeBoolean(settingsFlag);
        saveData("dcchallengedata", progress, 0);
    }

    /**
     * Decides which items of dialogs 0, 3 and 13 appear; every item of any other dialog is shown.
     * In dialog 0, context flag 5 picks exactly one of items 1 and 6 when flag 9 is set, and item
     * 0 needs a label from the screen state.
     */
    private static boolean isVisible(Object[] obj, int stateId, int slot) {
        switch(stateId) {
            case 0:
                if (slot == 1) {
                    return ((boolean[])obj[2])[9] && !((boolean[])obj[2])[5];
                } else if (slot == 6) {
                    return ((boolean[])obj[2])[9] && ((boolean[])obj[2])[5];
                } else if (slot == 0) {
                    return ((ScreenState)obj[20]).getLabel() != null;
                } else if (slot == 10) {
                    return false;
                } else if (slot == 7) {
                    return false;
                } else {
                    return slot != 4;
                }
            case 3:
                if (slot == 1) {
                    return true;
                } else if (slot == 2) {
                    return false;
                } else if (slot == 3) {
                    return false;
                } else {
                    return slot != 0;
                }
            case 13:
                if (slot == 1) {
                    return true;
                } else if (slot == 2) {
                    return false;
                } else if (slot == 4) {
                    return ((boolean[])obj[2])[19];
                } else {
                    return slot != 3;
                }
            default:
                return true;
        }
    }

    /**
     * Slot 0 holds the left soft-key action and slot 1 the right one, both read from the graph
     * data.
     */
    private static void setDialogSlot(Dialog dialog, int value, int slot) {
        dialog.actions[slot] = value;
    }

    /**
     * Hidden items are never added, so their slots stay empty in the dialog. A sprite takes
     * precedence over static frames. Item 1 of dialog 0 additionally gets per-frame timings and
     * the highlight font from context slot 11, which load group 0 builds.
     */
    private static void addDialogEntry(Object[] obj, int stateId, Dialog dialog, int slot, int id, String text, AnimatedSprite sprite, Image[] frames, int page) {
        if (isVisible(obj, stateId, slot)) {
            if (sprite != null) {
                dialog.addSpriteItem(slot, id, text, sprite, page);
            } else {
                dialog.addImageItem(slot, id, text, frames, page);
            }

            if (stateId == 0) {
                boolean animated = false;
                if (slot == 1) {
                    animated = true;
                }

                if (animated) {
                    int[] times = new int[]{300, 300, 300, 300, 1000, 300};
                    // Per-item timing and font arrays are allocated lazily, sized to the whole
                    // item count, and shared by all items of the dialog.
                    if (dialog.frameTimes == null) {
                        dialog.frameTimes = new int[dialog.itemCount][];
                    }

                    dialog.frameTimes[slot] = times;
                    Object[] font = (Object[])obj[11];
                    if (dialog.itemFonts == null) {
                        dialog.itemFonts = new Object[dialog.itemCount][];
                    }

                    dialog.itemFonts[slot] = font;
                }
            }

        }
    }

    /**
     * Layout modes 4 and 5 produce a popup sized to its content and centred above the soft-key
     * bar; every other mode fills the screen from 0,0.
     */
    private static void layoutDialog(Object[] obj, Dialog dialog) {
        int width = instance.getWidth();
        int height = instance.getHeight();
        int x = 0;
        int y = 0;
        if ((dialog.layoutMode != 4 && dialog.layoutMode != 5 ? 0 : 1) != 0) {
            int screenWidth = instance.getWidth();
            int availableHeight = instance.getHeight() - barHeight;
            dialog.measure(screenWidth, Integer.MAX_VALUE, true);
            int titleWidth = 0;
            if (!dialog.fixedWidth) {
                titleWidth = Math.max(0, dialog.marginLeft + dialog.marginRight);
            }

            int widest = 0;
            for(int i = 0; i < dialog.itemCount; ++i) {
                widest = Math.max(widest, dialog.itemBounds[(i << 2) + 2]);
            }

            // The content width minus the space the widest item leaves unused, but never less than
            // the margins. For example, a content width of 200 with an inner width of 180 and a
            // widest item of 150 gives 170, and a scrollbar adds 8, giving 178.
            width = Math.max(titleWidth, dialog.contentWidth - (dialog.innerWidth - widest));
            if (dialog.hasScrollbar) {
                width += 8;
            }

            height = dialog.layoutHeight(width, availableHeight);
            // On a 240-pixel-wide screen, a width of 178 gives x = 31 (the shift halves the free
            // 62 pixels).
            x = screenWidth - width >> 1;
            y = availableHeight - height >> 1;
        }

        dialog.setBounds(x, y, width, height);
    }

    /**
     * Screens 5, 6, 23 and 24 are never pushed onto the back stack, so going back from the screen
     * after them skips them.
     */
    private static boolean isKeptInHistory(int id) {
        switch(id) {
            case 5:
            case 6:
            case 23:
            case 24:
                return false;
            default:
                return true;
        }
    }

    public static int getDigitSlot(int index) { return digitBuf[index]; }

    public static void incrementFirstDigit() {
        ++digitBuf[0];
    }

    /**
     * Clears all four slots, then writes the decimal digits right-aligned so the last digit lands
     * at width-1. For example 42 with width 4 gives 0, 0, 4, 2. The value must fit in width digits
     * and width must not exceed 4; zero or a negative value leaves all zeros.
     */
    public static void setDigits(int value, int width) {
        int i;
        for(i = 0; i < digitBuf.length; ++i) {
            digitBuf[i] = 0;
        }

        for(int pos = 1; value > 0; ++pos) {
            int digit = value % 10;
            digitBuf[width - pos] = digit;
            value /= 10;
        }

    }

    public static int getDigitValue(int index) { return digitBuf6[index]; }

    /**
     * Works on the absolute value across six slots, so -1234 gives 0, 0, 1, 2, 3, 4; values with
     * more than six digits do not fit.
     */
    public static void setDigits6(int value) {
        int i;
        for(i = 0; i < 6; ++i) {
            digitBuf6[i] = 0;
        }

        int rest = Math.abs(value);

        for(int pos = 1; rest > 0; ++pos) {
            int digit = rest % 10;
            digitBuf6[6 - pos] = digit;
            rest /= 10;
        }

    }

    /**
     * Remainder of the absolute value of a random int; bound must be positive.
     */
    public static final int randomBelow(int bound) { return Math.abs(random.nextInt()) % bound; }
    public static final int measureText(String text, Object[] font) { int width = 0; for(int i = 0; i < text.length(); ++i) { width += Dialog.charWidth(font, text.charAt(i)); } return width; }

    /**
     * Returns a line of wrapped text, or null past the end or before layoutText has run.
     */
    public static final String getStringAt(Object[] obj, int index) {
        if (obj[6] != null && index < ((String[])obj[6]).length) {
            return ((String[])obj[6])[index];
        } else {
            return null;
        }
    }

    public static final void setStringAt(Object[] obj, String text) {
        if (obj[6] == null) {
            obj[6] = new String[10];
        }

        ((String[])obj[6])[0] = text;
    }

    /**
     * Drops both the text lines and their widths, so getStringAt returns null until setStringAt is
     * called again.
     */
    public static final void clearText(Object[] obj) {
        int i;
        for(i = 0; i < 10; ++i) {
            obj[6] = null;
        }

        for(i = 0; i < 10; ++i) {
            obj[1] = null;
        }

    }

    public static final void layoutText(Object[] obj, int index, Object[] font) {
        if (obj[6] != null && ((String[])obj[6])[0] != null) {
            obj[6] = Dialog.wrap(((String[])obj[6])[0], font, instance.getWidth() - (Dialog.padding(font) << 1));
            obj[1] = new int[((String[])obj[6]).length];

            for(int i = 0; i < ((String[])obj[6]).length; ++i) {
                ((int[])obj[1])[i] = Dialog.stringWidth(font, ((String[])obj[6])[i]) + Dialog.padding(font);
            }

        }
    }

    public static final int drawText(Object[] obj, Graphics g, int index, int x, int y, Object[] font) {
        int lineHeight = Dialog.lineHeight(font);

        for(int i = 0; i < 5; ++i) {
            if (getStringAt(obj, index) != null) {
                if (index > 0) {
                    y += lineHeight;
                }

                Dialog.drawString(font, g, getStringAt(obj, index), x, y, Graphics.TOP | Graphics.HCENTER);
            }

            ++index;
        }

        return y;
    }

    /**
     * Parses a screen graph from a packed resource into the graph array. Nodes are numbered with
     * dialogs first, then lists, then branches: with three dialogs, two lists and one branch,
     * nodes 3 and 4 are lists and node 5 is the branch. Int slot 1 gets the start node while slot
     * 0 stays -1, so the first updateGame call begins the transition into it.
     */
    public static void loadGraph(Object[] obj, int resourceId, Object[] ctx) {
        obj[0] = new boolean[4];
        obj[10] = new int[15];
        obj[12] = new long[1];
        ((int[])obj[10])[0] = -1;
        ((int[])obj[10])[1] = -1;

        try {
            if (false) {
                throw (EOFException) null;
            }

            obj[16] = ctx;
            obj[7] = loadResourceBytes(resourceId);
            DataBuffer in;
            // Header: the action count, one skipped byte, then one target node per action as a
            // short, with -1 meaning no navigation.
            int actionCount = (in = DataBuffer.wrap((byte[])obj[7], 0, ((byte[])obj[7]).length)).readUnsignedByte();
            in.readUnsignedByte();
            obj[3] = new short[actionCount];

            for(int i = 0; i < actionCount; ++i) {
                ((short[])obj[3])[i] = in.readShort();
            }

            // One loaded flag per resource group; runStateMachine sets and clears them as groups
            // are loaded and released.
            obj[15] = new boolean[in.readUnsignedByte()];
            int dialogCount = in.readUnsignedByte();
            ((int[])obj[10])[2] = dialogCount;
            ((int[])obj[10])[3] = ((int[])obj[10])[2];
            int listCount = in.readUnsignedByte();
            ((int[])obj[10])[4] = listCount;
            ((int[])obj[10])[5] = ((int[])obj[10])[3] + ((int[])obj[10])[4];
            int branchCount = in.readUnsignedByte();
            // Every node has a group byte (-1 for none) and a data offset.
            int total = ((int[])obj[10])[2] + ((int[])obj[10])[4] + branchCount;
            obj[8] = new byte[total];

            for(int i = 0; i < total; ++i) {
                ((byte[])obj[8])[i] = in.readByte();
            }

            obj[4] = new short[total];

            for(int i = 0; i < total; ++i) {
                ((short[])obj[4])[i] = in.readShort();
            }

            ((int[])obj[10])[1] = in.readUnsignedByte();
            obj[14] = new Dialog[((int[])obj[10])[2]];
            obj[13] = new short[((int[])obj[10])[2]][];
            obj[17] = new int[((int[])obj[10])[4]][];
            obj[18] = new int[branchCount][];
            obj[9] = new byte[((int[])obj[10])[2]];
            int index = ((int[])obj[10])[2];

            for(int i = 0; i < ((int[])obj[10])[4]; ++i) {
                int[] entries = emptyInts;
                // Because the first list node equals the dialog count, this index works out to the
                // list node's own data offset.
                short offset = ((short[])obj[4])[((int[])obj[10])[2] + (index - ((int[])obj[10])[3])];
                DataBuffer entry;
                int count;
                // A list entry is a count byte followed by that many action bytes, where 255
                // stands for -1.
                if ((count = (entry = DataBuffer.wrap((byte[])obj[7], offset, ((byte[])obj[7]).length - offset)).readUnsignedByte()) > 0) {
                    entries = new int[count];

                    for(int j = 0; j < count; ++j) {
                        entries[j] = readOptionalInt(entry);
                    }
                }

                ((int[][])obj[17])[index - ((int[])obj[10])[3]] = entries;
                ++index;
            }

            // A branch holds two actions, the first taken when the branch condition holds and the
            // second when it does not.
            for(int i = 0; i < branchCount; ++i) {
                short offset = ((short[])obj[4])[((int[])obj[10])[2] + ((int[])obj[10])[4] + (index - ((int[])obj[10])[5])];
                DataBuffer entry = DataBuffer.wrap((byte[])obj[7], offset, ((byte[])obj[7]).length - offset);
                int[] branch = new int[2];
                branch[0] = readOptionalInt(entry);
                branch[1] = readOptionalInt(entry);
                ((int[][])obj[18])[index - ((int[])obj[10])[5]] = branch;
                ++index;
            }

            ((int[])obj[10])[6] = branchCount;
            // The back stack has one slot per node and int slot 7 is its depth.
            obj[5] = new short[((int[])obj[10])[2] + branchCount + ((int[])obj[10])[4]];
            ((int[])obj[10])[7] = 0;
            ((boolean[])obj[0])[1] = false;
        } catch (EOFException e) {
        }

    }

    /**
     * Int slot 13 holds the transition phase: 0 means idle, and 3 means loading is spread over
     * frames. Step counter slot 9 runs up to total slot 8. The first slot-10 steps load the new
     * resource group, the next slot-11 steps run work for the target screen, and each remaining
     * step builds one pending dialog. With 12 group steps, 15 screen steps and 2 dialogs, the
     * total is 29; step 13 is screen step 1 and step 27 builds dialog 0.
     */
    public static final void updateGame(Object[] obj, int delta) {
        if (((int[])obj[10])[13] != 0) {
            MidletHost.activity = true;
            if (((int[])obj[10])[13] == 3) {
                if (((int[])obj[10])[9] < ((int[])obj[10])[8]) {
                    long start = System.currentTimeMillis();
                    int spent;
                    // load in small slices so one frame takes at most about 8 ms
                    do {
                        // During the second pass, which beginTransition does not plan, each step
                        // loads one pending sprite.
                        if (((boolean[])obj[0])[2]) {
                            AnimatedSprite.loadPending();
                        } else {
                            int step;
                            if ((step = ((int[])obj[10])[9]) < ((int[])obj[10])[10]) {
                                // The group byte is the one of the target node, since slot 1 still
                                // holds the screen being entered.
                                byte group = ((byte[])obj[8])[((int[])obj[10])[1]];
                                Object[] ctx = (Object[])obj[16];
                                switch(group) {
                                    case 0:
                                        // Group 0 builds the highlight font once per load, with
                                        // the plain highlight font as a fallback if createFont
                                        // fails; flag 14 records that it exists.
                                        if (step == 0 && !((boolean[])ctx[2])[14]) {
                                            ctx[11] = ctx[12];
                                            try {
                                                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                                Object[] highlight = new Object[3];
                                                Dialog.createFont(highlight, font, 16711680, 0);
                                                ctx[11] = highlight;
                                            } catch (IOException e) {
                                            }
                                            ((boolean[])ctx[2])[14] = true;
                                        }
                                        if (dialogLoadPending) {
                                            DialogManager.setResources(step, (Object[])ctx[8], (Object[])ctx[9], ctx);
                                        }
                                        break;
                                    // The menu screen is loaded only when it is neither paused,
                                    // locked nor already resident. Step 0 configures it for the
                                    // active mode before its own load steps run.
                                    case 2:
                                        if (!((boolean[])ctx[2])[1] && !inputLocked && !((MenuScreen)ctx[13]).isResident()) {
                                            if (step == 0) {
                                                if (progressMode) {
                                                    ((MenuScreen)ctx[13]).configure(Progress.getLevel(), false, Progress.getScore());
                                                } else {
                                                    ((MenuScreen)ctx[13]).configure(Settings.getRecord(), true, Settings.getBonusScore());
                                                }
                                                ((MenuScreen)ctx[13]).prepare();
                                            }
                                            ((MenuScreen)ctx[13]).loadStep(step, ctx);
                                        }
                                        break;
                                    case 3:
                                        if (step == 0 && ((boolean[])ctx[2])[12]) {
                                            ((ScreenState)ctx[20]).start();
                                        }
                                        break;
                                    case 4:
                                        if (step == 0) {
                                            ctx[14] = new AnimatedSprite(327682);
                                            break;
                                        }
                                        if (step == 1) {
                                            ctx[17] = new AnimatedSprite(327683);
                                        }
                                        break;
                                    // Group 5 runs the shared page-carousel steps, the
                                    // dialog-manager commands when the active mode's flag is set,
                                    // and then the mode's own load steps, which receive stepBase.
                                    case 5:
                                        PageCarousel.initSprite(step);
                                        if (progressMode && progressFlag || !progressMode && settingsFlag) {
                                            DialogManager.handleCommand(step);
                                        }
                                        if (progressMode) {
                                            Progress.loadStep(stepBase, step, (Object[])ctx[8], (Object[])ctx[9], ctx);
                                            break;
                                        }
                                        Settings.initScreen(stepBase, step, (Object[])ctx[8], (Object[])ctx[9], ctx);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int screenStep;
                                if ((screenStep = step - ((int[])obj[10])[10]) < ((int[])obj[10])[11]) {
                                    Object[] ctx = (Object[])obj[16];
                                    int screen = ((int[])obj[10])[1];
                                    switch(screen) {
                                        // The page viewer reads its layout from a fixed resource:
                                        // a count byte, then four ints per page. Row j of
                                        // LevelMap.layout collects field j of every page, and the
                                        // viewer is built with soft key 34.
                                        case 26:
                                            if (screenStep == 1) {
                                                byte[] bytes = loadResourceBytes(131135);
                                                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                                                DataInputStream data = new DataInputStream(stream);
                                                try {
                                                    byte count = data.readByte();
                                                    LevelMap.layout = new int[4][count];
                                                    for(int i = 0; i < count; ++i) {
                                                        for(int j = 0; j < 4; ++j) {
                                                            LevelMap.layout[j][i] = data.readInt();
                                                        }
                                                    }
                                                    data.close();
                                                    stream.close();
                                                } catch (IOException e) {
                                                }
                                                putSoftKey(34, 226, null, 0);
                                                LevelMap.build(LevelMap.layout[1], LevelMap.layout[3], LevelMap.layout[0], LevelMap.layout[2], LevelMap.getLinks(), 34, 5);
                                                break;
                                            }
                                            if (screenStep == 2) {
                                                saveSettings(ctx);
                                            }
                                            break;
                                        case 32:
                                            PageCarousel.initSprite(screenStep);
                                            Bonus.loadStep(screenStep, (Object[])ctx[8]);
                                            break;
                                        case 33:
                                            if (!((MenuScreen)ctx[13]).isResident()) {
                                                if (screenStep == 0) {
                                                    if (progressMode) {
                                                        ((MenuScreen)ctx[13]).configure(Progress.getLevel(), false, Progress.getScore());
                                                    } else {
                                                        ((MenuScreen)ctx[13]).configure(Settings.getRecord(), true, Settings.getBonusScore());
                                                    }
                                                    ((MenuScreen)ctx[13]).prepare();
                                                }
                                                ((MenuScreen)ctx[13]).loadStep(screenStep, ctx);
                                            }
                                            break;
                                        case 38:
                                            if (((boolean[])ctx[2])[7]) {
                                                Settings.initScreen(0, screenStep, (Object[])ctx[8], (Object[])ctx[9], ctx);
                                            }
                                            break;
                                        case 39:
                                            if (screenStep == 1) {
                                                ((ScreenState)ctx[20]).select(4);
                                                ((ScreenState)ctx[20]).start();
                                            }
                                            break;
                                        case 40:
                                        case 44:
                                        case 45:
                                        case 46:
                                            DialogManager.handleCommand(screenStep);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Dialog record: item count, columns, rows, layout mode, title
                                    // text id, one title image reference, title style, then the
                                    // left and right soft-key actions, each followed by a target
                                    // byte (255 means none), and finally the items.
                                    int dialogIndex = screenStep - ((int[])obj[10])[11];
                                    short dialogId = ((short[])obj[6])[dialogIndex];
                                    try {
                                        if (false) {
                                            throw (EOFException) null;
                                        }
                                        Object[] ctx = (Object[])obj[16];
                                        if (imageCache == null) {
                                            imageCache = new Hashtable();
                                        }
                                        short offset = ((short[])obj[4])[dialogId];
                                        DataBuffer in;
                                        int itemCount = (in = DataBuffer.wrap((byte[])obj[7], offset, ((byte[])obj[7]).length - offset)).readUnsignedByte();
                                        Vector links = new Vector();
                                        Image[][] images = new Image[1][];
                                        AnimatedSprite[] sprites = new AnimatedSprite[1];
                                        int columns = in.readUnsignedByte();
                                        int rows = in.readUnsignedByte();
                                        Dialog dialog = new Dialog();
                                        applyDialogMode(ctx, dialogId, dialog, 0);
                                        dialog.setup(columns, itemCount, rows);
                                        int layoutMode = in.readUnsignedByte();
                                        dialog.setLayoutMode(layoutMode);
                                        int titleId = in.readInt();
                                        String title = textFor(ctx, dialogId, titleId, -1);
                                        readImages(in, 1, images, sprites);
                                        Image titleImage = images[0] == null ? null : images[0][0];
                                        AnimatedSprite titleSprite = sprites[0];
                                        int titleStyle = in.readUnsignedByte();
                                        if (title != null || titleSprite != null || titleImage != null) {
                                            if (titleSprite != null) {
                                                String text = titleSprite == null ? title : null;
                                                dialog.setTitle(text, null, titleStyle);
                                                dialog.hasTitleSprite = dialog.hasTitleSprite || titleSprite != null;
                                                dialog.titleSprite = titleSprite;
                                            } else {
                                                dialog.setTitle(titleImage == null ? title : null, titleImage, titleStyle);
                                            }
                                        }
                                        // Soft keys that carry a target are collected as action
                                        // and target pairs; updateGame looks them up when a soft
                                        // key is pressed in this dialog.
                                        byte leftAction = in.readByte();
                                        int leftTarget;
                                        if ((leftTarget = in.readUnsignedByte()) != 255) {
                                            links.addElement(new Integer(leftAction));
                                            links.addElement(new Integer(leftTarget));
                                        }
                                        setDialogSlot(dialog, leftAction, 0);
                                        byte rightAction = in.readByte();
                                        int rightTarget;
                                        if ((rightTarget = in.readUnsignedByte()) != 255) {
                                            links.addElement(new Integer(rightAction));
                                            links.addElement(new Integer(rightTarget));
                                        }
                                        setDialogSlot(dialog, rightAction, 1);
                                        for(int i = 0; i < itemCount; ++i) {
                                            int kind;
                                            // Item kinds: 0 is a plain entry with up to three
                                            // image references, 1 a choice list with its own
                                            // option images, 2 a slider with minimum and maximum
                                            // bytes, 3 a 26-byte record that is skipped, and 4 an
                                            // entry with one image. Data for hidden items is still
                                            // read, so the stream stays in step.
                                            switch(kind = in.readUnsignedByte()) {
                                                case 0: {
                                                    int textId = in.readInt();
                                                    String text = textFor(ctx, dialogId, textId, i);
                                                    readImages(in, 3, images, sprites);
                                                    Image[] frames = images[0];
                                                    AnimatedSprite sprite = sprites[0];
                                                    int page = readOptionalInt(in);
                                                    addDialogEntry(ctx, dialogId, dialog, i, kind, text, sprite, frames, page);
                                                    break;
                                                }
                                                case 1: {
                                                    int textId = in.readInt();
                                                    String text = textFor(ctx, dialogId, textId, i);
                                                    readImages(in, 4, images, sprites);
                                                    Image[] frames = images[0];
                                                    AnimatedSprite sprite = sprites[0];
                                                    int optionCount;
                                                    String[] options = new String[optionCount = in.readUnsignedByte()];
                                                    for(int j = 0; j < optionCount; ++j) {
                                                        int optionId = in.readInt();
                                                        options[j] = textFor(ctx, dialogId, optionId, i);
                                                    }
                                                    readImages(in, optionCount, images, sprites);
                                                    Image[] optionFrames = images[0];
                                                    AnimatedSprite optionSprite = sprites[0];
                                                    int page = readOptionalInt(in);
                                                    if (isVisible(ctx, dialogId, i)) {
                                                        if (sprite == null && optionSprite == null) {
                                                            dialog.addChoiceItem(i, text, frames, options, optionFrames, page);
                                                            break;
                                                        }
                                                        // With sprites, the choice item is added without
                                                        // frames, and its width grows to fit the option
                                                        // sprite.
                                                        dialog.addChoiceItem(i, text, null, options, null, page);
                                                        dialog.itemWidths[i] = Math.max(dialog.itemWidths[i],
                                                                optionSprite != null ? optionSprite.getWidth() : 0);
                                                        dialog.itemSprites[i] = sprite;
                                                        dialog.choiceSprites[i] = optionSprite;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    int textId = in.readInt();
                                                    String text = textFor(ctx, dialogId, textId, i);
                                                    readImages(in, 4, images, sprites);
                                                    Image[] frames = images[0];
                                                    AnimatedSprite sprite = sprites[0];
                                                    int min = in.readUnsignedByte();
                                                    int max = in.readUnsignedByte();
                                                    int page = readOptionalInt(in);
                                                    if (isVisible(ctx, dialogId, i)) {
                                                        if (sprite != null) {
                                                            dialog.addSliderItem(i, text, null, min, max, page);
                                                            dialog.itemSprites[i] = sprite;
                                                            break;
                                                        }
                                                        dialog.addSliderItem(i, text, frames, min, max, page);
                                                    }
                                                    break;
                                                }
                                                case 3:
                                                    try {
                                                        in.in.skipBytes(26);
                                                        break;
                                                    } catch (IOException e) {
                                                        break;
                                                    }
                                                case 4: {
                                                    int textId = in.readInt();
                                                    String text = textFor(ctx, dialogId, textId, i);
                                                    readImages(in, 1, images, sprites);
                                                    Image[] frames = images[0];
                                                    AnimatedSprite sprite = sprites[0];
                                                    addDialogEntry(ctx, dialogId, dialog, i, 1, text, sprite, frames, -1);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        // Mode 1 is applied before layout so any font change
                                        // affects the measured size; the first item is selected
                                        // for a fresh dialog.
                                        applyDialogMode(ctx, dialogId, dialog, 1);
                                        layoutDialog(ctx, dialog);
                                        dialog.setSelection(0);
                                        ((Dialog[])obj[14])[dialogId] = dialog;
                                        if (links.size() > 0) {
                                            short[] pairs = new short[links.size()];
                                            for(int i = 0; i < links.size(); ++i) {
                                                pairs[i] = (short)((Integer)links.elementAt(i)).intValue();
                                            }
                                            ((short[][])obj[13])[dialogId] = pairs;
                                        }
                                    } catch (EOFException e) {
                                    }
                                }
                            }
                        }
                        ((int[])obj[10])[9] = ((int[])obj[10])[9] + 1;
                        // Each pass counts one step and measures the time used, so a frame stops
                        // after about 8 ms or when every step has run.
                        spent = (int)(System.currentTimeMillis() - start);
                    } while (((int[])obj[10])[9] < ((int[])obj[10])[8] && spent < 8);
                    return;
                }

                int pending;
                // Once the planned steps are done, sprites queued during loading get a second
                // pass, with the counter reset and the total set to the number of pending sprites.
                if (!((boolean[])obj[0])[2] && (pending = AnimatedSprite.pendingCount()) > 0) {
                    ((int[])obj[10])[9] = 0;
                    ((int[])obj[10])[8] = pending;
                    ((boolean[])obj[0])[2] = true;
                    return;
                }

                // Loading then holds at 100% for 150 ms from the first frame in this state before
                // runStateMachine finishes the switch.
                long now = System.currentTimeMillis();
                if (!((boolean[])obj[0])[3]) {
                    ((boolean[])obj[0])[3] = true;
                    ((long[])obj[12])[0] = now;
                }

                int waited = (int)(now - ((long[])obj[12])[0]);
                boolean done;
                if (waited < 150) {
                    done = false;
                } else {
                    ((boolean[])obj[0])[3] = false;
                    done = true;
                }

                if (done) {
                    runStateMachine(obj);
                }
                return;
            }
        } else if (((int[])obj[10])[1] != -1) {
            MidletHost.activity = true;
            beginTransition(obj);
            return;
        }

        // An idle frame runs the screen's own update first, then the active dialog. The dialog's
        // selection is saved for its node, so coming back to the node can restore it.
        applyAction(obj, handleEvent((Object[])obj[16], ((int[])obj[10])[0], delta));
        if (obj[11] != null) {
            int[] result = ((Dialog)obj[11]).update(delta);
            ((byte[])obj[9])[((int[])obj[10])[0]] = (byte)((Dialog)obj[11]).selection;
            if (result != null) {
                // result[0] of 1 means an item fired, and its action goes straight to applyAction.
                if (result[0] == 1) {
                    applyAction(obj, result[1]);
                    return;
                }

                // result[0] 0 is a soft key. An action found in the dialog's link pairs jumps to
                // its target. An unmatched key whose registered priority is 2 acts as back (-3).
                // getSoftKeyPriority needs the id to be registered by putSoftKey; otherwise unboxing
                // the missing value throws.
                if (result[0] == 0) {
                    // Every matching pair is applied, not only the first.
                    boolean handled = false;
                    short[] pairs;
                    if ((pairs = ((short[][])obj[13])[((int[])obj[10])[0]]) != null) {
                        int i = 0;
                        while (i < pairs.length) {
                            short action = pairs[i++];
                            short target = pairs[i++];
                            if (action == result[1]) {
                                applyAction(obj, target);
                                handled = true;
                            }
                        }
                    }

                    if (!handled) {
                        int id = result[1];
                        if (id != -1 && getSoftKeyPriority(id) == 2) {
                            applyAction(obj, -3);
                        }
                    }
                }
            }
        }
    }

    /**
     * During phases 2 to 4 a loading screen replaces the normal content. Its animation frame is
     * the progress percentage divided by the share of 100 that each frame covers, with both values
     * shifted left by 12 before FixedMath.div.
     */
    public static final void renderGame(Object[] obj, Graphics g) {
        if (isLoading(obj)) {
            Object[] ctx = (Object[])obj[16];
            int progress = getProgress(obj);
            int width = instance.getWidth();
            int height = instance.getHeight();
            PaintContext paintContext;
            (paintContext = getPainter()).setColor(65280);
            paintContext.fillRect(0, 0, width, height);
            width = instance.getWidth();
            height = instance.getHeight();
            int frame = FixedMath.div(progress << 12, FixedMath.div(100 << 12, ((AnimatedSprite)ctx[15]).getFrameCount() - 1 << 12)) >> 12;
            ((int[])ctx[3])[5] = frame;
            ((AnimatedSprite)ctx[15]).setFrame(((int[])ctx[3])[5]);
            ((AnimatedSprite)ctx[15]).draw(g, instance.getWidth() >> 1, instance.getHeight() >> 1);
            int x = width >> 1;
            // The loading text is placed two body-font lines below the centre of the screen.
            int y = (height >> 1) + 2 * Dialog.lineHeight((Object[])ctx[9]);
            Dialog.drawString((Object[])ctx[8], g, readString(30), x, y, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Otherwise the current screen paints its own content, and the active dialog, if there is
        // one, is painted over a fresh backdrop.
        Object[] ctx = (Object[])obj[16];
        int screen = ((int[])obj[10])[0];
        PaintContext paintContext;
        (paintContext = getPainter()).setGraphics(g);
        switch(screen) {
            // Splash screens clear to a solid colour and draw their sprite centred; the sprites
            // live in context slots 14 and 17, which load group 4 fills.
            case 23:
                paintContext.setColor(16777215);
                paintContext.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                ((AnimatedSprite)ctx[14]).drawAt(instance.getWidth() >> 1, instance.getHeight() >> 1);
                break;
            case 24: {
                paintContext.setColor(-16234360);
                paintContext.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                ((AnimatedSprite)ctx[17]).drawAt(instance.getWidth() >> 1, instance.getHeight() >> 1);
                break;
            }
            // The negative page states draw their fixed page in place of the current one.
            case 26:
            case 29:
            case 35:
                paintBackdrop();
                if (LevelMap.shownPage < 0) {
                    if (LevelMap.shownPage == -1) {
                        LevelMap.errorPage.paintAt(g, 0, 0);
                    }
                    if (LevelMap.shownPage == -2) {
                        LevelMap.noLinkPage.paintAt(g, 0, 0);
                    }
                    break;
                }
                if (LevelMap.current != null) {
                    int x = 0;
                    // With more than one page, the page is moved right to leave room for the
                    // arrows.
                    if (LevelMap.pageCount > 1) {
                        x = LevelMap.rightArrow.getWidth() + 5;
                    }
                    LevelMap.current.paintAt(g, x, 0);
                    if (LevelMap.shownPage > -1 && LevelMap.pageCount > 1) {
                        // The arrows move by 0 to 4 pixels, one step every 120 ms: at an elapsed
                        // time of 250 ms the offset is 2, so the left arrow sits at x 3.
                        int bounce = LevelMap.elapsed / 120 % 5;
                        g.drawImage(LevelMap.leftArrow, 5 - bounce, instance.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                        g.drawImage(LevelMap.rightArrow, instance.getWidth() - 5 + bounce, instance.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
                break;
            case 27:
            case 28:
            case 34:
            case 36:
            case 39: {
                paintContext.setColor(16777215);
                paintContext.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                ScreenState state = (ScreenState)ctx[20];
                if (state.visible && state.dialog != null) {
                    state.dialog.paintAt(g, 0, 0);
                }
                break;
            }
            case 30:
            case 31:
                paintContext.setColor(0);
                paintContext.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                break;
            case 32:
                paintBackdrop();
                Bonus.paint(g);
                break;
            // The menu screen is skipped while a resume is pending, because handleEvent handles
            // that on the next frame.
            case 33:
                if (!((boolean[])ctx[2])[3]) {
                    ((MenuScreen)ctx[13]).paint(g);
                }
                break;
            case 37:
                paintBackdrop();
                Progress.paint(g);
                break;
            case 38:
                paintBackdrop();
                Settings.paint(g);
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                paintBackdrop();
                DialogManager.paint(g);
                break;
            default:
                break;
        }

        // Painting the backdrop again here covers whatever the screen drew. On screen 0 the cheat
        // popup from context slot 5 goes on top of the dialog.
        if (obj[11] != null) {
            int current = ((int[])obj[10])[0];
            Dialog dialog = (Dialog)obj[11];
            paintBackdrop();
            dialog.paint(g);
            if (current == 0 && ctx[5] != null) {
                ((Dialog)ctx[5]).paint(g);
            }
        }

    }

    /**
     * Keys are ignored while a transition is in phases 1 to 4. Otherwise the active dialog sees
     * every key first, and then the screen's own handler does.
     */
    public static final void handleKey(Object[] obj, int keyCode, int type) {
        if ((((int[])obj[10])[13] != 0 && ((int[])obj[10])[13] != 5 ? 1 : 0) != 0) {
            return;
        }

        if (obj[11] != null) {
            ((Dialog)obj[11]).keyEvent(keyCode, type);
        }

        if (obj[16] != null) {
            Object[] ctx = (Object[])obj[16];
            int screen = ((int[])obj[10])[0];
            int action = mapGameAction(keyCode);
            // Confirm is a press that maps to 53 (fire, or the keypad 5) or a soft-key event whose
            // registered priority is 0.
            boolean confirm = type == 0 && action == 53 || type == 3 && getSoftKeyPriority(keyCode) == 0;
            switch(screen) {
                case 0:
                    // The key sequence is checked only when string slot 16 is set, and only on
                    // presses.
                    if (type == 0 && getString(16) != null) {
                        if (ctx[0] == null) {
                            ctx[0] = new int[cheatCode.length];
                        }

                        // ring buffer of the last keys, compared against the cheat sequence
                        ((int[])ctx[0])[((int[])ctx[3])[2] % cheatCode.length] = action;
                        // The buffer is read from the slot after the newest key, so the oldest key
                        // is compared first; the sequence matches only when the last keys pressed
                        // equal it in order.
                        boolean mismatch = false;
                        for(int i = 0; i < cheatCode.length && !mismatch; ++i) {
                            if (((int[])ctx[0])[(((int[])ctx[3])[2] + i + 1) % cheatCode.length] != cheatCode[i]) {
                                mismatch = true;
                            }
                        }

                        // Each match toggles cheats. Turning them on shows a popup for 2000 ms; on
                        // a 240 by 320 screen with a 20-pixel bar it is 180 by 220 pixels at 30,
                        // 50.
                        if (!mismatch) {
                            if (!((boolean[])ctx[2])[8]) {
                                ((boolean[])ctx[2])[8] = true;
                                ((MenuScreen)ctx[13]).setCheats(true);
                                Settings.setCheats(true);
                                Progress.setCheats(true);
                                int popupWidth = instance.getWidth() - (instance.getWidth() >> 2);
                                int popupHeight = instance.getHeight() - (instance.getHeight() >> 2) - barHeight;
                                int popupX = instance.getWidth() - popupWidth >> 1;
                                int popupY = instance.getHeight() - popupHeight >> 1;
                                ((int[])ctx[3])[3] = 2000;
                                ctx[5] = new Dialog();
                                ((Dialog)ctx[5]).setup(1, 1, 3);
                                ((Dialog)ctx[5]).addImageItem(0, 1, readString(23), null, -1);
                                ((Dialog)ctx[5]).actions[0] = 1;
                                ((Dialog)ctx[5]).setLayoutMode(4);
                                ((Dialog)ctx[5]).setBounds(popupX, popupY, popupWidth, popupHeight);
                            } else {
                                ((boolean[])ctx[2])[8] = false;
                                ((MenuScreen)ctx[13]).setCheats(false);
                                Settings.setCheats(false);
                                Progress.setCheats(false);
                                System.out.println("Cheats disabled");
                            }
                        }

                        // The position keeps counting on every press, so the modulo wraps the
                        // write index around the buffer.
                        ++((int[])ctx[3])[2];
                    }
                    break;
                // Screen-state screens pass keys only to their visible dialog while it is not
                // closing; all other keys are swallowed.
                case 6:
                case 27:
                case 28:
                case 34:
                case 36:
                case 39: {
                    ScreenState state;
                    if ((state = (ScreenState)ctx[20]).visible && !state.closing) {
                        if (state.dialog != null) {
                            state.dialog.keyEvent(keyCode, type);
                        }
                        return;
                    }
                    return;
                }
                // On splash screens a confirm key only sets flag 0, and handleEvent ends the
                // splash on the next frame.
                case 23:
                case 24:
                    if (confirm) {
                        ((boolean[])ctx[2])[0] = true;
                        return;
                    }
                    break;
                // Screens 25 and 30 ignore keys entirely.
                case 25:
                case 30:
                    return;
                case 26:
                case 29:
                case 35:
                    if (LevelMap.current != null) {
                        // Left (52) and right (54) cycle through the pages with wrap-around, but
                        // only while a normal page is showing; the key is passed to the page as
                        // well.
                        if (LevelMap.pages != null) {
                            int direction = 0;
                            if (type == 0) {
                                direction = mapGameAction(keyCode);
                            }
                            if (LevelMap.shownPage >= 0) {
                                if (direction == 52) {
                                    if (--LevelMap.page < 0) {
                                        LevelMap.page = LevelMap.pages.length - 1;
                                    }
                                } else if (direction == 54 && ++LevelMap.page > LevelMap.pages.length - 1) {
                                    LevelMap.page = 0;
                                }
                            }
                        }
                        LevelMap.current.keyEvent(keyCode, type);
                    }
                    return;
                case 32:
                    Bonus.keyEvent(keyCode, type);
                    return;
                case 33:
                    ((MenuScreen)ctx[13]).handleKey(keyCode, type);
                    return;
                case 37:
                    Progress.keyEvent(keyCode, type);
                    return;
                case 38:
                    Settings.handleKey(keyCode, type);
                    return;
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                    DialogManager.keyEvent(keyCode, type);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Phases 2, 3 and 4 count as loading for painting, for resetState and for the progress bar.
     */
    private static boolean isLoading(Object[] obj) {
        return ((int[])obj[10])[13] >= 2 && ((int[])obj[10])[13] <= 4;
    }

    /**
     * Outside loading, the dialog scrolls back to its top, and flag 3 makes handleEvent resume the
     * screen. Clearing the recorded track forces the music choice to be made again.
     */
    public static final void resetState(Object[] obj) {
        if (!isLoading(obj)) {
            if (obj[11] != null) {
                ((Dialog)obj[11]).offset = 0;
            }

            Object[] ctx;
            ((boolean[])(ctx = (Object[])obj[16])[2])[3] = true;
            ((int[])ctx[3])[0] = -1;
        }

    }

    public static final void skipNextFrame(Object[] obj) { ((boolean[])((Object[])obj[16])[2])[13] = true; }

    /**
     * Steps through the transition phases in order, starting after the stored phase. Phase 1 tears
     * down the screen being left, and phase 2 does nothing. The loop stops at phase 3 when
     * beginTransition planned load steps, leaving updateGame to run them. Otherwise, or when
     * called again after loading, phase 4 enters the new screen and phase 5 returns to idle.
     */
    private static void runStateMachine(Object[] obj) {
        int phase = ((int[])obj[10])[13];

        do {
            switch(phase) {
                case 1:
                    if (((int[])obj[10])[0] != -1) {
                        byte nextGroup = ((byte[])obj[8])[((int[])obj[10])[1]];
                        byte currentGroup;
                        // When the old and new screens are in different groups, every loaded group
                        // other than the new one is released together with the dialogs built for
                        // it. A dialog without a group is released as soon as it is left.
                        if ((currentGroup = ((int[])obj[10])[0] != -1 ? ((byte[])obj[8])[((int[])obj[10])[0]] : (byte)-1) != -1) {
                            if (currentGroup != nextGroup) {
                                int group = ((boolean[])obj[15]).length;
                                while (--group >= 0) {
                                    if (((boolean[])obj[15])[group] && group != nextGroup) {
                                        Object[] ctx = (Object[])obj[16];
                                        switch(group) {
                                            case 0:
                                                ctx[11] = null;
                                                ((boolean[])ctx[2])[14] = false;
                                                break;
                                            // The menu screen keeps its resources while resident;
                                            // otherwise playback and every resource set are
                                            // released.
                                            case 2:
                                                if (ctx[13] != null && !((MenuScreen)ctx[13]).isResident()) {
                                                    ((MenuScreen)ctx[13]).stopAll();
                                                    ((MenuScreen)ctx[13]).releaseLevel();
                                                    ((MenuScreen)ctx[13]).releaseImages();
                                                    ((MenuScreen)ctx[13]).releaseSprites();
                                                    ((MenuScreen)ctx[13]).releaseState();
                                                }
                                                break;
                                            case 4:
                                                ((AnimatedSprite)ctx[14]).release();
                                                ctx[14] = null;
                                                if (ctx[17] != null) {
                                                    ((AnimatedSprite)ctx[17]).release();
                                                    ctx[17] = null;
                                                }
                                                break;
                                            case 5:
                                                if (progressMode) {
                                                    if (!Progress.isResident()) {
                                                        Progress.unload();
                                                    }
                                                    break;
                                                }
                                                if (!Settings.isPaused()) {
                                                    Settings.release();
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        int index = ((byte[])obj[8]).length;
                                        while (--index >= 0) {
                                            if (((byte[])obj[8])[index] == group && isDialogScreen(obj, index)) {
                                                releaseDialog(obj, index);
                                            }
                                        }

                                        ((boolean[])obj[15])[group] = false;
                                    }
                                }
                            }
                        } else if (isDialogScreen(obj, ((int[])obj[10])[0])) {
                            releaseDialog(obj, ((int[])obj[10])[0]);
                        }

                        Object[] ctx = (Object[])obj[16];
                        // Dialog-manager screens release their manager and fall through to also
                        // save the settings.
                        switch(((int[])obj[10])[0]) {
                            case 41:
                            case 43:
                            case 44:
                            case 45:
                            case 46:
                                DialogManager.release();
                                // falls through: these screens also store the settings
                            case 12:
                                saveSettings(ctx);
                                break;
                            case 32:
                                Bonus.release();
                                break;
                            default:
                                break;
                        }

                        // The active dialog, list and branch belong to the old screen and are
                        // dropped so the new screen starts clean.
                        obj[11] = null;
                        obj[1] = null;
                        obj[2] = null;
                        resetSoftKeys();
                    }
                    break;
                // Entering the new screen: its group is marked loaded, the image cache is dropped,
                // and if the new screen is found on the back stack, the stack is cut back to where
                // it was.
                case 4: {
                    byte group;
                    if ((group = ((byte[])obj[8])[((int[])obj[10])[1]]) != -1) {
                        ((boolean[])obj[15])[group] = true;
                    }

                    imageCache = null;
                    closeSession((Object[])obj[16], false);
                    int previous = ((int[])obj[10])[0];
                    int next = ((int[])obj[10])[1];
                    ((int[])obj[10])[0] = next;
                    ((int[])obj[10])[1] = -1;
                    int depth = ((int[])obj[10])[7];
                    while (--depth >= 0) {
                        if (((short[])obj[5])[depth] == ((int[])obj[10])[0]) {
                            ((int[])obj[10])[7] = depth;
                            break;
                        }
                    }

                    int screen = ((int[])obj[10])[0];
                    // A dialog screen gets its saved selection back when arrived at by going back,
                    // and starts at item 0 when arrived at by moving forward (flag 0 of the
                    // graph). Mode 2 refreshes its music toggle before activation.
                    if (isDialogScreen(obj, screen)) {
                        obj[11] = ((Dialog[])obj[14])[screen];
                        if (((boolean[])obj[0])[0]) {
                            ((Dialog)obj[11]).setSelection(0);
                        } else {
                            ((Dialog)obj[11]).setSelection(((byte[])obj[9])[((int[])obj[10])[0]] & 255);
                        }

                        applyDialogMode((Object[])obj[16], screen, (Dialog)obj[11], 2);
                        ((Dialog)obj[11]).activate();
                        applyDialogMode((Object[])obj[16], screen, (Dialog)obj[11], 3);
                        ((boolean[])obj[0])[1] = isKeptInHistory(screen);
                    } else if (screen >= ((int[])obj[10])[3] && screen < ((int[])obj[10])[3] + ((int[])obj[10])[4]) {
                        obj[1] = ((int[][])obj[17])[screen - ((int[])obj[10])[3]];
                        ((boolean[])obj[0])[1] = isKeptInHistory(screen);
                    } else {
                        selectBranch(obj, screen);
                    }

                    Object[] ctx = (Object[])obj[16];
                    Dialog dialog = (Dialog)obj[11];
                    ((int[])ctx[3])[5] = 0;
                    switch(screen) {
                        case 0:
                            ((boolean[])ctx[2])[11] = false;
                            // Returning to screen 0 from the page viewer selects item 6, and
                            // otherwise a selection stored in context int slot 4 is applied once.
                            if (previous == 26) {
                                dialog.setSelection(6);
                                break;
                            }
                            if (((int[])ctx[3])[4] != -1) {
                                dialog.setSelection(((int[])ctx[3])[4]);
                                ((int[])ctx[3])[4] = -1;
                            }
                            break;
                        case 3:
                            ((boolean[])ctx[2])[11] = false;
                            break;
                        case 13:
                            ((boolean[])ctx[2])[11] = false;
                            break;
                        // Screen 31 saves progress and marks the host for exit.
                        case 31:
                            saveProgress(ctx);
                            MidletHost.current.exitPending = true;
                            break;
                        case 32:
                            Bonus.enter(ctx);
                            break;
                        case 33:
                            ((boolean[])ctx[2])[11] = true;
                            ((boolean[])ctx[2])[2] = false;
                            ((MenuScreen)ctx[13]).enter();
                            syncProgress(ctx);
                            break;
                        case 37:
                            Progress.enter();
                            break;
                        case 38:
                            ((boolean[])ctx[2])[7] = false;
                            Settings.resetGame();
                            break;
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                            DialogManager.reset();
                            break;
                        default:
                            break;
                    }

                    // Leaving screen 3 saves the settings; its music toggle may have changed
                    // there.
                    if (previous == 3) {
                        saveSettings(ctx);
                    }

                    ((int[])ctx[3])[1] = previous;
                    // Screen 33 picks its music in its own code, and the screen entered after a
                    // link was opened from the viewer stays silent.
                    if ((!((boolean[])ctx[2])[4] || previous != 26) && screen != 33) {
                        syncMusic(ctx, screen);
                    }

                    // Context slot 4 holds the entered screen's dialog so music actions 18 and 25
                    // can read its toggle. A zero-delta handleEvent then runs the screen's first
                    // update at once.
                    ctx[4] = dialog;
                    handleEvent((Object[])obj[16], ((int[])obj[10])[0], 0);
                    break;
                }
                case 5:
                    ((int[])obj[10])[13] = 0;
                    return;
                default:
                    break;
            }

            // Phase 3 stops the loop only when beginTransition planned at least one step.
            ++phase;
        } while (!(phase == 3 && ((int[])obj[10])[8] > 0));

        // Entering the loading phase stops the music, resets the step counter, leaves the sprite
        // pass and clears the soft keys.
        switch(phase) {
            case 3:
                closeSession((Object[])obj[16], true);
                ((int[])obj[10])[9] = 0;
                ((boolean[])obj[0])[2] = false;
                resetSoftKeys();
                break;
            default:
                break;
        }

        ((int[])obj[10])[13] = phase;
    }

    /**
     * Resolves the target node through any chain of branch nodes, then plans the loading: how many
     * group steps, screen steps and dialog builds are needed. It finally starts runStateMachine,
     * which stops at phase 3 when there is work to do.
     */
    private static void beginTransition(Object[] obj) {
        ((int[])obj[10])[14] = ((int[])obj[10])[0];

        // follow branch nodes until a real screen is reached
        while (true) {
            int next = ((int[])obj[10])[1];
            // Branch nodes follow the lists. Slot 0 is set to the branch so applyAction treats it
            // as the current node, and selectBranch turns off history, so branches never enter the
            // back stack.
            int firstBranch = ((int[])obj[10])[3] + ((int[])obj[10])[4];
            if (!(next >= firstBranch && next < firstBranch + ((int[])obj[10])[6])) {
                break;
            }

            ((int[])obj[10])[0] = ((int[])obj[10])[1];
            selectBranch(obj, ((int[])obj[10])[1]);
            int branchId = ((int[])obj[10])[1];
            Object[] ctx = (Object[])obj[16];
            boolean branch;
            // Conditions are fixed per branch node: some are constant, others read flags or ask a
            // sub-system, and a few also prepare a dialog-manager state before choosing their true
            // path.
            switch(branchId) {
                case 47:
                    branch = false;
                    break;
                case 48:
                    branch = ((boolean[])ctx[2])[12];
                    break;
                case 49:
                    branch = true;
                    break;
                case 50:
                    branch = false;
                    break;
                case 51:
                    branch = false;
                    break;
                case 52:
                    branch = false;
                    break;
                case 53:
                    branch = true;
                    break;
                case 54:
                case 55:
                case 56:
                case 60:
                case 61:
                    branch = false;
                    break;
                case 57:
                    branch = ((ScreenState)ctx[20]).select(3);
                    break;
                case 58:
                    if (settingsFlag) {
                        DialogManager.setState(1);
                        branch = true;
                        break;
                    }
                    branch = false;
                    break;
                case 59:
                    branch = ((ScreenState)ctx[20]).select(5);
                    break;
                case 62:
                case 64:
                case 65:
                case 68:
                case 74:
                    // These nodes are true in Settings mode; in Progress mode they fall through to
                    // the false default.
                    if (!progressMode) {
                        branch = true;
                        break;
                    }
                default:
                    branch = false;
                    break;
                case 63:
                    if (Settings.tryUnlock()) {
                        saveProgress(ctx);
                        DialogManager.setState(5);
                        branch = true;
                        break;
                    }
                    branch = false;
                    break;
                case 66:
                    branch = false;
                    break;
                case 67:
                    branch = false;
                    break;
                case 69:
                    if (Settings.allFilled() && !Settings.isFinished()) {
                        Settings.markFinished();
                        ((boolean[])ctx[2])[16] = true;
                        branch = true;
                        break;
                    }
                    branch = false;
                    break;
                case 70:
                    branch = false;
                    break;
                case 71:
                    if (((boolean[])ctx[2])[16]) {
                        ((boolean[])ctx[2])[16] = false;
                        branch = true;
                        break;
                    }
                    branch = false;
                    break;
                case 72:
                    branch = !choicesFlag;
                    break;
                case 73:
                    if (progressFlag) {
                        DialogManager.setState(1);
                        branch = true;
                        break;
                    }
                    branch = false;
                    break;
            }

            // The chosen action sets a new next node, and the loop runs again if it is also a
            // branch.
            if (branch) {
                applyAction(obj, ((int[])obj[2])[0]);
                continue;
            }

            applyAction(obj, ((int[])obj[2])[1]);
        }

        ((int[])obj[10])[0] = ((int[])obj[10])[14];
        ((int[])obj[10])[10] = 0;
        // The current node is restored. Group steps are planned only when the group changes;
        // otherwise only an unbuilt target dialog is queued.
        byte nextGroup = ((byte[])obj[8])[((int[])obj[10])[1]];
        byte currentGroup = -1;
        if (((int[])obj[10])[0] != -1) {
            currentGroup = ((byte[])obj[8])[((int[])obj[10])[0]];
        }

        if (nextGroup != -1 && nextGroup != currentGroup) {
            Object[] ctx = (Object[])obj[16];
            int steps = 0;
            // Each group's step count is raised to at least the loading sprite's frame count, so
            // the progress bar reaches every frame.
            int minimum = ((AnimatedSprite)ctx[15]).getFrameCount();
            int groupSteps;
            switch(nextGroup) {
                case 0:
                    if (!((boolean[])ctx[2])[14]) {
                        steps = 1;
                    }
                    if (dialogLoadPending) {
                        steps += 11;
                    }
                    if (steps < minimum) {
                        steps = minimum;
                    }
                    groupSteps = steps;
                    break;
                // The menu's load steps are counted only when flag 2 was set by action 8 or 32 and
                // the menu is neither paused, locked nor resident.
                case 2:
                    if (!((boolean[])ctx[2])[1] && !inputLocked && ((boolean[])ctx[2])[2] && !((MenuScreen)ctx[13]).isResident()) {
                        steps = 0 + ((MenuScreen)ctx[13]).getLoadSteps();
                    }
                    if (steps < minimum) {
                        steps = minimum;
                    }
                    groupSteps = steps;
                    break;
                case 3:
                    groupSteps = 3;
                    break;
                case 4:
                    groupSteps = minimum;
                    break;
                case 5: {
                    int count = 0 + PageCarousel.stepCount();
                    if (progressMode && progressFlag || !progressMode && settingsFlag) {
                        count += 15;
                    }
                    // stepBase is the step count before the mode-specific steps of group 5: the
                    // shared steps plus 15 dialog-manager steps when the current mode's flag is
                    // set. updateGame passes it with every step to Progress.loadStep or
                    // Settings.initScreen.
                    stepBase = count;
                    if (progressMode) {
                        if (!Progress.isResident()) {
                            count += 8;
                        }
                    } else if (!Settings.isPaused()) {
                        count += 133;
                    }
                    if (count < minimum) {
                        count = minimum;
                    }
                    groupSteps = count;
                    break;
                }
                default:
                    groupSteps = 0;
                    break;
            }

            ((int[])obj[10])[10] = groupSteps;
            // Every unbuilt dialog in the new group is queued except dialog 7.
            Vector pending = new Vector();

            for(int i = 0; i < ((byte[])obj[8]).length; ++i) {
                if (((byte[])obj[8])[i] == nextGroup && isDialogScreen(obj, i) && ((Dialog[])obj[14])[i] == null) {
                    boolean include;
                    switch(i) {
                        case 7:
                            include = false;
                            break;
                        default:
                            include = true;
                            break;
                    }
                    if (include) {
                        pending.addElement(new Short((short)i));
                    }
                }
            }

            int size = pending.size();
            obj[6] = new short[size];

            for(int i = 0; i < size; ++i) {
                ((short[])obj[6])[i] = ((Short)pending.elementAt(i)).shortValue();
            }
        } else {
            int screen = ((int[])obj[10])[1];
            if (isDialogScreen(obj, screen) && ((Dialog[])obj[14])[screen] == null) {
                obj[6] = new short[]{(short)screen};
            } else {
                obj[6] = new short[0];
            }
        }

        // Screen steps depend on the target screen alone; screen 38 plans its 133 steps only when
        // flag 7 asks for a reload and Settings is not paused.
        Object[] ctx = (Object[])obj[16];
        int screen = ((int[])obj[10])[1];
        int steps = 0;
        int minimum = ((AnimatedSprite)ctx[15]).getFrameCount();
        int screenSteps;
        switch(screen) {
            case 25:
                if (0 < minimum) {
                    steps = minimum;
                }
                screenSteps = steps;
                break;
            case 26:
            case 39:
                screenSteps = minimum;
                break;
            case 32: {
                int count;
                if ((count = 0 + PageCarousel.stepCount() + 7) < minimum) {
                    count = minimum;
                }
                screenSteps = count;
                break;
            }
            // Screen 33 plans load steps only when flag 2 is clear; otherwise steps stays 0.
            case 33:
                if (!((boolean[])ctx[2])[2] && !((MenuScreen)ctx[13]).isResident() && (steps = 0 + ((MenuScreen)ctx[13]).getLoadSteps()) < minimum) {
                    steps = minimum;
                }
                screenSteps = steps;
                break;
            case 38:
                if (((boolean[])ctx[2])[7] && !Settings.isPaused()) {
                    steps = 133;
                }
                if (steps < minimum) {
                    steps = minimum;
                }
                screenSteps = steps;
                break;
            case 40:
            case 44:
            case 45:
            case 46:
                screenSteps = 15;
                break;
            default:
                screenSteps = 0;
                break;
        }

        ((int[])obj[10])[11] = screenSteps;
        ((int[])obj[10])[8] = ((int[])obj[10])[10] + ((int[])obj[10])[11] + ((short[])obj[6]).length;
        ((int[])obj[10])[12] = 75;
        // Slot 12 is the share of the progress bar that the sprite pass gets; with 75, the planned
        // steps fill the first 25%.
        runStateMachine(obj);
    }

    /**
     * Dialog nodes are numbered from 0 up to the dialog count, so a node index alone tells whether
     * it has a Dialog.
     */
    private static boolean isDialogScreen(Object[] obj, int index) { return index < ((int[])obj[10])[2]; }

    /**
     * Loads the branch's true and false actions as the current pair and turns off history for the
     * current node.
     */
    private static void selectBranch(Object[] obj, int index) {
        obj[2] = ((int[][])obj[18])[index - ((int[])obj[10])[5]];
        ((boolean[])obj[0])[1] = false;
    }

    /**
     * Reads count pairs of an image id and a kind, so the stream always advances by five bytes per
     * pair. If every id is -1, both outputs stay null. If any kind is 2 or 3, one sprite is built
     * from all the frames; otherwise kind 0 is decoded as a plain image and kind 1 through
     * AnimatedSprite, and other kinds give null. imageCache must already exist.
     */
    private static void readImages(DataBuffer in, int count, Image[][] images, AnimatedSprite[] sprites) {
        images[0] = null;
        sprites[0] = null;
        int[] ids = new int[count];
        byte[] kinds = new byte[count];
        boolean animated = false;
        boolean any = false;

        int i;
        for(i = 0; i < count; ++i) {
            ids[i] = in.readInt();
            kinds[i] = in.readByte();
            if (kinds[i] == 2 || kinds[i] == 3) {
                animated = true;
            }

            if (ids[i] != -1) {
                any = true;
            }
        }

        if (any) {
            if (animated) {
                SpriteFrame[] frames = new SpriteFrame[count];

                for(i = 0; i < count; ++i) {
                    int id = ids[i];
                    Integer key = new Integer(id);
                    SpriteFrame frame;
                    if ((frame = (SpriteFrame)imageCache.get(key)) == null) {
                        frame = AnimatedSprite.loadFrame(id);
                        imageCache.put(key, frame);
                    }

                    frames[i] = frame;
                }

                sprites[0] = new AnimatedSprite(frames);
            } else {
                images[0] = new Image[count];

                for(i = 0; i < count; ++i) {
                    int id = ids[i];
                    Integer key = new Integer(id);
                    Image image;
                    if ((image = (Image)imageCache.get(key)) == null) {
                        if (kinds[i] == 0) {
                            image = loadImage(id);
                        } else if (kinds[i] == 1) {
                            image = AnimatedSprite.loadImage(id);
                        }

                        if (image != null) {
                            imageCache.put(key, image);
                        }
                    }

                    images[0][i] = image;
                }
            }
        }

    }

    /**
     * 255 becomes -1 and every other byte gives 0 to 254.
     */
    private static int readOptionalInt(DataBuffer buf) {
        int value = buf.readUnsignedByte();
        return value == 255 ? -1 : value;
    }

    /**
     * Applies an action from the current node. -2 follows the node's first list entry recursively,
     * and -3 goes back to the top of the stack. An action of 0 or more navigates to its table
     * target, unless that target is -1, and then runs any side effect tied to the action id.
     */
    private static void applyAction(Object[] obj, int action) {
        short previous = -1;
        if (((int[])obj[10])[7] > 0) {
            previous = ((short[])obj[5])[((int[])obj[10])[7] - 1];
        }

        if (action != -1) {
            if (action == -2) {
                if (obj[1] != null && ((int[])obj[1]).length > 0) {
                    applyAction(obj, ((int[])obj[1])[0]);
                }
            } else {
                // Back takes the node on top of the stack (-1 when it is empty) as the next node
                // and pops one level; flag 0 cleared means its saved selection is restored.
                if (action == -3) {
                    ((boolean[])obj[0])[0] = false;
                    ((int[])obj[10])[1] = previous;
                    int depth = ((int[])obj[10])[7] - 1;
                    ((int[])obj[10])[7] = depth;
                    return;
                }

                if (action >= 0) {
                    short target;
                    // Before leaving a dialog its selection is saved. If the target is the node on
                    // top of the stack, the move counts as going back: the stack is popped and
                    // nothing is pushed.
                    if ((target = ((short[])obj[3])[action]) != -1) {
                        ((boolean[])obj[0])[0] = true;
                        ((int[])obj[10])[1] = target;
                        if (isDialogScreen(obj, ((int[])obj[10])[0])) {
                            ((byte[])obj[9])[((int[])obj[10])[0]] = (byte)((Dialog)obj[11]).selection;
                        }

                        if (previous == target) {
                            ((boolean[])obj[0])[0] = false;
                            int depth = ((int[])obj[10])[7] - 1;
                            ((int[])obj[10])[7] = depth;
                        } else if (((boolean[])obj[0])[1]) {
                            // The current screen is pushed only when it allows it (obj[0][1], see
                            // isKeptInHistory). The stack array has one slot per screen.
                            short[] history = (short[])obj[5];
                            int depth = ((int[])obj[10])[7];
                            ((int[])obj[10])[7] = depth + 1;
                            history[depth] = (short)((int[])obj[10])[0];
                        }
                    }

                    // Side effects run even when the action has no navigation target; many of
                    // these cases return right after their work.
                    Object[] ctx = (Object[])obj[16];
                    switch(action) {
                        case 1:
                            ((boolean[])ctx[2])[5] = true;
                            break;
                        case 2:
                            Progress.start();
                            progressMode = true;
                            return;
                        case 3:
                            progressMode = false;
                            return;
                        case 4:
                            return;
                        case 5:
                        case 6:
                        case 7:
                            if (action == 5) {
                                Progress.chooseFirst();
                                return;
                            }
                            if (action == 6) {
                                Progress.chooseSecond();
                                return;
                            }
                            if (action == 7) {
                                Progress.chooseThird();
                                return;
                            }
                            break;
                        case 8:
                        case 32:
                            ((boolean[])ctx[2])[2] = true;
                            return;
                        case 17:
                            ((boolean[])ctx[2])[1] = false;
                            ((MenuScreen)ctx[13]).resume();
                            return;
                        // Both music actions read item 1 of the current screen's dialog, apply it,
                        // and play track 65537 once. Action 25 also clears the recorded track;
                        // when music is on it sets flag 15, so the next handleEvent picks the
                        // screen's music again.
                        case 18:
                        case 25: {
                            Dialog dialog = (Dialog)ctx[4];
                            int musicOn;
                            setMusicEnabled((musicOn = dialog.values[1]) != 0);
                            playTrack(65537, 1);
                            if (action == 25) {
                                if (musicOn == 0) {
                                    ((int[])ctx[3])[0] = -1;
                                } else {
                                    ((int[])ctx[3])[0] = -1;
                                    ((boolean[])ctx[2])[15] = true;
                                }
                            }
                            saveSettings(ctx);
                            return;
                        }
                        // These actions only put DialogManager into state 11.
                        case 19:
                        case 26:
                        case 45:
                            DialogManager.setState(11);
                            return;
                        case 20:
                            ((boolean[])ctx[2])[19] = false;
                            ((MenuScreen)ctx[13]).setPaused(false);
                            ((boolean[])ctx[2])[1] = false;
                            return;
                        case 23:
                            return;
                        case 24:
                            progressMode = false;
                            Settings.resumePending();
                            return;
                        case 27:
                        case 47:
                        case 49:
                            setMusicEnabled(true);
                            return;
                        case 28:
                            resetSaveData(ctx, true, false);
                            return;
                        case 29:
                            resetSaveData(ctx, false, true);
                            return;
                        case 30:
                            resetSaveData(ctx, true, true);
                            return;
                        case 31:
                            ((boolean[])ctx[2])[19] = false;
                            ((MenuScreen)ctx[13]).setPaused(false);
                            ((boolean[])ctx[2])[1] = false;
                            return;
                        // In Settings mode, action 40 resumes the pending state, changes the
                        // carousel's stop-at-end setting and saves progress; in Progress mode it
                        // only skips.
                        case 40:
                            if (progressMode) {
                                Progress.skip();
                                return;
                            }
                            Settings.resumePending();
                            PageCarousel.setStopAtEnd(false, true);
                            saveProgress(ctx);
                            return;
                        // Restart from pause: all locks are lifted before the round restarts in
                        // the active mode.
                        case 43:
                            ((boolean[])ctx[2])[1] = false;
                            inputLocked = false;
                            ((MenuScreen)ctx[13]).setPaused(false);
                            if (progressMode) {
                                Progress.restart();
                                return;
                            }
                            Settings.startRound();
                            return;
                        case 46:
                            DialogManager.setState(12);
                            return;
                        case 48:
                            setMusicEnabled(false);
                            return;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Disposes the built dialog for a node and clears its slot, so the next transition into its
     * group builds it again.
     */
    private static void releaseDialog(Object[] obj, int index) {
        if (((Dialog[])obj[14])[index] != null) {
            ((Dialog[])obj[14])[index].dispose();
            ((Dialog[])obj[14])[index] = null;
        }

    }

    /**
     * Only phase 3 reports progress; other phases give -1. The planned steps fill the first 25%,
     * and the sprite pass fills the rest. With 40 planned steps, 20 done give 12; with 10 pending
     * sprites, 5 loaded give 25 + 37 = 62. During the final hold the value is 100. Slot 8 is
     * non-zero in both passes, so the division is safe.
     */
    public static final int getProgress(Object[] obj) {
        int progress = -1;
        if (((int[])obj[10])[13] == 3) {
            if (((boolean[])obj[0])[3]) {
                return 100;
            }

            int share = 100 - ((int[])obj[10])[12];
            if (((boolean[])obj[0])[2]) {
                progress = share + ((int[])obj[10])[9] * ((int[])obj[10])[12] / ((int[])obj[10])[8];
            } else {
                progress = ((int[])obj[10])[9] * share / ((int[])obj[10])[8];
            }
        }

        return progress;
    }
}
