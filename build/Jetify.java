import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Minimal "jetifier" (JDK only, run as: java build/Jetify.java <classes-dir>).
 * Rewrites references to old support-library classes in every .class file under the directory
 * to their androidx names, by editing CONSTANT_Utf8 entries of the constant pool (class names,
 * descriptors and signatures all live there; nothing else in a class file points into the pool
 * by byte offset, so entries may change length). Needed for ch.acra:acra:4.9.2, which was
 * built against com.android.support:support-v4 (not on Maven Central, and the app uses androidx).
 */
public class Jetify {
    static final Map<String, String> MAP = new LinkedHashMap<>();
    static {
        MAP.put("android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity");
        MAP.put("android/support/v4/app/Fragment", "androidx/fragment/app/Fragment");
        MAP.put("android/support/v4/app/NotificationManagerCompat", "androidx/core/app/NotificationManagerCompat");
        MAP.put("android/support/v4/app/NotificationCompat", "androidx/core/app/NotificationCompat");
        MAP.put("android/support/v4/app/ActivityCompat", "androidx/core/app/ActivityCompat");
        MAP.put("android/support/v4/app/JobIntentService", "androidx/core/app/JobIntentService");   // ACRA 4.11.x
        MAP.put("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat");
        MAP.put("android/support/v4/content/FileProvider", "androidx/core/content/FileProvider");
        MAP.put("android/support/v4/hardware/display/DisplayManagerCompat", "androidx/core/hardware/display/DisplayManagerCompat");
        MAP.put("android/support/annotation/", "androidx/annotation/");
    }

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]);
        TreeSet<String> unmapped = new TreeSet<>();
        int[] changed = {0};
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                try {
                    byte[] in = Files.readAllBytes(p);
                    byte[] out = rewrite(in, unmapped);
                    if (out != null) { Files.write(p, out); changed[0]++; }
                } catch (IOException e) { throw new RuntimeException(p.toString(), e); }
            });
        }
        System.out.println("jetify: rewrote " + changed[0] + " class files under " + root);
        unmapped.removeIf(c -> Files.exists(root.resolve(c + ".class")));   // e.g. androidx.core's own android.support.v4.os.ResultReceiver
        if (!unmapped.isEmpty()) System.out.println("jetify: WARNING unmapped support references (add them to MAP): " + unmapped);
    }

    /** Returns the rewritten class, or null when nothing changed. */
    static byte[] rewrite(byte[] b, TreeSet<String> unmapped) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length + 256);
        DataOutputStream out = new DataOutputStream(bos);
        if (in.readInt() != 0xCAFEBABE) return null;
        out.writeInt(0xCAFEBABE);
        out.writeShort(in.readUnsignedShort());      // minor
        out.writeShort(in.readUnsignedShort());      // major
        int count = in.readUnsignedShort();
        out.writeShort(count);
        boolean changed = false;
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: {                             // CONSTANT_Utf8
                    String s = in.readUTF();
                    String t = s;
                    if (t.contains("android/support/")) {
                        for (Map.Entry<String, String> e : MAP.entrySet()) t = t.replace(e.getKey(), e.getValue());
                        int k = t.indexOf("android/support/");
                        if (k >= 0) unmapped.add(t.substring(k).split("[;<>$]")[0]);
                    }
                    if (!t.equals(s)) changed = true;
                    out.writeUTF(t);
                    break;
                }
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                case 5: case 6: out.writeLong(in.readLong()); i++; break;   // long/double take two slots
                default: throw new IOException("bad constant pool tag " + tag);
            }
        }
        if (!changed) return null;
        in.transferTo(out);                          // the rest of the class is copied unchanged
        out.flush();
        return bos.toByteArray();
    }
}
