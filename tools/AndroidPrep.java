import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (JDK only): pours every AAR's classes.jar and libs/*.jar into
 * target/classes (test AARs into target/test-classes), unpacks their res/ for aapt, runs
 * Debian's aapt to make the R classes and the resource package (.ap_, with the assets), and
 * writes the test_config.properties by which Robolectric finds the manifest and resources.
 * Usage: java AndroidPrep.java <project dir> <framework-res.apk>
 */
public class AndroidPrep {
    static final String APP_PACKAGE = "ca.zenleren.voicebible";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        Path mainAars = target.resolve("aar/main"), allAars = target.resolve("aar/all");
        Path resRoot = target.resolve("aar-res");
        Set<String> main = names(mainAars);
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (String aar : names(allAars)) {
            Path into = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            Path res = resRoot.resolve(aar.replace(".aar", ""));
            String pkg = unpack(allAars.resolve(aar), into, res);
            if (pkg != null && !pkg.equals(APP_PACKAGE) && !packages.contains(pkg)) packages.add(pkg);
            if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res"));
        }
        // Robolectric reads this manifest: the build placeholder filled in, the API 31 attribute
        // that framework-res (API 29) lacks left out, and the activity that createComposeRule()
        // starts declared (as ui-test-manifest would merge it).
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"))
            .replace("${applicationId}", APP_PACKAGE)
            .replaceAll("\\s*android:dataExtractionRules=\"[^\"]*\"", "")
            .replace("</application>", "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"false\"/>\n    </application>");
        Path merged = target.resolve("merged/AndroidManifest.xml");
        Files.createDirectories(merged.getParent());
        Files.writeString(merged, manifest);

        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("app.ap_");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-J", gen.toString(),
            "--auto-add-overlay", "-I", args[1], "-M", merged.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-A", target.resolve("assets").toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's R stays the committed src/main/java R.java; public.xml gives aapt its ids.
        Files.deleteIfExists(gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + merged
            + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    static Set<String> names(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /** Unpacks one AAR; returns its package name. */
    static String unpack(Path aar, Path classes, Path res) throws IOException {
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { pourJar(in, classes); }
                } else if (n.startsWith("res/")) {
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (n.startsWith("res/values") && n.endsWith(".xml")) data = rewrite(new String(data, "UTF-8")).getBytes("UTF-8");
                    Path f = res.resolve(n);
                    Files.createDirectories(f.getParent());
                    Files.write(f, data);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        return pkg;
    }

    /** aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar. */
    static String rewrite(String xml) {
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                  .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
    }

    static void pourJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/versions/")) continue;
            Path f = classes.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
