/*
 * Static file helpers for an Android app: writing and reading whole text files, copying streams
 * and files, recursive deletion, cache, shareable, documents and caches locations, a small
 * MIME-to-extension table, and zip extraction. Zip extraction ties most of these together.
 * inputStreamForURL opens a file or bundled-asset URI, and the archive is unpacked into a randomly
 * named folder under the app cache. Entries that resolve outside that folder are skipped, and
 * deleteFiles clears the old destination before top-level entries are renamed into it. The cache
 * and shareable URIs are computed once and kept in static fields, and urlForShareableDirectory
 * builds on urlForAppCache.
 */
package com.zalnolin.fmslib;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FMSFile {

    /**
     * Set by urlForAppCache on its first call and reused after that; null until then.
     */
    private static Uri urlForAppCache;
    /**
     * Set by urlForShareableDirectory on its first call to the cache URI plus a 'shareable'
     * segment.
     */
    private static Uri urlForShareableDirectory;

    /**
     * 10 KiB chunk size, used by copyStream and by zip extraction.
     */
    private static final int BUFFER_SIZE = 10 * 1024;


    /**
     * Overwrites the file with the string, since FileWriter without append mode truncates it, and
     * creates the file first if it is missing. Failures are printed and not reported to the
     * caller, so the file may be left empty or unchanged.
     */
    public static void saveStringToFile(File thisFile, String string) {
        if (!thisFile.exists()) {
            try {
                thisFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileWriter writer = new FileWriter(thisFile);
            writer.append(string);
            writer.flush();
            writer.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads line by line and rejoins the lines with '\n', so every line, including the last, ends
     * with a newline and '\r\n' endings become '\n'. For a file holding "a\nb" the result is
     * "a\nb\n". If opening or reading fails, it returns an empty string and drops any text already
     * read.
     */
    public static String stringFromFile(File thisFile) {
        StringBuilder stringBuilder = new StringBuilder("");

        try {
            BufferedReader reader = new BufferedReader(new FileReader(thisFile));
            String line;
            char NL = '\n';
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append(NL);
            }
            reader.close();
        } catch (IOException e) {
            return "";
        }

        return stringBuilder.toString();
    }

    /**
     * Copies the input into the file stream in BUFFER_SIZE chunks. The output is closed in
     * finally, but the input is not and stays with the caller. A null input returns at once
     * without closing the output, and a read error is printed and ends the copy early.
     */
    public static void copyStream(InputStream inputStream, FileOutputStream fileOutputStream) {
        if (inputStream == null)
            return;

        int bytesRead;
        byte[] bytes = new byte[BUFFER_SIZE];

        try {
            while ((bytesRead = inputStream.read(bytes)) > 0) {
                fileOutputStream.write(bytes, 0, bytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the whole source into the destination through FileChannels, creating the destination
     * if it is missing. FileOutputStream truncates the destination first, so a longer old file
     * keeps no trailing bytes. Both channels are closed in finally even if the transfer throws,
     * and the IOException reaches the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Deletes a file, or a directory and everything under it depth first, because File.delete
     * removes only empty directories. A child directory is recursed into only when it lists at
     * least one entry, and is then deleted itself. A missing path is ignored, and no delete result
     * is checked.
     */
    public static void deleteFiles(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] children = fileOrDirectory.listFiles();
                for (File child : children) {
                    if (child.isDirectory()) {
                        int count = child.list().length;
                        if (count > 0)
                            deleteFiles(child);
                        child.delete();
                    } else {
                        child.delete();
                    }
                }
                fileOrDirectory.delete();
            } else {
                fileOrDirectory.delete();
            }
        }
    }

    /**
     * Returns a file URI for the app cache directory. On the first call it also runs mkdirs and
     * stores the URI in urlForAppCache, so later calls do neither.
     */
    public static Uri urlForAppCache() {
        if (urlForAppCache == null) {
            Context context = FMSApplication.getInstance().getApplicationContext();
            File cacheDirectory = context.getCacheDir();

            cacheDirectory.mkdirs();

            urlForAppCache = Uri.fromFile(cacheDirectory);
        }

        return urlForAppCache;
    }

    public static Uri urlForShareableDirectory() {
        if (urlForShareableDirectory == null) {
            urlForShareableDirectory = urlForAppCache().buildUpon().appendPath("shareable").build();
            File shareableDirectory = new File(urlForShareableDirectory.getPath());
            shareableDirectory.mkdirs();
        }

        return urlForShareableDirectory;
    }

    /**
     * Matches six exact MIME strings and returns "" for anything else. The comparison is
     * case-sensitive and mimeType must be non-null: "image/png" gives ".png", but "IMAGE/PNG"
     * gives "".
     */
    public static String fileExtensionForMIMEType(String mimeType) {
        String fileExtension = "";

        if (mimeType.equals("image/jpeg"))
            fileExtension = ".jpeg";
        else if (mimeType.equals("image/png"))
            fileExtension = ".png";
        else if (mimeType.equals("image/gif"))
            fileExtension = ".gif";
        else if (mimeType.equals("text/html"))
            fileExtension = ".html";
        else if (mimeType.equals("application/pdf"))
            fileExtension = ".pdf";
        else if (mimeType.equals("video/mp4"))
            fileExtension = ".mp4";

        return fileExtension;
    }

    /**
     * Opens the URI with inputStreamForURL and unzips it into destinationUri. Any exception while
     * opening, including an unsupported scheme, gives false.
     */
    public static boolean extractFilesFromZippedAsset(Uri assetUri, Uri destinationUri) {
        try {
            InputStream inputStream = FMSFile.inputStreamForURL(assetUri);
            return extractFilesFromZippedAsset(inputStream, destinationUri);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Unzips into a scratch folder under the app cache, then replaces the destination folder with
     * the scratch folder's top-level entries. Returns false, leaving the destination as it was,
     * when nothing was extracted or the archive could not be read or written in full.
     */
    public static boolean extractFilesFromZippedAsset(InputStream inputStream, Uri destinationUri) {
        String rootDir = FMSFile.urlForAppCache().getEncodedPath();
        // Scratch folder name: a random value below 0xffffffff formatted as eight zero-padded hex
        // digits, so 0x1a2b becomes "00001a2b".
        String unzipDirPath = String.format("%08x", (long) (Math.random() * 0xffffffffL));
        File unzipDir = new File(rootDir, unzipDirPath);

        // File.delete removes a leftover folder of the same name only if it is empty; mkdirs then
        // makes sure the folder exists.
        if (unzipDir.exists()) {
            unzipDir.delete();
        }

        unzipDir.mkdirs();

        // Cleared by any exception during extraction; it later decides whether the destination is
        // replaced.
        boolean success = true;

        try {
            int bytesRead;
            byte[] buffer = new byte[BUFFER_SIZE];

            try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                ZipEntry zipEntry;

                // Each entry name is resolved against the scratch folder and checked with
                // isInsideDirectory. Names such as '../x' that canonicalize outside the folder are
                // skipped rather than written.
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        Uri folderUri = Uri.withAppendedPath(Uri.fromFile(unzipDir), zipEntry.getName());
                        String folderPath = folderUri.getEncodedPath();
                        File folder = new File(folderPath);

                        if (!isInsideDirectory(folder, unzipDir))
                            continue;

                        // mkdir creates only one level. A folder whose parent does not exist yet
                        // stays missing here, and files under it get their parents from the
                        // getParentFile().mkdirs() call below.
                        if (!folder.exists())
                            folder.mkdir();
                        continue;
                    }

                    Uri fileUri = Uri.withAppendedPath(Uri.fromFile(unzipDir), zipEntry.getName());
                    String destinationPath = fileUri.getEncodedPath();
                    File destinationFile = new File(destinationPath);

                    if (!isInsideDirectory(destinationFile, unzipDir))
                        continue;

                    // An entry whose target already exists, such as a name repeated in the
                    // archive, is skipped, so the first copy wins. getNextEntry passes over the
                    // unread data of a skipped entry.
                    if (!destinationFile.exists()) {
                        Uri fileDestinationUri = Uri.withAppendedPath(Uri.fromFile(unzipDir), zipEntry.getName());
                        String fileDestinationPath = fileDestinationUri.getEncodedPath();
                        // Archives need not list a folder before the files in it.
                        destinationFile.getParentFile().mkdirs();
                        try (FileOutputStream fileOutputStream = new FileOutputStream(fileDestinationPath)) {
                            // read returns -1 at the end of the current entry rather than of the
                            // whole archive, so this loop copies exactly one entry's bytes.
                            while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, bytesRead);
                            }
                        }
                        zipInputStream.closeEntry();
                    }
                }
                // On success the caller's stream is closed here. On an exception it is closed only
                // because try-with-resources closes the ZipInputStream that wraps it.
                zipInputStream.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        } catch (Exception e) {
            success = false;
        }

        // An error partway through keeps the destination as it was, as does an empty archive.
        if (success && unzipDir.listFiles().length > 0) {
            String destinationPath = destinationUri.getEncodedPath();
            File destinationDir = new File(destinationPath);

            if (destinationDir.exists()) {
                // The old destination is removed completely before the move, so the result holds
                // only what this archive contained.
                FMSFile.deleteFiles(destinationDir);
            }
            destinationDir.mkdir();

            // Move the unzipped top-level entries to the destination, keeping any that already exist there
            for (String file : unzipDir.list()) {
                File unzippedFile = new File(unzipDir, file);

                File moveFile = new File(destinationDir, file);

                if (!moveFile.exists()) {
                    // renameTo moves a whole top-level file or folder with its contents in one
                    // call. Its result is ignored, and anything not moved is removed along with
                    // the scratch folder below.
                    unzippedFile.renameTo(moveFile);
                }
            }

            if (unzipDir.exists()) {
                FMSFile.deleteFiles(unzipDir);
            }
        } else {
            // Reached on any failure or an empty archive: success is forced to false and the
            // scratch folder is discarded.
            success = false;
            FMSFile.deleteFiles(unzipDir);
        }

        return success;
    }

    /**
     * Compares canonical paths, which resolve '..' and symlinks. The appended separator keeps a
     * sibling such as /cache/abcd1 from counting as inside /cache/abcd, and the directory itself
     * does not count as inside.
     */
    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        String directoryPath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    public static InputStream inputStreamForURL(Uri url) throws Exception {
        InputStream inputStream = null;
        Uri normalizedUri = url.normalizeScheme();
        String scheme = normalizedUri.getScheme();
        String path = normalizedUri.getPath();

        if (scheme.equals("file")) {
            if (path.startsWith("/android_asset/")) {
                String assetPath = path.replaceFirst("/android_asset/", "");
                inputStream = FMSApplication.appContext().getAssets().open(assetPath);
            } else {
                inputStream = new FileInputStream(path);
            }
        } else {
            throw new Exception("Unexpected URL scheme: "+scheme);
        }

        return inputStream;
    }

    // -----------------------------------------------------------------------------------------
    // Files For Documents & Caches
    // -----------------------------------------------------------------------------------------

    public static File fileForDocuments() {
        // Returns the 'Documents' subfolder of the app's private files directory without creating
        // it.
        Context context = FMSApplication.appContext();
        File filesDir = context.getFilesDir();
        File documentsDir = new File(filesDir, "Documents");

        return documentsDir;
    }

    /**
     * Absolute path form of fileForDocuments.
     */
    public static String pathForDocuments() {
        return fileForDocuments().getAbsolutePath();
    }

    /**
     * File URI form of fileForDocuments.
     */
    public static Uri urlForDocuments() {
        return Uri.fromFile(fileForDocuments());
    }

    /**
     * Unlike urlForAppCache, these three are recomputed on each call rather than stored in a
     * field.
     */
    public static File fileForCaches() {
        Context context = FMSApplication.appContext();
        File cachesDir = context.getCacheDir();

        return cachesDir;
    }

    public static String pathForCaches() {
        return fileForCaches().getAbsolutePath();
    }

    public static Uri urlForCaches() {
        return Uri.fromFile(fileForCaches());
    }
}
