/*
 * Builds small disc images in temporary files and checks the import path end to end. This covers
 * the launcher's IMPORT picker flow, failure and cancel handling with cleanup, and IsoExtractor's
 * listing, extraction, game check and refusal of broken directory trees. image lays out a volume
 * from a base offset: a descriptor sector, a root table, a sub-folder table and file data at fixed
 * sectors, with table and entry encoding each directory as the extractor reads it. Launcher tests
 * hand the image's file URI back as the picker's result, poll for the final status text, and then
 * assert that no GameData or iso- temporary files remain. Extractor tests open the image directly
 * and compare inventory paths, written bytes, progress reports or error messages.
 */
package org.ellelor.android.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 3: importing and extracting a disc image. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Every sector number in this file is multiplied by this size to get a byte offset.
     */
    private static final int SECTOR = 2048;
    /**
     * The four file names the import expects on a game disc; an image holding all four still fails
     * the edition check.
     */
    private static final String[] GAME_FILES =
            {"default.xex", "fifadllzf.xex.dll", "data0.big", "data0.bh"};

    /** One directory entry: name, first sector, size, and whether it is a folder. */
    private static Object[] entry(String name, int sector, int size, boolean folder) {
        // table reads the fields back by index, so the order name, sector, size, folder must hold.
        return new Object[]{name, sector, size, folder};
    }

    /** A directory table whose entries are chained through their right links. */
    private static byte[] table(Object[]... entries) {
        // Little-endian and one sector long; more entries than fit in 2048 bytes would overflow
        // the buffer.
        ByteBuffer table = ByteBuffer.allocate(SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        int offset = 0;
        for (int i = 0; i < entries.length; i++) {
            byte[] name = ((String) entries[i][0]).getBytes(StandardCharsets.US_ASCII);
            // Each entry is a 14-byte header plus the name, rounded up to a multiple of four. A
            // one-letter name gives 14 + 1 = 15, padded to 16, so the next entry starts at byte
            // 16.
            int next = (offset + 14 + name.length + 3) & ~3;
            // The right link at +2 counts in four-byte units and is 0 on the last entry, which
            // ends the chain; bytes 0 and 1 stay zero.
            table.putShort(offset + 2, (short) (i + 1 < entries.length ? next / 4 : 0));
            // The header then holds the first sector at +4, the size in bytes at +8, the folder
            // attribute 0x10 at +12 and the name length at +13.
            table.putInt(offset + 4, (Integer) entries[i][1]);
            table.putInt(offset + 8, (Integer) entries[i][2]);
            table.put(offset + 12, (byte) ((Boolean) entries[i][3] ? 0x10 : 0));
            table.put(offset + 13, (byte) name.length);
            table.position(offset + 14);
            table.put(name);
            offset = next;
        }
        // Trimmed to the end of the last entry, padding included, so the size written into a
        // parent entry or the descriptor is the table's exact length.
        return Arrays.copyOf(table.array(), offset);
    }

    private static byte[] content(String name) {
        // Distinct bytes for each file name, well under one sector, so each extracted copy can be
        // compared byte for byte.
        return ("made-up " + name).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Writes a volume at base: its descriptor in sector 32, the root table in 33, and from sector 40
     * the given root files, followed by folder sub with sub/inner.bin.
     */
    private static File image(File file, long base, String... rootFiles) throws IOException {
        List<Object[]> root = new ArrayList<>();
        try (FileChannel out = FileChannel.open(file.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // File data starts at sector 40, one sector per file, leaving sectors 32 to 34 for the
            // descriptor and the two tables.
            int sector = 40;
            for (String name : rootFiles) {
                root.add(entry(name, sector, content(name).length, false));
                // Positional writes leave the gaps unwritten, so a large base offset makes the
                // file sparse rather than filling the gap.
                out.write(ByteBuffer.wrap(content(name)), base + (long) sector++ * SECTOR);
            }
            // inner.bin takes the sector after the last root file.
            byte[] sub = table(entry("inner.bin", sector, content("inner.bin").length, false));
            out.write(ByteBuffer.wrap(content("inner.bin")), base + (long) sector * SECTOR);
            out.write(ByteBuffer.wrap(sub), base + 34L * SECTOR);
            // sub is added last, so the inventory lists it after the root files.
            root.add(entry("sub", 34, sub.length, true));
            byte[] rootTable = table(root.toArray(new Object[0][]));
            out.write(ByteBuffer.wrap(rootTable), base + 33L * SECTOR);
            // The descriptor is written last, once the root table's length is known.
            writeDescriptor(out, base, 33, rootTable.length);
        }
        return file;
    }

    private static void writeDescriptor(FileChannel out, long base, int rootSector, int rootSize)
            throws IOException {
        byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer descriptor = ByteBuffer.allocate(SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        // The 20-byte marker fills bytes 0 to 19, so the root sector sits right after it at 0x14
        // and the root size at 0x18.
        descriptor.put(magic).putInt(0x14, rootSector).putInt(0x18, rootSize);
        descriptor.position(SECTOR - 20);
        // The marker is repeated in the sector's last 20 bytes.
        descriptor.put(magic);
        out.write(ByteBuffer.wrap(descriptor.array()), base + 32L * SECTOR);
    }

    private static File file(String name) throws IOException {
        // Each call makes a new temporary folder, so two images with the same name never collide.
        return new File(Files.createTempDirectory("iso").toFile(), name);
    }

    // Through the launcher: IMPORT, the picker's result, then the worker's final status.

    private static Intent pick(Activity launcher, Uri uri) {
        // IMPORT is expected to start the document picker; the recorded intent is answered with
        // RESULT_OK and the chosen URI.
        Screens.find(launcher.getWindow().getDecorView(), Button.class, "IMPORT").performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return picker;
    }

    private static String finalStatus(Activity launcher) throws InterruptedException {
        // The import runs off the main thread, so each round both idles and sleeps the test
        // thread; 500 rounds bound the wait before the test fails.
        for (int i = 0; i < 500; i++) {
            Screens.idle(10);
            TextView status = Screens.find(launcher.getWindow().getDecorView(), TextView.class,
                    "Import stopped");
            // Returns, with the full message, as soon as a view matches the Import stopped text.
            if (status != null) return status.getText().toString();
            Thread.sleep(10);
        }
        throw new AssertionError("The import did not finish");
    }

    /**
     * Cleanup covers the GameData folder and any iso- temporary copies in both the files and cache
     * folders.
     */
    private static void assertNothingLeft(Activity launcher) {
        assertFalse(new File(launcher.getFilesDir(), "GameData").exists());
        assertArrayEquals(new String[0], launcher.getFilesDir().list((dir, name) -> name.startsWith("iso-")));
        assertArrayEquals(new String[0], launcher.getCacheDir().list((dir, name) -> name.startsWith("iso-")));
    }

    @Test public void madeUpImageIsRefusedByTheEditionCheck() throws Exception {
        MainActivity launcher = Screens.launch().get();
        // Registers ample free space for the files folder before the import starts.
        ShadowStatFs.registerStats(launcher.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        Intent picker = pick(launcher, Uri.fromFile(image(file("game.iso"), 0, GAME_FILES)));

        // The picker asks for any openable document type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        // An image with every expected name still fails, because its contents are made up.
        assertTrue(finalStatus(launcher).startsWith("Import stopped: Incompatible game edition."));
        assertNothingLeft(launcher);
        // IMPORT is enabled again after the failed import.
        assertTrue(Screens.find(launcher.getWindow().getDecorView(), Button.class, "IMPORT").isEnabled());
    }

    @Test public void unreadableImagesStopTheImport() throws Exception {
        MainActivity launcher = Screens.launch().get();
        File notAVolume = file("notes.iso");
        // Forty zero sectors, so sector 32 holds no descriptor marker.
        Files.write(notAVolume.toPath(), new byte[40 * SECTOR]);
        pick(launcher, Uri.fromFile(notAVolume));
        assertEquals("Import stopped: The ISO does not contain a compatible Xbox 360 XDVDFS volume.",
                finalStatus(launcher));

        // An empty file is copied to a temporary file first; the copy is removed afterwards.
        File empty = file("empty.iso");
        assertTrue(empty.createNewFile());
        // The old status is blanked so the next poll waits for the second run's message instead of
        // returning the first one.
        Screens.find(launcher.getWindow().getDecorView(), TextView.class, "Import stopped").setText("");
        pick(launcher, Uri.fromFile(empty));
        assertEquals("Import stopped: The ISO does not contain a compatible Xbox 360 XDVDFS volume.",
                finalStatus(launcher));
        assertNothingLeft(launcher);
    }

    @Test public void cancelStopsTheImportAndRemovesItsFiles() throws Exception {
        MainActivity launcher = Screens.launch().get();
        // A pipe can't seek, so the launcher copies it while the test still holds the other end.
        File pipe = file("stream.iso");
        // Needs mkfifo on the host that runs the tests.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        pick(launcher, Uri.fromFile(pipe));
        // CANCEL is pressed before any byte is written, while the copy is still waiting for data.
        Screens.find(launcher.getWindow().getDecorView(), Button.class, "CANCEL").performClick();
        // Opening the writing end of a FIFO blocks until the launcher has opened the reading end;
        // one sector is then written and the pipe closed so the copy can end.
        try (FileOutputStream source = new FileOutputStream(pipe)) {
            source.write(new byte[SECTOR]);
        }
        // The message also states that the source ISO was not changed.
        assertEquals("Import stopped: Cancelled. Your original ISO was not changed.",
                finalStatus(launcher));
        assertNothingLeft(launcher);
    }

    @Test public void existingGameDataIsKeptAndImportDisabled() throws Exception {
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "GameData");
        // A GameData folder that holds only saves and has no completion marker.
        assertTrue(new File(data, "saves").mkdirs());
        MainActivity launcher = Screens.launch().get();

        // Import is disabled while incomplete data exists, and the folder is left in place.
        assertFalse(Screens.find(launcher.getWindow().getDecorView(), Button.class, "IMPORT").isEnabled());
        assertNotNull(Screens.find(launcher.getWindow().getDecorView(), TextView.class,
                "GameData is incomplete. It was kept"));
        assertTrue(new File(data, "saves").isDirectory());
    }

    // IsoExtractor on its own, behind the edition check.

    private static IsoExtractor open(File image) throws IOException {
        // The channel is opened read-only, and the tests do not close it.
        return new IsoExtractor(FileChannel.open(image.toPath()));
    }

    @Test public void inventoryAndExtractGiveEveryFolderAndFile() throws Exception {
        // The volume sits at the third of the four base offsets; the file stays sparse.
        File image = image(file("game.iso"), 16640L * SECTOR, "default.xex", "data0.big");
        // The extractor reads the volume from its base offset with no hint from the test.
        IsoExtractor extractor = open(image);
        List<IsoExtractor.Entry> entries = extractor.inventory();
        List<String> paths = new ArrayList<>();
        for (IsoExtractor.Entry entry : entries) paths.add(entry.path + (entry.directory ? "/" : ""));
        // Root files come first in table order, then sub and its child; folders are marked with a
        // trailing slash.
        assertEquals(List.of("default.xex", "data0.big", "sub/", "sub/inner.bin"), paths);

        File out = file("out");
        List<long[]> progress = new ArrayList<>();
        extractor.extract(entries, out, (done, total) -> progress.add(new long[]{done, total}));
        for (String name : new String[]{"default.xex", "data0.big", "sub/inner.bin"}) {
            // Each file is compared with the bytes made for its base name, so sub/inner.bin is
            // checked against the content of inner.bin.
            assertArrayEquals(content(new File(name).getName()), Files.readAllBytes(new File(out, name).toPath()));
        }
        long total = IsoExtractor.totalBytes(entries);
        // The last progress report has done equal to total, the sum that totalBytes gives.
        assertArrayEquals(new long[]{total, total}, progress.get(progress.size() - 1));
        // The first report is at zero, before anything is written.
        assertEquals(0, progress.get(0)[0]);
    }

    @Test public void validationNeedsTheGameFiles() throws Exception {
        // The image lacks default.xex: inventory succeeds, and validateGame refuses with an
        // IOException.
        IsoExtractor extractor = open(image(file("game.iso"), 0, "fifadllzf.xex.dll", "data0.big"));
        try {
            extractor.validateGame(extractor.inventory());
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Missing default.xex."));
        }
    }

    /**
     * Returns the error message, or no error when the listing succeeds, so each case needs only
     * one assertEquals.
     */
    private static String inventoryError(File image) {
        try {
            open(image).inventory();
            return "no error";
        } catch (IOException error) {
            return error.getMessage();
        }
    }

    /** Writes a volume whose root table, in sector 33, is the given bytes. */
    private static File volume(byte[] root) throws IOException {
        File file = file("broken.iso");
        try (FileChannel out = FileChannel.open(file.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE)) {
            // The descriptor points at sector 33 with the table's exact length.
            writeDescriptor(out, 0, 33, root.length);
            out.write(ByteBuffer.wrap(root), 33L * SECTOR);
            // A zero sector at 35 makes the file end at 36 sectors, so entries that point at
            // sector 35 lie inside it.
            out.write(ByteBuffer.allocate(SECTOR), 35L * SECTOR);
        }
        return file;
    }

    @Test public void brokenDirectoryTreesAreRefused() throws Exception {
        File image = image(file("game.iso"), 0, GAME_FILES);
        byte[] whole = Files.readAllBytes(image.toPath());
        // The file is cut ten bytes into the root table, so the table the descriptor describes
        // runs past the end.
        Files.write(image.toPath(), Arrays.copyOf(whole, 33 * SECTOR + 10));
        assertEquals("Truncated ISO: data extends beyond the file.", inventoryError(image));

        // Both entries point at the zero-filled sector 35 with size 0.
        byte[] loop = table(entry("a", 35, 0, false), entry("b", 35, 0, false));
        loop[16 + 2] = 16 / 4; // b, at byte 16, links back to itself.
        assertEquals("Invalid or cyclic ISO tree.", inventoryError(volume(loop)));

        byte[] folderLoop = table(entry("up", 33, 0, true));
        // up points back at sector 33, the root itself, and its size is set to the table's 16
        // bytes, so the folder contains itself.
        ByteBuffer.wrap(folderLoop).order(ByteOrder.LITTLE_ENDIAN).putInt(8, folderLoop.length);
        assertEquals("Invalid or cyclic ISO directory.", inventoryError(volume(folderLoop)));

        // Names that differ only in case count as duplicates.
        assertEquals("Too many entries or duplicate paths.", inventoryError(
                volume(table(entry("Data", 35, 0, false), entry("data", 35, 0, false)))));
        assertEquals("Unsafe ISO path.", inventoryError(volume(table(entry("..", 35, 0, false)))));
        // Four sectors from sector 35 would end at 39, past the file's end at 36 sectors.
        assertEquals("File outside the ISO.", inventoryError(
                volume(table(entry("big", 35, 4 * SECTOR, false)))));
    }
}
