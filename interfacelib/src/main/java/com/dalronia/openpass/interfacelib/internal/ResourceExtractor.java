/*
 * Copies an asset path, either one file or a whole directory tree, from the app's assets into the
 * client's sourceDir plus dirName. It then packs that copy into a zip beside it and deletes the
 * unpacked copy. The steps must run in this order, since compressToZip reads the files that
 * copyAssets wrote. The context field feeds the asset-copy helpers, and getZipPath reports the
 * archive path of the last call.
 */
package com.dalronia.openpass.interfacelib.internal;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ResourceExtractor {
    private final String TAG = "SKUIResourceHelper";
    private Context context;
    /**
     * Assigned before any copying, so getZipPath returns the intended archive path even when
     * extraction failed.
     */
    private String zipPath;

    /**
     * With sourceDir "/base/", dirName "ui" and resourceName "res", assets under "res" are copied
     * to "/base/ui/res" and zipped to "/base/ui/res.zip", and "/base/ui/res" is then removed. If
     * either step fails, the result is false and any partial copy stays on disk.
     */
    public boolean extractResources(Context context, String dirName, String resourceName) {
        String prefix = OpenPassClient.sourceDir + dirName + File.separator;
        String zipFilePath = prefix + resourceName + ".zip";

        zipPath = zipFilePath;
        this.context = context;
        if (!copyAssets(resourceName, prefix)) {
            this.context = null;
            return false;
        }

        if (!compressToZip(prefix + resourceName, zipFilePath)) {
            this.context = null;
            return false;
        }
        deleteRecursively(prefix+resourceName);
        return true;
    }

    public String getZipPath(){
        return zipPath;
    }

    /**
     * AssetManager.list returns no entries for a plain file, so zero entries means the path is
     * copied as a single file, into its folder made here. A listed directory returns false as soon
     * as one of its files fails.
     */
    private boolean copyAssets(String name, String prefix)
    {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            // Asset paths are relative to the assets root. Recursion below passes name plus child,
            // so the copy under prefix mirrors the asset tree.
            files = assetManager.list(name);
        } catch (IOException e) {
            Log.e(TAG, "copyFileOrDir I/O Exception", e);
            return false;
        }

        if (files.length == 0) {
            // A plain file's parent folders are made first, because copyAssetFile writes straight
            // to prefix + name.
            new File(prefix + name).getParentFile().mkdirs();
            if (!copyAssetFile(name, prefix))
                return false;
        }
        else
        {
            String fullPath = prefix+name+File.separator;
            File dir = new File(fullPath);
            // A failed mkdirs is only logged; the first file copy into that directory then fails.
            if (!dir.exists()) {
                boolean result = dir.mkdirs();
                if (!result)
                    Log.d(TAG, "make directory failed: "+prefix);
            }

            for (int i = 0; i < files.length; i++)
            {
                if (!copyAssets(name + File.separator + files[i], prefix))
                    return false;
            }
        }
        return true;
    }

    /**
     * The target is prefix + asset path, so its parent directory must already exist from
     * copyAssets. Any exception returns false, and both streams are closed either way.
     */
    private boolean copyAssetFile(String srcFile, String prefix)
    {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open(srcFile);
            String newFileName = prefix + srcFile;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Both streams are closed inside the try and then set to null. A flush or close error
            // therefore counts as a failed copy, and the finally block does not close them twice.
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;

        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return true;
    }

    public boolean compressToZip(String sourceDirectory, String destinationZipFile) {
        int BUFFER = 2048;
        FileOutputStream fos = null;
        File sourceFile = new File(sourceDirectory);

        try {
            fos = new FileOutputStream(destinationZipFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fos));

            if (sourceFile.isDirectory()) {
                // Entry names are file paths with the parent's length cut off, so they start with
                // the separator. For "/base/ui/res/a.png", the parent "/base/ui" has length 8 and
                // the entry is "/res/a.png".
                addFilesToZip(zipOutputStream, sourceFile, sourceFile.getParent().length());
            } else {
                // A single file becomes one entry named by its last path segment, keeping its
                // modification time.
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourceDirectory);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(getFileName(sourceDirectory));
                entry.setTime(sourceFile.lastModified()); // Saves the last modified time
                zipOutputStream.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }
                origin.close();
            }
            // Closing the zip stream writes the archive's central directory and closes fos through
            // the buffered stream.
            zipOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            // The archive is left unfinished, but its file is closed.
            closeQuietly(fos);
            return false;
        }
        return true;
    }

    private void addFilesToZip(ZipOutputStream out, File directory, int offset) throws IOException {

        int BUFFER = 2048;
        BufferedInputStream origin = null;
        // Only files get entries, so empty subdirectories are absent from the archive. Recursion
        // keeps the same offset, so all names share one base.
        File[] files = directory.listFiles();

        for (File file : files) {
            if (file.isDirectory()) {
                addFilesToZip(out, file, offset);
            } else {
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath.substring(offset);

                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);

                try {
                    ZipEntry entry = new ZipEntry(relativePath);
                    entry.setTime(file.lastModified());
                    out.putNextEntry(entry);

                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Each input stream is closed even when writing its entry throws; the
                    // exception still reaches compressToZip.
                    origin.close();
                }
            }
        }
    }

    public String getFileName(String filePath) {
        // Returns only the file name from the complete path
        String fileName = "";
        // split drops trailing empty strings, so "/a/b/" gives "b", while "/" gives no parts and
        // returns the empty name.
        String[] parts = filePath.split("/");

        if (parts.length == 0) return fileName;

        fileName = parts[parts.length-1];
        return fileName;
    }
    private void closeQuietly(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are deleted before their directory, because File.delete removes only empty
     * directories; the results of delete are ignored.
     */
    private void deleteRecursively(String path) {
        File f = new File(path);
        if(f.isDirectory()) {
            File[] list = f.listFiles();
            for(File l : list) {
                deleteRecursively(l.getPath());
            }
        }

        f.delete();
    }
}
