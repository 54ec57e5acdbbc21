/*
 * Drops one print job, as a UTF-8 file, into a folder under the app's files dir.
 */
package pt.torvelio.emissorfiscal;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PrintQueue {
    /**
     * Queues text as a file in the files dir's folder. The print worker polls that folder, so the
     * file is written in the cache dir and moved in once whole.
     */
    public static void add(Context context, String text, String fileName, String folder) throws IOException {
        // folder is joined to the path by string concatenation, so it must begin with a separator,
        // as "/printer/" does.
        File dir = new File(context.getFilesDir() + folder);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File part = new File(context.getCacheDir(), fileName + ".part");

        try (FileOutputStream fos = new FileOutputStream(part)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
        }

        // If the move fails, the caller gets an IOException and the .part file stays in the cache
        // dir.
        if (!part.renameTo(new File(dir, fileName))) {
            throw new IOException("Could not queue " + fileName);
        }
    }
}
