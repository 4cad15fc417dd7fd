/*
 * Checks the screen graph stored as entry 0 of /r0 by parsing it into action targets, screen
 * groups, lists, branches and per-dialog moves, then exploring every reachable state of a screen
 * plus its history stack. States wait on a work list and are deduplicated by their text form. Each
 * state's moves come from dialog items and soft keys and from the fixed results in RESULTS. apply
 * resolves a move to a target and updates the history; enter expands branches both ways or queues
 * a new state. At the end every coded screen must be reached, while 29 and 35 must not.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Walks the generated screen graph (r0 #0), parsed as GameCanvasScreen.loadGraph and its dialog
 * builder read it, the way the game moves: dialog items and soft-key pairs, list entry 0, both
 * actions of every branch and the results the coded screens return, with the history stack that
 * back (-3) pops.
 */
public class GraphTest {
    /** Coded screens and the results handleEvent returns for them (screen first). */
    private static final int[][] RESULTS = {{23, -2}, {24, -2}, {25, -2}, {27, -2}, {28, -2},
        {34, -2}, {36, -2}, {26, -3}, {39, -3}, {32, -3}, {33, 11, 13, 14, 15, 16}, {37, 8, 10},
        {38, 10, 32, 33, 34}, {40, -3}, {41, 44}, {42, -3}, {43, 44}, {44, 42},
        {45, -3, 35, 36, 37, 41}, {46, -3}};
    /** Soft keys registered with priority 2: back when a dialog does not pair them. */
    private static final List<Integer> BACK_KEYS = Arrays.asList(5, 7, 13);

    /**
     * Indexed by action number; -1 marks an action with no target screen.
     */
    private short[] targets;
    /**
     * One group per screen id; ids run dialogs first, then lists, then branches.
     */
    private byte[] groups;
    private int dialogCount, listCount;
    private int[][] lists, branches;
    private List<List<Integer>> dialogMoves = new ArrayList<>();
    /**
     * Text forms of queued states; without it, cycles in the graph would keep the loop running
     * forever.
     */
    private final Set<String> seen = new HashSet<>();
    private final Set<Integer> reached = new HashSet<>();
    /**
     * Used as a stack, so the walk goes depth-first.
     */
    private final List<List<Integer>> todo = new ArrayList<>();

    @Test
    public void everyPathLeadsSomewhere() throws Exception {
        parse(entry0("/r0"));
        enter(23, new ArrayList<Integer>(), -1, 0);
        while (!todo.isEmpty()) {
            List<Integer> state = todo.remove(todo.size() - 1);
            int screen = state.get(0);
            // A view on the state; apply copies it before changing anything.
            List<Integer> history = state.subList(1, state.size());
            List<Integer> moves = new ArrayList<>();
            if (screen < dialogCount) {
                moves.addAll(dialogMoves.get(screen));
            }
            for (int[] coded : RESULTS) {
                for (int i = 1; i < coded.length && coded[0] == screen; i++) {
                    assertTrue("result " + coded[i] + " of " + screen + " leads nowhere", coded[i] < 0 || targets[coded[i]] != -1);
                    moves.add(coded[i]);
                }
            }
            for (int action : moves) {
                // -2 stands for list entry 0, so only list screens may return it, e.g. screen 23
                // takes lists[23 - dialogCount][0].
                if (action == -2) {
                    int[] list = lists[screen - dialogCount];
                    assertTrue("list " + screen + " is empty", list.length > 0);
                    action = list[0];
                }
                // Screens 5, 6, 23 and 24 never go onto the history, so back can never return to
                // them.
                apply(screen, screen != 5 && screen != 6 && screen != 23 && screen != 24, history, action, screen, 0);
            }
        }
        for (int[] coded : RESULTS) {
            assertTrue("coded screen " + coded[0] + " is not reached", reached.contains(coded[0]));
        }
        assertTrue("29 and 35 stay unreachable", !reached.contains(29) && !reached.contains(35));
    }

    /** applyAction from screen current (pushed when push is set), as seen from real screen origin. */
    private void apply(int current, boolean push, List<Integer> history, int action, int origin, int depth) {
        List<Integer> h = new ArrayList<>(history);
        int target;
        // -1 comes from a 255 action byte and leads nowhere.
        if (action == -1) {
            return;
        } else if (action == -3) {
            assertTrue("back at an empty history from " + origin, !h.isEmpty());
            target = h.remove(h.size() - 1);
        } else {
            target = targets[action];
            if (target == -1) {
                // A real screen may offer an action without a target, but a branch choosing one
                // fails.
                if (current != origin) {
                    fail("branch " + current + " chose action " + action + ", which has no target");
                }
                return;
            }
            assertTrue("action " + action + " leads nowhere", target >= 0 && target < groups.length);
            // Going to the screen on top of the history pops it instead of pushing, so moving A to
            // B and back to A leaves the history as it was.
            if (!h.isEmpty() && h.get(h.size() - 1) == target) {
                h.remove(h.size() - 1);
            } else if (push) {
                h.add(current);
            }
        }
        enter(target, h, origin, depth);
    }

    /** beginTransition and phase 4: branches are decided both ways, the history is cut at the screen. */
    private void enter(int screen, List<Integer> history, int origin, int depth) {
        // Branch ids have no state of their own; the depth cap of 40 turns a loop among branches
        // into a failure rather than a stack overflow.
        if (screen >= dialogCount + listCount) {
            assertTrue("branch cycle at " + screen, depth < 40);
            for (int action : branches[screen - dialogCount - listCount]) {
                apply(screen, false, history, action, origin, depth + 1);
            }
            return;
        }
        if (screen == 7 && origin != -1 && groups[origin] != groups[7]) {
            fail("dialog 7 entered from group " + groups[origin]);
        }
        // If the screen already sits in the history, everything from it on is dropped: history [0,
        // 3, 12] entering 3 keeps [0].
        int at = history.indexOf(screen);
        List<Integer> state = new ArrayList<>();
        state.add(screen);
        state.addAll(at >= 0 ? history.subList(0, at) : history);
        reached.add(screen);
        if (seen.add(state.toString())) {
            todo.add(state);
        }
    }

    /** The header, lists and branches as loadGraph reads them, then each dialog record. */
    private void parse(byte[] g) {
        DataBuffer in = DataBuffer.wrap(g, 0, g.length);
        targets = new short[in.readUnsignedByte()];
        // Skipped; only the target count before it is used.
        in.readUnsignedByte();
        for (int i = 0; i < targets.length; i++) {
            targets[i] = in.readShort();
        }
        assertTrue("group table", in.readUnsignedByte() >= 6);
        dialogCount = in.readUnsignedByte();
        listCount = in.readUnsignedByte();
        // The third count is the number of branches, which follow the lists.
        int total = dialogCount + listCount + in.readUnsignedByte();
        groups = new byte[total];
        for (int i = 0; i < total; i++) {
            groups[i] = in.readByte();
        }
        short[] offsets = new short[total];
        for (int i = 0; i < total; i++) {
            offsets[i] = in.readShort();
        }
        assertEquals("start screen", 23, in.readUnsignedByte());
        lists = new int[listCount][];
        branches = new int[total - dialogCount - listCount][];
        for (int i = dialogCount; i < total; i++) {
            // List records hold a count byte and then that many actions; branch records hold
            // exactly two actions with no count.
            DataBuffer r = DataBuffer.wrap(g, offsets[i], g.length - offsets[i]);
            int[] actions = new int[i < dialogCount + listCount ? r.readUnsignedByte() : 2];
            for (int j = 0; j < actions.length; j++) {
                int a = r.readUnsignedByte();
                actions[j] = a == 255 ? -1 : a;
            }
            if (i < dialogCount + listCount) {
                lists[i - dialogCount] = actions;
            } else {
                branches[i - dialogCount - listCount] = actions;
            }
        }
        for (int i = 0; i < dialogCount; i++) {
            dialogMoves.add(dialog(DataBuffer.wrap(g, offsets[i], g.length - offsets[i])));
        }
    }

    /** A dialog's moves: item actions, paired soft-key actions and -3 for an unpaired back key. */
    private static List<Integer> dialog(DataBuffer in) {
        List<Integer> moves = new ArrayList<>();
        // Item count, then header fields and one image that the walk does not need.
        int items = in.readUnsignedByte();
        in.readUnsignedByte();
        in.readUnsignedByte();
        in.readUnsignedByte();
        in.readInt();
        images(in, 1);
        in.readUnsignedByte();
        // Two soft keys: a paired action wins; an unpaired key registered with priority 2 acts as
        // back; any other key adds no move.
        for (int side = 0; side < 2; side++) {
            int key = in.readByte();
            int pair = in.readUnsignedByte();
            if (pair != 255) {
                moves.add(pair);
            } else if (BACK_KEYS.contains(key)) {
                moves.add(-3);
            }
        }
        for (int i = 0; i < items; i++) {
            int kind = in.readUnsignedByte();
            // Each kind carries a different number of images (0 three, 1 four, 4 one); kind 1 adds
            // an int and an image per option, and kind 4 has no action byte.
            assertTrue("item kind " + kind, kind == 0 || kind == 1 || kind == 4);
            in.readInt();
            images(in, kind == 0 ? 3 : kind == 1 ? 4 : 1);
            if (kind == 1) {
                int options = in.readUnsignedByte();
                for (int j = 0; j < options; j++) {
                    in.readInt();
                }
                images(in, options);
            }
            if (kind != 4) {
                int a = in.readUnsignedByte();
                moves.add(a == 255 ? -1 : a);
            }
        }
        return moves;
    }

    /**
     * Each image entry is an int followed by a byte, skipped unread.
     */
    private static void images(DataBuffer in, int count) {
        for (int i = 0; i < count; i++) {
            in.readInt();
            in.readByte();
        }
    }

    /** Entry 0 of a generated container on the classpath; the total length must be exact. */
    private static byte[] entry0(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream s = GraphTest.class.getResourceAsStream(name)) {
            byte[] buf = new byte[4096];
            // InputStream.read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = s.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        byte[] r = bytes.toByteArray();
        DataBuffer in = DataBuffer.wrap(r, 0, r.length);
        assertEquals("total length", r.length, in.readInt());
        int count = in.readInt();
        int start = in.readInt();
        return Arrays.copyOfRange(r, start, count > 1 ? in.readInt() : r.length);
    }
}
