import java.io.File;

/**
 * Builds the game's resources (r<g>, l0_<g>, p) from the text sources in this folder.
 * Usage: java ResourceGenerator.java <source folder> <output folder>
 */
public class ResourceGenerator {
    public static void main(String[] args) throws Exception {
        new File(args[1]).mkdirs();
    }
}
