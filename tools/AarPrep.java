/*
 * Turns the AAR lists in aars.txt and test-aars.txt into unpacked classes, patched resource
 * folders, aapt's resources.ap_ and R.txt, and compiled R classes under the build directory. main
 * runs the steps in a fixed order: unpacking (skipped while the stamp matches), the forward id
 * file, aapt, R source writing and compiling, then the native library. Three checks let repeated
 * runs skip or redo work: the stamp file, the saved copy of aapt's R.txt and the native library's
 * timestamp. Any external command or javac run that fails stops the build with an
 * IllegalStateException.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build step run by Maven in generate-sources (java tools/AarPrep.java BASEDIR BUILDDIR).
 * Maven puts no AAR on a classpath, and Debian's aapt v1 is the only resource compiler here, so this:
 * 1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs into target/test-classes);
 * 2. copies each AAR's res/ aside, rewriting the few newer forms aapt v1 rejects;
 * 3. runs aapt over the app's res and the libraries' res: resources.ap_ for Robolectric and R.txt;
 * 4. writes the app's R (com.zenrelix.voicerecorder and com.zenrelix.cookieeu) and each library's R, trimmed
 *    to the symbols of that library's R.txt, and compiles them into target/classes;
 * 5. builds the mp3lame JNI glue (stubs/mp3lame) against Debian's libmp3lame into target/native.
 */
public class AarPrep {
    /**
     * Passed to aapt as -I, so the app's and libraries' android: references resolve against the
     * platform resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Each of these gets an R with every symbol; a library whose manifest package equals one of
     * them is skipped later, so no trimmed R overwrites it.
     */
    static final String[] APP_PACKAGES = {"com.zenrelix.voicerecorder", "com.zenrelix.cookieeu"};

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), build = Paths.get(args[1]);
        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        List<Path> aars = readList(build.resolve("aars.txt"));
        List<Path> testAars = new ArrayList<>(readList(build.resolve("test-aars.txt")));
        // An AAR on both lists is unpacked only into target/classes, not a second time into
        // test-classes.
        testAars.removeAll(aars);

        // Built from the lists' toString, so adding, removing or reordering any AAR changes it;
        // for example [a.aar] and [] give "[a.aar]|[]".
        String stamp = aars + "|" + testAars;
        Path stampFile = build.resolve("aar-stamp.txt");
        // A missing NotificationCompat.class also forces unpacking, e.g. after target/classes was
        // cleaned while aar-stamp.txt remained.
        boolean fresh = !Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp)
                || !Files.exists(classes.resolve("androidx/core/app/NotificationCompat.class"));
        Path libRes = build.resolve("aar-res");
        Map<String, Path> libs = new LinkedHashMap<>(); // package -> R.txt
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replace(".aar", "");
            Path out = libRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                if (fresh) {
                    // Clears the library's earlier res and R.txt so files dropped by a newer AAR
                    // do not linger; classes are not cleared, only overwritten.
                    deleteTree(out);
                    unpackJars(zip, classes);
                    unpackRes(zip, out.resolve("res"));
                    copyEntry(zip, "R.txt", out.resolve("R.txt"));
                }
                // Read on every run, even when unpacking is skipped, because libs and resDirs are
                // rebuilt from scratch each time.
                String pkg = manifestPackage(zip);
                if (Files.isDirectory(out.resolve("res")) && hasFiles(out.resolve("res"))) resDirs.add(out.resolve("res"));
                // Keyed by package: two AARs with the same package leave the later one's R.txt
                // under the earlier one's position in the map.
                if (pkg != null && Files.exists(out.resolve("R.txt"))) libs.put(pkg, out.resolve("R.txt"));
            }
        }
        if (fresh) {
            for (Path aar : testAars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    unpackJars(zip, testClasses);
                }
            }
            // Written only after all unpacking succeeded; an exception above skips this write.
            Files.writeString(stampFile, stamp);
        }

        // aapt: the app's res first, so that it wins over the libraries'.
        Path gen = build.resolve("aapt-gen");
        // Cleared so aapt's R.txt and R.java come only from this run.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path ids = build.resolve("aar-ids/res");
        writeForwardIds(resDirs, ids.resolve("values/ids.xml"));
        // --output-text-symbols puts R.txt into gen, which is read back right after aapt finishes;
        // -F writes the packaged resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "--output-text-symbols", gen.toString(), "-J", gen.toString(),
                "-F", build.resolve("resources.ap_").toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // The forward id folder goes last, after the app's and every library's res.
        cmd.add("-S"); cmd.add(ids.toString());
        Path assets = base.resolve("src/main/assets");
        Files.createDirectories(assets.getParent());
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Runs with the project folder as working directory; a non-zero exit aborts the build.
        run(cmd, base);

        // R classes: the app's in full, each library's trimmed to its own R.txt.
        List<String> symbols = Files.readAllLines(gen.resolve("R.txt"));
        // The app's classes inline R's ids: when they change, its classes are compiled again.
        Path lastSymbols = build.resolve("R.txt");
        // Also true on the first run, when no saved copy exists; deleting com/zenrelix makes Maven
        // compile those classes again with the new ids.
        if (!Files.exists(lastSymbols) || !Files.readAllLines(lastSymbols).equals(symbols)) {
            deleteTree(classes.resolve("com/zenrelix"));
            Files.copy(gen.resolve("R.txt"), lastSymbols, StandardCopyOption.REPLACE_EXISTING);
        }
        Path rSrc = build.resolve("r-src");
        deleteTree(rSrc);
        // A null keep set writes every symbol into the app's R.
        for (String pkg : APP_PACKAGES) writeR(rSrc, pkg, symbols, null);
        for (Map.Entry<String, Path> lib : libs.entrySet()) {
            if (Arrays.asList(APP_PACKAGES).contains(lib.getKey())) continue;
            Set<String> own = new HashSet<>();
            // Collects "type/name" from the library's own R.txt, e.g. "int color primary
            // 0x7f030001" gives "color/primary".
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] p = line.split(" ", 4);
                if (p.length >= 3) own.add(p[1] + "/" + p[2]);
            }
            writeR(rSrc, lib.getKey(), symbols, own);
        }
        // All R sources are compiled in one javac call straight into target/classes.
        compile(rSrc, classes);

        buildNative(base, build);
    }

    /**
     * A missing file gives an empty list; entries are split on the platform path separator, so
     * "a.aar:b.aar" on Linux gives two paths and blank parts are dropped.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) out.add(Paths.get(s.trim()));
        }
        return out;
    }

    static void unpackJars(ZipFile zip, Path dest) throws IOException {
        // Every jar lands in the same tree, so a class present in two jars keeps the copy written
        // last.
        for (ZipEntry e : Collections.list(zip.entries())) {
            if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) {
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                    ZipEntry c;
                    while ((c = jar.getNextEntry()) != null) {
                        if (c.isDirectory() || c.getName().startsWith("META-INF/")) continue;
                        // An entry whose normalized path leaves dest, such as "../x.class", is
                        // skipped.
                        Path target = dest.resolve(c.getName()).normalize();
                        if (!target.startsWith(dest)) continue;
                        Files.createDirectories(target.getParent());
                        // Copies only the bytes of the current entry, since the ZipInputStream
                        // stops at the entry's end.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Turns <id name="foo"/> into <item type="id" name="foo"/>.
     */
    static final Pattern ID_ELEMENT = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches a whole opening attr tag naming an android: attribute; its format is removed, so
     * <attr name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\s[^>]*name=\"android:[^>]*>");

    static void unpackRes(ZipFile zip, Path dest) throws IOException {
        for (ZipEntry e : Collections.list(zip.entries())) {
            if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
            // Drops the leading "res/", so "res/layout/a.xml" lands at dest/layout/a.xml.
            Path target = dest.resolve(e.getName().substring(4)).normalize();
            if (!target.startsWith(dest)) continue;
            Files.createDirectories(target.getParent());
            byte[] data = zip.getInputStream(e).readAllBytes();
            // Only values files such as res/values-v21/styles.xml are rewritten; layouts and
            // drawables are copied byte for byte.
            if (e.getName().endsWith(".xml") && e.getName().contains("/values")) {
                String xml = new String(data, StandardCharsets.UTF_8);
                xml = ID_ELEMENT.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
                Matcher m = ANDROID_ATTR.matcher(xml);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\sformat=\"[^\"]*\"", "")));
                xml = m.appendTail(sb).toString();
                data = xml.getBytes(StandardCharsets.UTF_8);
            }
            Files.write(target, data);
        }
    }

    static void copyEntry(ZipFile zip, String name, Path dest) throws IOException {
        ZipEntry e = zip.getEntry(name);
        // With no such entry dest is not created, and main then leaves this library out of libs.
        if (e == null) return;
        Files.createDirectories(dest.getParent());
        Files.copy(zip.getInputStream(e), dest, StandardCopyOption.REPLACE_EXISTING);
    }

    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry e = zip.getEntry("AndroidManifest.xml");
        if (e == null) return null;
        // The manifest inside an AAR is read as plain text; the first package attribute found
        // wins, and none gives null.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /** aapt v1 wants every @+id that a library's layout names forward declared: one values file of ids. */
    static void writeForwardIds(List<Path> resDirs, Path out) throws IOException {
        // A TreeSet merges duplicates and sorts names, so the file only changes when the set of
        // ids does; every XML file is scanned, not just layouts, and "@+id/toolbar" yields <item
        // type="id" name="toolbar"/>.
        Set<String> names = new TreeSet<>();
        Pattern p = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path res : resDirs) {
            try (var files = Files.walk(res)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    if (!f.toString().endsWith(".xml")) continue;
                    Matcher m = p.matcher(Files.readString(f));
                    while (m.find()) names.add(m.group(1));
                }
            }
        }
        Files.createDirectories(out.getParent());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String n : names) sb.append("    <item type=\"id\" name=\"").append(n).append("\"/>\n");
        // With no library res the file still holds an empty resources element.
        Files.writeString(out, sb.append("</resources>\n").toString());
    }

    /**
     * Every value comes from the app's R.txt, even for a library's R, so library code sees the ids
     * aapt put into resources.ap_; keep only decides which names appear.
     */
    static void writeR(Path root, String pkg, List<String> symbols, Set<String> keep) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : symbols) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String type = p[1], name = p[2];
            if (keep != null) {
                String key = type + "/" + name;
                if (!keep.contains(key) && !(type.equals("styleable") && keep.contains("styleable/" + name))) continue;
            }
            // Styleable arrays keep aapt's "{ ... }" value as it is, which Java accepts as an
            // array initializer.
            String jtype = p[0].equals("int[]") ? "int[]" : "int";
            // The TreeMap sorts the nested classes by resource type name.
            types.computeIfAbsent(type, k -> new StringBuilder())
                    .append("    public static final ").append(jtype).append(' ').append(name).append(" = ")
                    .append(p[3]).append(";\n");
        }
        StringBuilder sb = new StringBuilder("/* Written by tools/AarPrep.java from aapt's R.txt. */\npackage " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        sb.append("}\n");
        Path file = root.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    static void compile(Path src, Path classes) throws IOException {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        List<String> files = new ArrayList<>();
        try (var walk = Files.walk(src)) {
            walk.filter(f -> f.toString().endsWith(".java")).forEach(f -> files.add(f.toString()));
        }
        List<String> args = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        args.addAll(files);
        // Compiler messages go to the standard streams; any non-zero result stops the build.
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) throw new IllegalStateException("R classes did not compile");
    }

    static void buildNative(Path base, Path build) throws Exception {
        Path c = base.resolve("stubs/mp3lame/mp3lame.c");
        // No JNI source means no native library is built.
        if (!Files.exists(c)) return;
        Path so = build.resolve("native/libmp3lame.so");
        // Rebuilt only when the .so is missing or not newer than mp3lame.c.
        if (Files.exists(so) && Files.getLastModifiedTime(so).compareTo(Files.getLastModifiedTime(c)) > 0) return;
        Files.createDirectories(so.getParent());
        String home = System.getProperty("java.home");
        // The include folders under java.home supply jni.h and its Linux header, so this needs a
        // JDK layout; -lmp3lame links the system library.
        run(List.of("gcc", "-shared", "-fPIC", "-O2", "-I" + home + "/include", "-I" + home + "/include/linux",
                c.toString(), "-o", so.toString(), "-lmp3lame"), base);
    }

    static void run(List<String> cmd, Path dir) throws Exception {
        // inheritIO sends the tool's output into Maven's log.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
        // The message names only the first two words, e.g. "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse order puts each path after its children, so files are deleted before their
            // folders; failed deletes are ignored.
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
