/*
 * Extracts the entries of every jar named after the first argument into the folder named by the
 * first argument, skipping directories, the manifest and signature files. Class files that mention
 * android/support/ are rewritten through ASM's ClassRemapper, which sends every internal type name
 * through the MAP table; all other entries are copied byte for byte. A later jar overwrites
 * same-named entries written by an earlier one.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Copies the classes of the given jars into a folder, rewriting the android.support references of the two
 *  pre-AndroidX libraries (slidinguppanel, dm7 barcodescanner) to their androidx names. */
public class Jetify {
    /**
     * Rows are tried in order and the first match wins; a source ending in "/" is a package
     * prefix, any other is an exact class name that also covers its nested classes.
     */
    static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
        {"android/support/v4/view/MotionEventCompat", "androidx/core/view/MotionEventCompat"},
        {"android/support/v4/view/VelocityTrackerCompat", "androidx/core/view/VelocityTrackerCompat"},
        {"android/support/v4/view/ViewConfigurationCompat", "androidx/core/view/ViewConfigurationCompat"},
        {"android/support/v4/view/AccessibilityDelegateCompat", "androidx/core/view/AccessibilityDelegateCompat"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
        {"android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"},
        {"android/support/v4/widget/ViewDragHelper", "androidx/customview/widget/ViewDragHelper"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v4/app/ActivityCompat", "androidx/core/app/ActivityCompat"},
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
    };

    static String map(String name) {
        for (String[] m : MAP) {
            // For example "android/support/v4/view/ViewPager$LayoutParams" matches the ViewPager
            // row through "$" and becomes "androidx/viewpager/widget/ViewPager$LayoutParams",
            // while "android/support/v4/view/ViewPagerX" matches nothing.
            if (m[0].endsWith("/") ? name.startsWith(m[0]) : name.equals(m[0]) || name.startsWith(m[0] + "$")) {
                return m[1] + name.substring(m[0].length());
            }
        }
        return name;
    }

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        Remapper remapper = new Remapper() {
            @Override public String map(String name) { return Jetify.map(name); }
        };
        for (int i = 1; i < args.length; i++) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(args[i]))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    String n = e.getName();
                    // Signature files are dropped because rewritten class bytes would no longer
                    // match their digests.
                    if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                    byte[] data = zip.readAllBytes();
                    // ISO-8859-1 maps each byte to one char, so this substring test runs on the
                    // raw constant pool bytes without decoding errors.
                    if (n.endsWith(".class") && new String(data, "ISO-8859-1").contains("android/support/")) {
                        // Flags 0 keep the max stack values and frames as read instead of
                        // recomputing them.
                        ClassWriter w = new ClassWriter(0);
                        new ClassReader(data).accept(new ClassRemapper(w, remapper), 0);
                        data = w.toByteArray();
                    }
                    Path p = out.resolve(n);
                    // Also creates the output folder itself when an entry sits at the jar root.
                    Files.createDirectories(p.getParent());
                    Files.write(p, data);
                }
            }
        }
    }
}
