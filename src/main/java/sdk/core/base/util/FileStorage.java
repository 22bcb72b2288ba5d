package sdk.core.base.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the licence file. A relative path is taken inside the app's files directory;
 * the licence fetched from the server is kept in {@link #defaultFilePath(Context)}.
 */
public final class FileStorage {

    /** Name of the kept licence file inside {@code context.getFilesDir()}. */
    private static final String DEFAULT_FILE_NAME = "qnsdk_licence.dat";

    private FileStorage() {
    }

    public static boolean fileExists(Context context, String path) {
        File file = fileOf(context, path);
        return file != null && file.isFile();
    }

    /** @return the whole file as UTF-8 text, or empty text when it is missing or cannot be read */
    public static String readFile(Context context, String path) {
        File file = fileOf(context, path);
        if (file == null || !file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (IOException e) {
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /** The whole stream as UTF-8 text (the licence file, or the licence server's answer). */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Replaces the file at {@link #defaultFilePath(Context)} through a temporary file (UTF-8). */
    public static boolean writeFile(Context context, String content) {
        if (context == null || content == null) {
            return false;
        }
        File target = new File(defaultFilePath(context));
        File temp = new File(target.getPath() + ".tmp");
        OutputStream out = null;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            out = new FileOutputStream(temp);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.close();
            out = null;
            if (!temp.renameTo(target)) {
                temp.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            temp.delete();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static String defaultFilePath(Context context) {
        return new File(context.getFilesDir(), DEFAULT_FILE_NAME).getAbsolutePath();
    }

    private static File fileOf(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.isAbsolute() && context != null) {
            file = new File(context.getFilesDir(), path);
        }
        return file;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
