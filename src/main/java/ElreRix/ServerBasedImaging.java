/*
 * Checks whether a file decodes as an image, and copies a file into a local folder under a name
 * built from a table index, a record id and the file's extension.
 */
package ElreRix;

// The image server can't be had here: a folder, the image store (Constants.imageStoreDir), stands in for it.
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.imageio.ImageIO;

public class ServerBasedImaging {

    /**
     * Index for company logos; it becomes the file name prefix, giving names such as 0_42.png for
     * company 42.
     */
    public final int TableIndex_Cmp_Logo = 0;
    private final Constants constants;

    public ServerBasedImaging(Constants constants, boolean offlineMode) {
        this.constants = constants;
    }

    /**
     * Returns 1 when ImageIO decodes the file, 0 when the file is read but is no image format
     * ImageIO knows, and -1 when reading throws.
     */
    public int fileValidation(File imgFile) {
        try {
            return ImageIO.read(imgFile) != null ? 1 : 0;
        } catch (Exception e) {
            System.err.println("Image validation error: " + e);
            return -1;
        }
    }

    public boolean uploadToServer(int tableIndex, List<Integer> LIDs, int id, File imgFile) {
        String name = imgFile.getName();
        // Keeps the extension with its dot, taken after the last dot; a name without a dot gets no
        // extension.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        File target = new File(constants.imageStoreDir, tableIndex + "_" + id + ext);
        try {
            // Creates the store folder on first use. REPLACE_EXISTING lets a new image for the
            // same index and id overwrite the old file. This method copies any file; the logo test
            // shows the caller skipping a text file.
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(imgFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            System.err.println("Image upload error: " + e);
            return false;
        }
    }
}
