/*
 * Build step (run by maven-antrun at generate-sources): unpacks each AAR's classes.jar and libs/*.jar
 * into a class folder, and writes the library R classes that the AARs' code reads at run time, from
 * each AAR's R.txt (package from its AndroidManifest.xml). R.txt holds 0x0 ids, so every resource
 * name gets one unique non-zero id (0x7fTTNNNN), shared by all libraries as in a linked app.
 * Usage: java UnpackAars.java <aar folder> <class folder> [<aar folder> <class folder> ...]
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Resource ids are handed out in the order names are met, so they depend on the order of
 * arguments, of AARs and of lines in each R.txt.
 */
public class UnpackAars {
    /**
     * Maps "type/name" to its id. It is static, so it spans every AAR and every folder pair of one
     * run, and a name two libraries both declare gets one id.
     */
    static final Map<String, Integer> ids = new HashMap<>();
    /**
     * Maps a resource type to its type byte, handed out from 0x20 upward in the order types are
     * first met.
     */
    static final Map<String, Integer> typeIds = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Arguments are read in pairs; a last argument without a partner is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            File[] aars = new File(args[i]).listFiles((d, n) -> n.endsWith(".aar"));
            // listFiles gives null when the folder is missing or is not a directory, and that pair
            // is then skipped.
            if (aars == null) continue;
            // Sorting fixes the order in which ids are handed out and in which unpacked entries
            // overwrite each other, so both repeat from run to run.
            Arrays.sort(aars);
            Path out = Paths.get(args[i + 1]);
            Files.createDirectories(out);
            Path rSources = Files.createTempDirectory("aar-r");
            List<File> rFiles = new ArrayList<>();
            for (File aar : aars) {
                try (ZipFile zip = new ZipFile(aar)) {
                    String pkg = null;
                    String rTxt = null;
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), out);
                        } else if (n.equals("AndroidManifest.xml")) {
                            // With no package attribute pkg stays null, and the check below writes
                            // no R class for this AAR.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                            if (m.find()) pkg = m.group(1);
                        } else if (n.equals("R.txt")) {
                            rTxt = read(zip.getInputStream(e));
                        }
                    }
                    if (pkg != null && rTxt != null && !rTxt.isBlank()) rFiles.add(writeR(rSources, pkg, rTxt));
                }
            }
            if (!rFiles.isEmpty()) {
                JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
                // The R classes are compiled for Java 8 straight into the class folder, beside the
                // unpacked library classes.
                List<String> opts = new ArrayList<>(List.of("-d", out.toString(), "--release", "8", "-nowarn"));
                for (File f : rFiles) opts.add(f.getPath());
                if (javac.run(null, null, null, opts.toArray(new String[0])) != 0) throw new IllegalStateException("R classes");
            }
        }
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // META-INF entries are left out, so no jar's manifest or signature files reach the
            // class folder.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path target = out.resolve(e.getName()).normalize();
            // An entry whose normalised path leaves the class folder, such as one starting with
            // ../, is skipped.
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            // Copies only the current entry's bytes. A file an earlier jar wrote is replaced, so
            // with sorted AARs the later one wins.
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), "UTF-8");
    }

    /** R.txt lines: "int type name 0x0" or "int[] styleable name { ... }". */
    static File writeR(Path dir, String pkg, String rTxt) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            // The split stops at four parts, so an int[] line keeps its whole brace list in p[3].
            // Blank lines have fewer parts and are dropped below.
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            StringBuilder sb = types.computeIfAbsent(p[1], k -> new StringBuilder());
            if (p[0].equals("int[]")) {
                // The array length is the number of comma-separated ids: "{ 0x0, 0x0 }" gives 2
                // and "{ }" gives 0. The entries stay zero.
                int count = p[3].replaceAll("[{}\\s]", "").isEmpty() ? 0 : p[3].split(",").length;
                sb.append("    public static int[] ").append(p[2]).append(" = new int[").append(count).append("];\n");
            } else if (p[1].equals("styleable")) {
                // A styleable int is an index into its array, so R.txt's value is kept.
                sb.append("    public static int ").append(p[2]).append(" = ").append(p[3]).append(";\n");
            } else {
                sb.append("    public static int ").append(p[2]).append(" = ").append(idOf(p[1], p[2])).append(";\n");
            }
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        src.append("}\n");
        Path file = dir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.toString());
        return file.toFile();
    }

    static int idOf(String type, String name) {
        // typeIds.size() is read before the new type is stored, so the first type gets 0x20 and
        // the second 0x21.
        int t = typeIds.computeIfAbsent(type, k -> 0x20 + typeIds.size());
        // The entry number is how many names of this type are already stored. If drawable is the
        // first type, its first name gets 0x7f200000 and its next 0x7f200001. A name seen before
        // returns its stored id.
        return ids.computeIfAbsent(type + "/" + name, k -> 0x7f000000 | (t << 16) | (int) ids.keySet().stream().filter(s -> s.startsWith(type + "/")).count());
    }
}
