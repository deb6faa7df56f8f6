package seltato;

import java.io.File;

/**
 * Maps a file path to the name of its resource in a JAR.
 */
public final class ResourcePaths {

    public static String resolve(String fullPath) {
        // Keeps only the last name element, so "a/x" and "b/x" give the same name.
        return new File(fullPath).getName();
    }
}
