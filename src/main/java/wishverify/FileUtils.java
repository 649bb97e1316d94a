package wishverify;

import java.io.File;

public class FileUtils {
    /**
     * Deletes the file; a null file is allowed and does nothing.
     */
    public static void delete(File file) {
        if (file != null) {
            // A file that is missing or can't be deleted is left as is, with no error.
            file.delete();
        }
    }
}
