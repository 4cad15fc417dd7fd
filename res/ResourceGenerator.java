import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Builds the game's resources (r<g>, l0_<g>, p) from the text sources in this folder.
 * Usage: java ResourceGenerator.java <source folder> <output folder>
 *
 * Sources:
 *   r<g>.txt   entries of container r<g> in the entry syntax below (any group g)
 *   graph.txt  the screen graph, written to r0 #0 (syntax at the top of graph.txt)
 *   l0_<g>.txt strings: one "id<TAB>text" per line, ids 0..max; a missing id is "T<id>"
 *   p.txt      the p records: one "index<TAB>text" per line
 * In l0_<g>.txt and p.txt a line starting with "#" is a comment; in the other files "#" at the
 * start of a line or after a blank starts a comment that runs to the end of the line.
 *
 * Entry syntax (r<g>.txt):
 *   @<index>          starts entry <index> (decimal, ascending); entries left out are empty
 *   u8 s8 u16 s16 s32 set the width of the numbers that follow, until the next width word;
 *                     numbers are decimal (may be negative) or 0x hex and must fit the width
 *   hex               the tokens that follow are raw hex bytes ("0a1b", "0a 1b"), until a width word
 *   utf "text"        one writeUTF string (Java escapes \" \\ \n \t \\uXXXX inside the quotes)
 *   png               a transparent 1x1 PNG
 *   Example: @0 u8 3 s16 -1 300 s32 65536 utf "Hello" hex 00ff
 * Every container is written as: s32 total length, s32 count, s32 start[count].
 */
public class ResourceGenerator {
    public static void main(String[] args) throws Exception {
        File src = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        Map<Integer, TreeMap<Integer, byte[]>> groups = new TreeMap<>();
        for (File f : src.listFiles()) {
            String n = f.getName();
            if (n.matches("r\\d+\\.txt")) {
                groups.computeIfAbsent(Integer.parseInt(n.substring(1, n.length() - 4)), k -> new TreeMap<>())
                    .putAll(entries(read(f)));
            } else if (n.matches("l0_\\d+\\.txt")) {
                write(new File(out, n.substring(0, n.length() - 4)), container(strings(read(f))));
            } else if (n.equals("p.txt")) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(bo);
                for (Map.Entry<Integer, String> e : lines(read(f)).entrySet()) {
                    o.writeByte(e.getKey());
                    o.writeUTF(e.getValue());
                }
                write(new File(out, "p"), bo.toByteArray());
            }
        }
        File graph = new File(src, "graph.txt");
        if (graph.exists()) {
            groups.computeIfAbsent(0, k -> new TreeMap<>()).put(0, graph(read(graph)));
        }
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> e : groups.entrySet()) {
            write(new File(out, "r" + e.getKey()), container(e.getValue()));
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("\r", "");
    }

    static void write(File f, byte[] b) throws IOException {
        Files.write(f.toPath(), b);
    }

    /** The r<g> container: s32 total, s32 count, s32 start[count], entry bytes. */
    static byte[] container(SortedMap<Integer, byte[]> entries) throws IOException {
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        int head = 8 + 4 * count;
        int[] start = new int[count];
        for (int i = 0; i < count; i++) {
            start[i] = head + body.size();
            byte[] b = entries.get(i);
            if (b != null) {
                body.write(b);
            }
        }
        o.writeInt(head + body.size());
        o.writeInt(count);
        for (int s : start) {
            o.writeInt(s);
        }
        body.writeTo(o);
        return bo.toByteArray();
    }

    /**
     * The screen graph record as GameCanvasScreen.loadGraph and its dialog builder read it; the
     * source lines are described at the top of graph.txt. Offsets are laid out here.
     */
    static byte[] graph(String text) throws IOException {
        int[] counts = null;
        int groupCount = 0;
        int start = -1;
        TreeMap<Integer, Integer> targets = new TreeMap<>();
        Map<Integer, Integer> groupOf = new HashMap<>();
        Map<Integer, byte[]> records = new HashMap<>();
        Map<Integer, String> kindOf = new HashMap<>();
        Map<String[], List<String[]>> dialogs = new LinkedHashMap<>();
        List<String[]> items = null;
        for (String raw : text.split("\n")) {
            String[] t = uncomment(raw).trim().split("\\s+");
            switch (t[0]) {
                case "":
                    break;
                case "counts":
                    counts = new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])};
                    break;
                case "groups":
                    groupCount = Integer.parseInt(t[1]);
                    break;
                case "start":
                    start = Integer.parseInt(t[1]);
                    break;
                case "action":
                    targets.put(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
                    break;
                case "group":
                    for (int i = 2; i < t.length; i++) {
                        groupOf.put(Integer.parseInt(t[i]), Integer.parseInt(t[1]));
                    }
                    break;
                case "list":
                case "branch": {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    if (t[0].equals("list")) {
                        o.write(t.length - 2);
                    } else if (t.length != 4) {
                        throw new IOException("a branch has two actions: " + raw);
                    }
                    for (int i = 2; i < t.length; i++) {
                        number(o, "u8", t[i]);
                    }
                    records.put(Integer.parseInt(t[1]), o.toByteArray());
                    kindOf.put(Integer.parseInt(t[1]), t[0]);
                    break;
                }
                case "dialog":
                    dialogs.put(t, items = new ArrayList<>());
                    break;
                case "item":
                case "choice":
                case "text":
                    items.add(t);
                    break;
                default:
                    throw new IOException("unknown line: " + raw);
            }
        }
        for (Map.Entry<String[], List<String[]>> d : dialogs.entrySet()) {
            byte[] record = dialog(d.getKey(), d.getValue());
            for (String screen : d.getKey()[1].split(",")) {
                records.put(Integer.parseInt(screen), record);
                kindOf.put(Integer.parseInt(screen), "dialog");
            }
        }
        int total = counts[0] + counts[1] + counts[2];
        int actions = targets.lastKey() + 1;
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        number(head, "u8", "" + actions);
        head.write(0);
        for (int i = 0; i < actions; i++) {
            Integer target = targets.get(i);
            if (target == null || target < -1 || target >= total) {
                throw new IOException("action " + i + ": no target or out of range");
            }
            number(head, "s16", "" + target);
        }
        number(head, "u8", "" + groupCount);
        for (int c : counts) {
            number(head, "u8", "" + c);
        }
        for (int i = 0; i < total; i++) {
            number(head, "s8", "" + groupOf.getOrDefault(i, -1));
        }
        int headSize = head.size() + 2 * total + 1;
        Map<byte[], Integer> placed = new IdentityHashMap<>();
        for (int i = 0; i < total; i++) {
            byte[] r = records.get(i);
            String kind = i < counts[0] ? "dialog" : i < counts[0] + counts[1] ? "list" : "branch";
            if (r == null || !kind.equals(kindOf.get(i))) {
                throw new IOException("screen " + i + " needs a " + kind + " record");
            }
            if (!placed.containsKey(r)) {
                placed.put(r, headSize + body.size());
                body.write(r);
            }
            number(head, "s16", "" + placed.get(r));
        }
        number(head, "u8", "" + start);
        body.writeTo(head);
        return head.toByteArray();
    }

    /** One dialog record; every image reference is "none" (id -1, kind 0). */
    static byte[] dialog(String[] d, List<String[]> items) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (int i = 2; i + 1 < d.length; i += 2) {
            f.put(d[i], d[i + 1]);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        number(o, "u8", "" + items.size());
        o.write(new byte[3]);
        number(o, "s32", f.get("title"));
        image(o, 1);
        o.write(0);
        for (String side : new String[] {"left", "right"}) {
            String[] key = f.get(side).split(">");
            number(o, "s8", key[0].equals("-") ? "-1" : key[0]);
            number(o, "u8", key.length > 1 ? key[1] : "255");
        }
        for (String[] t : items) {
            int kind = t[0].equals("item") ? 0 : t[0].equals("choice") ? 1 : 4;
            o.write(kind);
            number(o, "s32", t[1]);
            image(o, kind == 0 ? 3 : kind == 1 ? 4 : 1);
            if (kind == 1) {
                String[] options = t[2].split(",");
                number(o, "u8", "" + options.length);
                for (String option : options) {
                    number(o, "s32", option);
                }
                image(o, options.length);
            }
            if (kind != 4) {
                number(o, "u8", t[t.length - 1]);
            }
        }
        return o.toByteArray();
    }

    static void image(OutputStream o, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            o.write(hex("ffffffff00"));
        }
    }

    /** "id<TAB>text" lines (comments allowed only on lines of their own) as id -> text. */
    static TreeMap<Integer, String> lines(String text) throws IOException {
        TreeMap<Integer, String> map = new TreeMap<>();
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            if (tab < 0 || map.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1)) != null) {
                throw new IOException("bad or repeated line: " + line);
            }
        }
        return map;
    }

    /** A string table: every id up to the highest, each one writeUTF entry; a missing id is "T<id>". */
    static TreeMap<Integer, byte[]> strings(String text) throws IOException {
        TreeMap<Integer, String> map = lines(text);
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (int i = 0; i <= map.lastKey(); i++) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            new DataOutputStream(bo).writeUTF(map.containsKey(i) ? map.get(i) : "T" + i);
            entries.put(i, bo.toByteArray());
        }
        return entries;
    }

    /** Strips comments: "#" at the line start or after a blank, outside quotes. */
    static String uncomment(String line) {
        boolean q = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && q) {
                i++;
            } else if (c == '"') {
                q = !q;
            } else if (c == '#' && !q && (i == 0 || Character.isWhitespace(line.charAt(i - 1)))) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    /** Splits text into tokens; a quoted string is one token that keeps its quotes. */
    static List<String> tokens(String text) {
        List<String> t = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = uncomment(line);
            int i = 0;
            while (i < line.length()) {
                char c = line.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                int j = i + 1;
                if (c == '"') {
                    while (line.charAt(j) != '"') {
                        j += line.charAt(j) == '\\' ? 2 : 1;
                    }
                    j++;
                } else {
                    while (j < line.length() && !Character.isWhitespace(line.charAt(j))) {
                        j++;
                    }
                }
                t.add(line.substring(i, j));
                i = j;
            }
        }
        return t;
    }

    /** Parses entry syntax into index -> bytes. */
    static TreeMap<Integer, byte[]> entries(String text) throws IOException {
        TreeMap<Integer, byte[]> map = new TreeMap<>();
        ByteArrayOutputStream o = null;
        String width = null;
        int index = -1;
        for (String t : tokens(text)) {
            if (t.startsWith("@")) {
                if (o != null) {
                    map.put(index, o.toByteArray());
                }
                int i = Integer.parseInt(t.substring(1));
                if (i <= index) {
                    throw new IOException("entry @" + i + " out of order");
                }
                index = i;
                o = new ByteArrayOutputStream();
                width = null;
            } else if (o == null) {
                throw new IOException("data before the first @index: " + t);
            } else if (t.matches("u8|s8|u16|s16|s32|hex|utf")) {
                width = t;
            } else if (t.equals("png")) {
                o.write(png(1, 1));
            } else if ("utf".equals(width) && t.startsWith("\"")) {
                new DataOutputStream(o).writeUTF(unescape(t.substring(1, t.length() - 1)));
            } else if ("hex".equals(width)) {
                o.write(hex(t));
            } else if (width == null || width.equals("utf")) {
                throw new IOException("no width before " + t);
            } else {
                number(o, width, t);
            }
        }
        if (o != null) {
            map.put(index, o.toByteArray());
        }
        return map;
    }

    /** Writes one number of the given width, checking its range. */
    static void number(OutputStream o, String width, String t) throws IOException {
        long v = t.startsWith("0x") ? Long.parseLong(t.substring(2), 16)
            : t.startsWith("-0x") ? -Long.parseLong(t.substring(3), 16) : Long.parseLong(t);
        int bits = Integer.parseInt(width.substring(1));
        long min = width.charAt(0) == 's' ? -(1L << (bits - 1)) : 0;
        long max = width.charAt(0) == 's' ? (1L << (bits - 1)) - 1 : (1L << bits) - 1;
        if (v < min || v > max) {
            throw new IOException(t + " does not fit " + width);
        }
        for (int s = bits - 8; s >= 0; s -= 8) {
            o.write((int) (v >> s));
        }
    }

    /** A fully transparent RGBA PNG of w x h pixels. */
    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(hex("89504e470d0a1a0a"));
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        number(ihdr, "s32", "" + w);
        number(ihdr, "s32", "" + h);
        ihdr.write(hex("0806000000"));
        chunk(o, "IHDR", ihdr.toByteArray());
        java.util.zip.Deflater d = new java.util.zip.Deflater();
        d.setInput(new byte[(4 * w + 1) * h]);
        d.finish();
        byte[] z = new byte[64 + 4 * w * h];
        chunk(o, "IDAT", Arrays.copyOf(z, d.deflate(z)));
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        number(o, "s32", "" + data.length);
        o.write(type.getBytes("ISO-8859-1"));
        o.write(data);
        number(o, "u32", "" + crc.getValue());
    }

    static byte[] hex(String s) throws IOException {
        if (!s.matches("([0-9a-fA-F]{2})+")) {
            throw new IOException("bad hex: " + s);
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Resolves Java escapes in a quoted string's body. */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            c = s.charAt(++i);
            if (c == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
            }
        }
        return b.toString();
    }
}
