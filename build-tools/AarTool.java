import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Build helper, run by the JDK's single-file source launcher (java AarTool.java ...), no compile step.
 * Maven's own unpackers (dependency:unpack-dependencies, assembly) fail on AARs with
 * "No such archiver: 'aar'", so the two things Maven cannot do with an AAR are done here.
 *
 *   java AarTool.java classes OUT_DIR AAR_PATH_LIST
 *       Extracts the entries of classes.jar and libs/*.jar of every AAR into OUT_DIR (first AAR wins on a
 *       duplicate entry). META-INF/MANIFEST.MF, signatures and module-info.class are skipped;
 *       META-INF/*.kotlin_module files are kept (kotlinc needs them to see top-level functions).
 *
 *   java AarTool.java res OUT_DIR AAR_PATH_LIST
 *       Extracts res/ and AndroidManifest.xml of every AAR into OUT_DIR/NNN-name/ and writes
 *       OUT_DIR/aapt.properties with
 *         aapt.res.args       = -S OUT_DIR/000-x/res -S OUT_DIR/001-y/res ...   (AARs that have res/)
 *         aapt.extra.packages = the manifest packages of AARs whose R.txt is not empty, ':'-separated
 *         aar.assets.args     = -A ... for AARs that ship assets/
 *       values*.xml files are rewritten for aapt v1: <id name="x"/> becomes <item type="id" name="x"/>,
 *       and <attr name="android:lStar"/> becomes a local attribute android_lStar.
 *       The -S order is the order of AAR_PATH_LIST, i.e. Maven's dependency order (a library before
 *       the libraries it depends on), which is the priority order aapt gives to -S directories.
 *
 * AAR_PATH_LIST is a path list as printed by dependency:build-classpath -DincludeTypes=aar.
 */
public class AarTool {
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java AarTool.java classes|res OUT_DIR AAR_PATH_LIST");
            System.exit(2);
        }
        String mode = args[0];
        Path out = Paths.get(args[1]).toAbsolutePath();
        List<Path> aars = new ArrayList<>();
        for (String p : args[2].split(File.pathSeparator)) {
            if (!p.isBlank() && p.endsWith(".aar")) aars.add(Paths.get(p.trim()));
        }
        Files.createDirectories(out);
        if (mode.equals("classes")) classes(out, aars);
        else if (mode.equals("res")) res(out, aars);
        else throw new IllegalArgumentException(mode);
    }

    static void classes(Path out, List<Path> aars) throws IOException {
        Set<String> seen = new HashSet<>();
        int files = 0;
        for (Path aar : aars) {
            try (ZipFile zf = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (ZipInputStream jar = new ZipInputStream(zf.getInputStream(e))) {
                            for (ZipEntry je; (je = jar.getNextEntry()) != null; ) {
                                String jn = je.getName();
                                if (je.isDirectory() || skipClassEntry(jn) || !seen.add(jn)) continue;
                                Path dest = safe(out, jn);
                                Files.createDirectories(dest.getParent());
                                Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                                files++;
                            }
                        }
                    }
                }
            }
        }
        System.out.println("[AarTool] " + aars.size() + " AARs -> " + files + " files in " + out);
    }

    static boolean skipClassEntry(String n) {
        String u = n.toUpperCase(Locale.ROOT);
        return u.equals("META-INF/MANIFEST.MF") || u.endsWith(".SF") || u.endsWith(".RSA") || u.endsWith(".DSA")
            || n.endsWith("module-info.class");
    }

    static void res(Path out, List<Path> aars) throws Exception {
        StringBuilder resArgs = new StringBuilder(), assetArgs = new StringBuilder();
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        int i = 0;
        for (Path aar : aars) {
            String name = String.format("%03d-%s", i++, aar.getFileName().toString().replaceAll("\\.aar$", ""));
            Path dir = out.resolve(name);
            boolean hasRes = false, hasAssets = false, hasSymbols = false;
            String pkg = null;
            try (ZipFile zf = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml")) {
                        Path dest = safe(dir, n);
                        Files.createDirectories(dest.getParent());
                        try (InputStream in = zf.getInputStream(e)) {
                            if (n.matches("res/values[^/]*/[^/]+\\.xml")) {
                                Files.writeString(dest, forAaptV1(new String(in.readAllBytes(), "UTF-8")));
                            } else {
                                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        hasRes |= n.startsWith("res/");
                        hasAssets |= n.startsWith("assets/");
                    } else if (n.equals("R.txt")) {
                        hasSymbols = e.getSize() != 0;
                    }
                }
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                pkg = f.newDocumentBuilder().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
            }
            if (hasRes) resArgs.append(" -S ").append(dir.resolve("res"));
            if (hasAssets) assetArgs.append(" -A ").append(dir.resolve("assets"));
            if ((hasSymbols || hasRes) && pkg != null && !pkg.isEmpty()) packages.add(pkg);
        }
        Properties p = new Properties();
        p.setProperty("aapt.res.args", resArgs.toString().trim());
        p.setProperty("aar.assets.args", assetArgs.toString().trim());
        p.setProperty("aapt.extra.packages", String.join(":", packages));
        try (Writer w = Files.newBufferedWriter(out.resolve("aapt.properties"))) {
            p.store(w, "written by AarTool.java");
        }
        System.out.println("[AarTool] " + aars.size() + " AARs, " + packages.size() + " R packages -> " + out.resolve("aapt.properties"));
    }

    /**
     * AARs are built for aapt2, which accepts {@code <id name="x"/>} in values; aapt v1 only knows
     * {@code <item type="id" name="x"/>} ("Found tag id where item is expected").
     */
    static String forAaptV1(String xml) {
        // android:lStar (API 31) is unknown to Debian's framework-res.apk (API 29); aapt derives the same
        // R field name (ColorStateListItem_android_lStar) from this local attribute
        return xml.replaceAll("<id(\\s+)name=", "<item type=\"id\"$1name=").replace("</id>", "</item>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
    }

    static Path safe(Path root, String entry) throws IOException {
        Path p = root.resolve(entry).normalize();
        if (!p.startsWith(root)) throw new IOException("bad zip entry " + entry);
        return p;
    }
}
