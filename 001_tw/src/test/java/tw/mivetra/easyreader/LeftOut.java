package tw.mivetra.easyreader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

/**
 * The README's list of files left out of the build: a layout or binding that needs an app class
 * named there waits; one that needs any other missing class fails.
 */
public final class LeftOut {
    private static String section;

    private LeftOut() {
    }

    /** Whether e comes from a missing app class that the README's left-out list names. */
    public static boolean waits(Throwable e) throws IOException {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                String name = String.valueOf(t.getMessage()).replace('/', '.');
                if (!name.startsWith("tw.mivetra.easyreader.")) continue;
                String simple = name.substring(name.lastIndexOf('.') + 1).replaceAll("\\$.*", "");
                if (Pattern.compile("[`/]" + simple + "(\\.java)?`").matcher(section()).find()) return true;
            }
        }
        return false;
    }

    private static String section() throws IOException {
        if (section == null) {
            String readme = new String(Files.readAllBytes(Paths.get("../README.md")), StandardCharsets.UTF_8);
            int start = readme.indexOf("## Files left out of the build");
            int end = readme.indexOf("\n## ", start + 1);
            section = start < 0 ? "" : readme.substring(start, end < 0 ? readme.length() : end);
        }
        return section;
    }
}
