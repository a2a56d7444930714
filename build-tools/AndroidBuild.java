/*
 * Makes AAR dependencies usable by javac and Robolectric, then runs aapt once. main clears
 * target/aar-res and passes each main AAR, in sorted order, to unpack. unpack merges the AAR's
 * jars into classes, copies its res with adjustments and returns its manifest package. Test AARs
 * only add jars to test-classes. The collected res folders become extra -S inputs and the packages
 * become --extra-packages, so aapt writes an R class for each of them into generated-sources/r.
 * args[0] is the target directory; the other paths are relative to the working directory.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin (JDK only, single-file launch): Maven puts no AAR on a class
 * path, so each AAR copied to target/aar/{main,test} gets its classes.jar and libs/*.jar unzipped
 * into target/classes or target/test-classes. The main AARs' res is copied for aapt 1 (which links
 * against API 29), and one aapt run generates R for the app, Cordova and each library and writes
 * the resource apk that Robolectric reads.
 */
public class AndroidBuild {
    /**
     * For values-v31 this captures 31, which unpack compares with 29; folder names without a -vN
     * suffix never match.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path libRes = target.resolve("aar-res");
        deleteTree(libRes);
        List<String> packages = new ArrayList<>();
        // Earlier -S folders win on conflicts, so the app's res overrides any library's, and
        // --auto-add-overlay lets the later folders add resources the app lacks.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", "src/main/res"));
        // Sorted input keeps the -S and --extra-packages order the same between runs.
        for (Path aar : list(target.resolve("aar/main"))) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = libRes.resolve(name);
            String pkg = unpack(aar, target.resolve("classes"), res);
            // Several AARs may declare one package; keeping it once avoids listing the same R
            // package twice.
            if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
            // Only AARs with at least one kept res file get a -S entry, because unpack creates the
            // folder on its first write.
            if (Files.isDirectory(res)) { aapt.add("-S"); aapt.add(res.toString()); }
        }
        for (Path aar : list(target.resolve("aar/test"))) {
            unpack(aar, target.resolve("test-classes"), null);
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        aapt.addAll(Arrays.asList("-A", "src/main/assets", "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        // A non-zero exit fails the build with the full aapt command in the message.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + aapt);
    }

    /**
     * A missing folder yields an empty list, so a build without test AARs still runs.
     */
    static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (Files.isDirectory(dir)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path p : ds) out.add(p);
        }
        Collections.sort(out);
        return out;
    }

    /** Unzips the AAR's jars into classes and its res (adjusted) into res; returns its package. */
    static String unpack(Path aar, Path classes, Path res) throws IOException {
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String n = entry.getName();
                if (entry.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipJar(zip.getInputStream(entry), classes);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (res != null && n.startsWith("res/")) {
                    String[] parts = n.split("/");
                    Matcher v = VERSION_QUALIFIER.matcher(parts[1]);
                    // For example, files under values-v31 are skipped (31 > 29), while values-v21
                    // and plain values are kept.
                    if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                    byte[] data = zip.getInputStream(entry).readAllBytes();
                    if (n.endsWith(".xml")) {
                        // Only exact text matches change: <id name="a"/> becomes <item type="id"
                        // name="a"/>, and the bare android:lStar attr becomes a local float attr
                        // named android_lStar.
                        String xml = new String(data, StandardCharsets.UTF_8)
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                        data = xml.getBytes(StandardCharsets.UTF_8);
                    }
                    // Drops the res/ prefix, so res/values/x.xml is written to <res>/values/x.xml.
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    Files.write(out, data);
                }
            }
        }
        return pkg;
    }

    static void unzipJar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // Copies just this entry, because ZipInputStream ends the stream at the entry
                // boundary; REPLACE_EXISTING lets a later jar overwrite a class that is already
                // extracted.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parent directory; the result of each
            // delete is not checked.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
