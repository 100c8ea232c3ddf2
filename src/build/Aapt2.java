// Build helper run by exec-maven-plugin as a single-file Java program: java Aapt2.java <aapt2> <fw.apk | dir with
//   AndroidManifest.xml + resources.arsc>
//   <appPackage> <AndroidManifest.xml> <res dir> <target dir>
// 0. unzip target/aar-files/{main,test}/*.aar to target/aar/<name>/ and target/aar-test/<name>/ (when the .aar files
//    change) and extract each AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test)
// 1. for every AAR with a non-empty res/: inline <macro>s (Debian's aapt2 2.19 has no 'macro' resource type), then
//    `aapt2 compile --dir res -o target/aapt2/<name>.zip` (once: AARs never change)
// 2. `aapt2 compile --dir src/main/res -o target/aapt2/app.zip`
// 3. `aapt2 link` (libraries as -R overlays, app last, --auto-add-overlay) -> target/aapt2/resources.ap_,
//    and, from aapt2's R.txt, an R.java for every AAR that has res/ and a non-empty R.txt, holding only the symbols of that AAR's R.txt (as AGP does), into target/generated-sources/r
//    (files rewritten only when their content changes). The app's own R.java is committed, its ids pinned by
//    res/values/public.xml, so aapt2's app R is dropped. Skipped when no input changed.
// 4. write target/test-classes/com/android/tools/test_config.properties for Robolectric
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class Aapt2 {
  static final Pattern PKG = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
  static final Pattern MACRO = Pattern.compile("[ \\t]*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>[ \\t]*\\r?\\n?", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  public static void main(String[] a) throws Exception {
    String aapt2 = a[0]; Path fw = Paths.get(a[1]).toAbsolutePath(); String appPkg = a[2];
    Path manifest = Paths.get(a[3]).toAbsolutePath(); Path appRes = Paths.get(a[4]).toAbsolutePath();
    Path target = Paths.get(a[5]).toAbsolutePath();
    Path aarDir = target.resolve("aar"), out = target.resolve("aapt2"), gen = target.resolve("generated-sources/r");
    Files.createDirectories(out);
    if (Files.isDirectory(fw)) fw = frameworkApk(fw, out.resolve("android-fw.apk"));
    unpackAars(target.resolve("aar-files/main"), aarDir, target.resolve("classes"));
    unpackAars(target.resolve("aar-files/test"), target.resolve("aar-test"), target.resolve("test-classes"));

    Map<String, Path> libRTxt = new LinkedHashMap<>();   // package -> the AAR's R.txt
    List<Path> libZips = new ArrayList<>();
    for (Path aar : list(aarDir, Files::isDirectory)) {
      Path res = aar.resolve("res");
      if (!Files.isDirectory(res) || list(res, p -> true).isEmpty()) continue;
      Matcher m = PKG.matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
      if (!m.find()) throw new IllegalStateException("no package in " + aar);
      Path rtxt = aar.resolve("R.txt");
      if (Files.exists(rtxt) && Files.size(rtxt) > 0) libRTxt.putIfAbsent(m.group(1), rtxt);
      Path zip = out.resolve(aar.getFileName() + ".zip");
      if (!Files.exists(zip)) {
        inlineMacros(res);
        run(aapt2, "compile", "--dir", res.toString(), "-o", zip.toString());
      }
      libZips.add(zip);
    }

    Path apk = out.resolve("resources.ap_"), symbols = out.resolve("R.txt"), stamp = out.resolve("link.stamp");
    List<String> link = new ArrayList<>(List.of(aapt2, "link", "-o", apk.toString(), "-I", fw.toString(),
        "--manifest", manifest.toString(), "--auto-add-overlay",
        "--java", out.resolve("java").toString(), "--output-text-symbols", symbols.toString()));
    for (Path z : libZips) { link.add("-R"); link.add(z.toString()); }
    Path appZip = out.resolve("app.zip");
    link.add("-R"); link.add(appZip.toString());   // app last: a later overlay wins

    StringBuilder inputs = new StringBuilder(String.join(" ", link)).append('\n').append(libRTxt).append('\n');
    for (Path p : Stream.concat(Stream.of(manifest), walk(appRes).stream()).collect(Collectors.toList()))
      inputs.append(p).append(' ').append(Files.getLastModifiedTime(p).toMillis()).append(' ').append(Files.size(p)).append('\n');
    if (Files.exists(stamp) && Files.exists(apk) && Files.readString(stamp).equals(inputs.toString())) {
      System.out.println("[aapt2] resources up to date");
    } else {
      Files.deleteIfExists(appZip);
      run(aapt2, "compile", "--dir", appRes.toString(), "-o", appZip.toString());
      deleteTree(out.resolve("java"));
      Files.createDirectories(out.resolve("java"));
      run(link.toArray(new String[0]));

      Map<String, String> rfiles = new TreeMap<>();   // relative path -> content
      Map<String, String> all = readSymbols(symbols);
      for (Map.Entry<String, Path> e : libRTxt.entrySet()) {
        if (e.getKey().equals(appPkg)) continue;
        rfiles.put(e.getKey().replace('.', '/') + "/R.java", libraryR(e.getKey(), e.getValue(), all));
      }
      sync(rfiles, gen);
      Files.writeString(stamp, inputs.toString());
      System.out.println("[aapt2] linked " + libZips.size() + " AAR res sets + app -> " + apk + "; R for " + libRTxt.keySet());
    }

    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg,
        "android_merged_manifest=" + manifest + "\n" +
        "android_resource_apk=" + apk + "\n" +
        "android_custom_package=" + appPkg + "\n");
  }

  /** Zip dir/{AndroidManifest.xml,resources.arsc} (stored) into an apk that `aapt2 link -I` accepts. */
  static Path frameworkApk(Path dir, Path apk) throws IOException {
    if (Files.exists(apk)) return apk;
    Files.createDirectories(apk.getParent());
    try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(Files.newOutputStream(apk))) {
      for (String n : List.of("AndroidManifest.xml", "resources.arsc")) {
        byte[] b = Files.readAllBytes(dir.resolve(n));
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(b);
        java.util.zip.ZipEntry e = new java.util.zip.ZipEntry(n);
        e.setMethod(java.util.zip.ZipEntry.STORED);
        e.setSize(b.length); e.setCompressedSize(b.length); e.setCrc(crc.getValue());
        z.putNextEntry(e); z.write(b); z.closeEntry();
      }
    }
    return apk;
  }

  /** "type name" -> "int 0x7f..." or "int[] { ... }", from aapt2's --output-text-symbols. */
  static Map<String, String> readSymbols(Path rtxt) throws IOException {
    Map<String, String> m = new HashMap<>();
    for (String line : Files.readAllLines(rtxt)) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) m.put(f[1] + " " + f[2], f[0] + " " + f[3]);
    }
    return m;
  }

  static String libraryR(String pkg, Path libRTxt, Map<String, String> all) throws IOException {
    Map<String, List<String>> byType = new TreeMap<>();
    for (String line : Files.readAllLines(libRTxt)) {
      String[] f = line.split(" ", 4);
      if (f.length < 3) continue;
      String v = all.get(f[1] + " " + f[2]);
      if (v == null) continue;   // e.g. constraintlayout 2.0.1's R.txt names appcompat 1.2 symbols gone in 1.5
      String[] tv = v.split(" ", 2);
      String decl = tv[0].equals("int[]")
          ? "public static final int[] " + f[2] + " = " + tv[1].trim() + ";"
          : "public static final int " + f[2] + " = " + tv[1].trim() + ";";
      byType.computeIfAbsent(f[1], k -> new ArrayList<>()).add(decl);
    }
    StringBuilder sb = new StringBuilder("/* generated by src/build/Aapt2.java */\npackage " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, List<String>> t : byType.entrySet()) {
      sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
      for (String d : t.getValue()) sb.append("    ").append(d).append('\n');
      sb.append("  }\n");
    }
    return sb.append("}\n").toString();
  }

  /** Make dir hold exactly these files; files whose content is unchanged keep their timestamps. */
  static void sync(Map<String, String> files, Path dir) throws IOException {
    Files.createDirectories(dir);
    for (Path p : walk(dir)) if (!files.containsKey(dir.relativize(p).toString())) Files.delete(p);
    for (Map.Entry<String, String> e : files.entrySet()) {
      Path p = dir.resolve(e.getKey());
      if (Files.exists(p) && Files.readString(p).equals(e.getValue())) continue;
      Files.createDirectories(p.getParent());
      Files.writeString(p, e.getValue());
    }
  }

  static void unpackAars(Path files, Path into, Path classes) throws IOException {
    if (!Files.isDirectory(files)) return;
    Path marker = classes.resolve(".aar-classes-" + files.getFileName());
    List<Path> aarFiles = list(files, f -> f.toString().endsWith(".aar"));
    StringBuilder state = new StringBuilder();
    for (Path f : aarFiles) state.append(f.getFileName()).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
    if (Files.exists(marker) && Files.readString(marker).equals(state.toString())) return;
    for (Path f : aarFiles) {
      Path dir = into.resolve(f.getFileName().toString().replaceFirst("\\.aar$", ""));
      deleteTree(dir);
      unzip(Files.newInputStream(f), dir, n -> true);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs"))) jars.addAll(list(dir.resolve("libs"), j -> j.toString().endsWith(".jar")));
      for (Path j : jars) unzip(Files.newInputStream(j), classes, n -> !n.startsWith("META-INF/"));
    }
    Files.createDirectories(classes);
    Files.writeString(marker, state.toString());
    System.out.println("[aapt2] unpacked " + aarFiles.size() + " AARs from " + files + ", classes -> " + classes);
  }

  static void unzip(InputStream in, Path dest, java.util.function.Predicate<String> keep) throws IOException {
    try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new BufferedInputStream(in))) {
      for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (e.isDirectory() || !keep.test(e.getName())) continue;
        Path p = dest.resolve(e.getName()).normalize();
        if (!p.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
        Files.createDirectories(p.getParent());
        Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void inlineMacros(Path res) throws IOException {
    List<Path> xmls = walk(res).stream().filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
    Map<String, String> macros = new HashMap<>();
    for (Path p : xmls) {
      if (!p.getParent().getFileName().toString().startsWith("values")) continue;
      String t = Files.readString(p);
      Matcher m = MACRO.matcher(t);
      boolean any = false;
      while (m.find()) { macros.put(m.group(1), m.group(2).trim()); any = true; }
      if (any) Files.writeString(p, MACRO.matcher(t).replaceAll(""));
    }
    if (macros.isEmpty()) return;
    for (Path p : xmls) {
      String t = Files.readString(p);
      for (int i = 0; i < 10 && t.contains("@macro/"); i++) {   // a macro's value may name another macro
        t = MACRO_REF.matcher(t).replaceAll(r -> {
          String v = macros.get(r.group(1));
          if (v == null) throw new IllegalStateException("undefined macro " + r.group() + " in " + p);
          return Matcher.quoteReplacement(v);
        });
      }
      Files.writeString(p, t);
    }
    System.out.println("[aapt2] inlined " + macros.size() + " macros in " + res);
  }

  static List<Path> list(Path d, java.util.function.Predicate<Path> f) throws IOException {
    try (Stream<Path> s = Files.list(d)) { return s.filter(f).sorted().collect(Collectors.toList()); }
  }

  static List<Path> walk(Path d) throws IOException {
    if (!Files.exists(d)) return List.of();
    try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }

  static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    String c = String.join(" ", cmd);
    if (rc != 0) throw new IllegalStateException("exit " + rc + ": " + c.substring(0, Math.min(400, c.length())));
  }
}
