/*
 * Reads each AAR named after the output folder as a zip, picks out its embedded jars, and writes
 * every jar's entries as files under that folder. main finds the jars and copyEntries unpacks one
 * jar at a time, so a later jar or AAR overwrites same-named files from an earlier one.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR's classes on a class path, so this copies the entries of each
 * AAR's classes.jar and libs/*.jar into the output folder (target/classes).
 * Usage: java UnpackAars.java OUTPUT_DIR AAR...
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        for (int i = 1; i < args.length; i++) {
            try (ZipFile aar = new ZipFile(args[i])) {
                Enumeration<? extends ZipEntry> entries = aar.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        // The nested jar is read whole into memory so that copyEntries can walk it
                        // as a zip stream of its own.
                        byte[] jar = aar.getInputStream(e).readAllBytes();
                        copyEntries(new ByteArrayInputStream(jar), out);
                    }
                }
            }
        }
    }

    private static void copyEntries(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Anything under META-INF, such as a manifest or signature files, is left out of
                // the output folder.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path target = out.resolve(e.getName());
                Files.createDirectories(target.getParent());
                // Files.copy reads only the current entry from the ZipInputStream;
                // REPLACE_EXISTING lets a duplicate class replace the copy already written.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
