/*
 * Unpacks the classes inside Android library archives into plain folders. main reads its arguments
 * as pairs of folder and path list, unpackAar opens each archive and passes each classes.jar or
 * libs jar stream to unpackJar, and unpackJar writes the files it keeps from that jar under the
 * folder.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: copies the classes of each AAR's classes.jar (and libs/*.jar) into a class folder,
 * because Maven puts no AAR on a class path. Arguments: pairs of (output folder, AAR path list).
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // Steps by pairs, so an odd last argument has no list and is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path out = Path.of(args[i]);
            for (String aar : args[i + 1].split(File.pathSeparator)) {
                // Blank pieces are skipped, and so are values that still start with ${, as an
                // unfilled Maven property would.
                if (!aar.isBlank() && !aar.startsWith("${")) {
                    unpackAar(new File(aar), out);
                }
            }
        }
    }

    static void unpackAar(File aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        unpackJar(in, out);
                    }
                }
            }
        }
    }

    static void unpackJar(InputStream jar, Path out) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            String name = entry.getName();
            boolean signature = name.startsWith("META-INF/")
                    && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"));
            // Directory entries, signature files and the manifest are not written.
            if (entry.isDirectory() || signature || name.equals("META-INF/MANIFEST.MF")) {
                continue;
            }
            Path target = out.resolve(name);
            // Directory entries were skipped, so parent folders are made here.
            Files.createDirectories(target.getParent());
            // A path written by an earlier jar is overwritten, so the last jar unpacked wins.
            Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
