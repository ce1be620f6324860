/*
 * Reads the named resource through the loader as trimmed UTF-8 text, or returns "Unknown" when it
 * is missing or unreadable. A leading slash is dropped because ClassLoader resource names have
 * none.
 */
package spry.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads a version resource. */
public class VersionFile {

    public static String getVersionFromLoader(ClassLoader loader, String resource) {
        try (InputStream in = loader.getResourceAsStream(resource.startsWith("/") ? resource.substring(1) : resource)) {
            return in == null ? "Unknown" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "Unknown";
        }
    }
}
