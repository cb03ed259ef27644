/*
 * Reads a disc image that holds a sector-based volume, lists its files by walking each on-disk
 * directory tree, checks required files against SHA-256 digests, and copies every listed file into
 * a new folder. The constructor locates the volume and its root directory once. inventory builds
 * the Entry list that validateGame, totalBytes and extract all consume, so it must run before
 * them. Every byte access goes through read, which bounds-checks against the image length fixed at
 * construction.
 */
package org.ellelor.android.preview;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class IsoExtractor {
    /**
     * One listed item: path is slash-separated and relative to the volume root, offset is an
     * absolute byte position in the image, and size is the byte count from the directory record.
     */
    public static final class Entry {
        public final String path;
        public final long offset;
        public final long size;
        public final boolean directory;
        Entry(String path, long offset, long size, boolean directory) {
            this.path = path;
            this.offset = offset;
            this.size = size;
            this.directory = directory;
        }
    }

    /**
     * Receives the bytes written so far and the total; any IOException it throws propagates out of
     * extract and stops the copy.
     */
    public interface Progress {
        void update(long done, long total) throws IOException;
    }

    private static final int SECTOR = 2048;
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);

    private final FileChannel input;
    private final long length;
    /**
     * base is the byte offset of the volume within the image, and every sector number in the
     * volume is relative to it.
     */
    private long base;
    private long rootSector;
    private long rootSize;

    public IsoExtractor(FileChannel input) throws IOException {
        this.input = input;
        length = input.size();
        // Candidate volume base offsets; the volume descriptor sits 32 sectors past the base.
        for (long candidate : new long[]{0L, 129824L * SECTOR, 16640L * SECTOR, 198144L * SECTOR}) {
            // The descriptor is sector 32 past the base, so 33 whole sectors must fit in the file.
            if (candidate + 33L * SECTOR > length) continue;
            byte[] header = read(candidate + 32L * SECTOR, SECTOR);
            // The 20-byte signature must appear both at the start and in the last 20 bytes of the
            // sector; the first matching candidate wins.
            if (Arrays.equals(MAGIC, Arrays.copyOfRange(header, 0, MAGIC.length)) &&
                    Arrays.equals(MAGIC, Arrays.copyOfRange(header, SECTOR - MAGIC.length, SECTOR))) {
                base = candidate;
                ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                // Root directory sector and byte size are unsigned 32-bit little-endian fields at
                // offsets 0x14 and 0x18.
                rootSector = uint(buffer.getInt(0x14));
                rootSize = uint(buffer.getInt(0x18));
                return;
            }
        }
        throw new IOException("The ISO does not contain a compatible Xbox 360 XDVDFS volume.");
    }

    /**
     * Widens without sign extension, e.g. -1 becomes 4294967295.
     */
    private static long uint(int value) { return value & 0xffffffffL; }

    private byte[] read(long position, int bytes) throws IOException {
        // Written as position > length - bytes rather than position + bytes > length so the sum
        // cannot overflow.
        if (position < 0 || bytes < 0 || position > length - bytes)
            throw new IOException("Truncated ISO: data extends beyond the file.");
        byte[] data = new byte[bytes];
        ByteBuffer out = ByteBuffer.wrap(data);
        while (out.hasRemaining()) {
            // Positional reads leave the channel's own position untouched; the loop repeats
            // because one read may return fewer bytes than remain.
            int read = input.read(out, position + out.position());
            if (read <= 0) throw new EOFException("Incomplete ISO read.");
        }
        return data;
    }

    private void walk(String dir, long sector, long size, int depth, Set<String> active,
            Set<String> names, List<Entry> out) throws IOException {
        // An empty directory has no table, so nothing is read.
        if (size == 0L) return;
        // active collects the sector:size key of every directory visited in this walk, so a table
        // reached a second time is rejected; the 64 MiB cap keeps the int cast and allocation
        // bounded.
        if (depth > 64 || size > 64L * 1024 * 1024 || !active.add(sector + ":" + size))
            throw new IOException("Invalid or cyclic ISO directory.");
        byte[] table = read(base + sector * SECTOR, (int) size);
        ByteBuffer buffer = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
        // Directory entries form a binary tree; child links are in 4-byte units.
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        pending.push(0);
        Set<Integer> visited = new HashSet<>();
        while (!pending.isEmpty()) {
            int offset = pending.pop();
            // Each record needs 14 header bytes before its name; visited stops child links that
            // loop within one table.
            if (!visited.add(offset) || offset > table.length - 14)
                throw new IOException("Invalid or cyclic ISO tree.");
            // Child links are in 4-byte units, so a value of 5 means byte offset 20; zero means no
            // child.
            int left = buffer.getShort(offset) & 0xffff;
            int right = buffer.getShort(offset + 2) & 0xffff;
            long fileSector = uint(buffer.getInt(offset + 4));
            long fileSize = uint(buffer.getInt(offset + 8));
            int attributes = table[offset + 12] & 0xff;
            int nameLength = table[offset + 13] & 0xff;
            if (nameLength == 0 || offset + 14 + nameLength > table.length)
                throw new IOException("Invalid ISO name.");
            for (int i = 0; i < nameLength; i++) {
                int character = table[offset + 14 + i] & 0xff;
                // Only printable ASCII without separators or reserved characters is accepted, so a
                // name cannot climb out of its directory.
                if (character < 32 || character > 126 || "\\/:<>\"|?*".indexOf(character) >= 0)
                    throw new IOException("Unsafe ISO path.");
            }
            String name = new String(table, offset + 14, nameLength, StandardCharsets.US_ASCII);
            if (name.equals(".") || name.equals("..") || name.endsWith(".") || name.endsWith(" "))
                throw new IOException("Unsafe ISO path.");
            String path = dir.isEmpty() ? name : dir + "/" + name;
            // Paths are compared lowercased, so names differing only in case count as duplicates;
            // the 100000 cap bounds the listing size.
            if (names.size() >= 100000 || !names.add(path.toLowerCase(Locale.ROOT)))
                throw new IOException("Too many entries or duplicate paths.");
            long position = base + fileSector * SECTOR;
            // Subtraction form avoids overflow; a size up to 2^32-1 still fits in a long.
            if (position > length - fileSize) throw new IOException("File outside the ISO.");
            boolean directory = (attributes & 0x10) != 0;
            out.add(new Entry(path, position, fileSize, directory));
            // Recursing before pushing siblings puts a directory's contents right after its own
            // entry in out.
            if (directory) walk(path, fileSector, fileSize, depth + 1, active, names, out);
            if (left != 0) pending.push(left * 4);
            if (right != 0) pending.push(right * 4);
        }
    }

    public List<Entry> inventory() throws IOException {
        List<Entry> result = new ArrayList<>();
        walk("", rootSector, rootSize, 0, new HashSet<>(), new HashSet<>(), result);
        return result;
    }

    /**
     * Each required root-level file is found by path ignoring case, with the last match kept, then
     * hashed in chunks of at most 1 MiB and compared as lowercase hex; afterwards two more root
     * files must exist with non-zero size.
     */
    public void validateGame(List<Entry> entries) throws IOException {
        final String[][] required = {
            {"default.xex", "f4902ab0a2515ca64675544852a0263ba429863dad13dc19b7c2d989c97aa2b1"},
            {"fifadllzf.xex.dll", "9d2fb47c3caf279d55962f671afc5b8eb7a597717d44ccb5995dd002a3c26201"}
        };
        for (String[] expected : required) {
            Entry target = null;
            for (Entry entry : entries) {
                if (!entry.directory && entry.path.equalsIgnoreCase(expected[0])) target = entry;
            }
            if (target == null) throw new IOException("Missing " + expected[0] + ". Select FIFA Street (2012) for Xbox 360.");
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long offset = 0;
                while (offset < target.size) {
                    byte[] chunk = read(target.offset + offset, (int) Math.min(1024 * 1024L, target.size - offset));
                    digest.update(chunk);
                    offset += chunk.length;
                }
                StringBuilder actual = new StringBuilder();
                // Each digest byte becomes two lowercase hex digits, the same form as the expected
                // strings.
                for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                if (!actual.toString().equals(expected[1]))
                    throw new IOException("Incompatible game edition. You need an unmodified Title ID 4541097B · Media ID 78AA9072.");
            } catch (NoSuchAlgorithmException error) {
                throw new IOException(error);
            }
        }
        for (String requiredFile : new String[]{"data0.big", "data0.bh"}) {
            boolean found = false;
            for (Entry entry : entries) if (!entry.directory && entry.size > 0 && entry.path.equalsIgnoreCase(requiredFile)) found = true;
            if (!found) throw new IOException("Incomplete ISO: missing " + requiredFile + ".");
        }
    }

    public static long totalBytes(List<Entry> entries) throws IOException {
        long result = 0L;
        for (Entry entry : entries) {
            if (!entry.directory) {
                // The overflow check runs before the addition, so the sum never wraps.
                if (entry.size > Long.MAX_VALUE - result) throw new IOException("Invalid ISO size.");
                result += entry.size;
            }
        }
        return result;
    }

    public void extract(List<Entry> entries, File root, Progress progress) throws IOException {
        // The folder must not exist beforehand, so extraction never merges into or overwrites
        // earlier output.
        if (root.exists() || !root.mkdirs()) throw new IOException("The extraction folder already exists or cannot be created.");
        long total = totalBytes(entries);
        // Rejects listings whose file sizes add up to more than twice the image length.
        if (total > length * 2L) throw new IOException("Invalid extracted size.");
        long done = 0L;
        // The trailing separator makes the prefix test reject sibling folders that share the
        // root's name as a prefix, e.g. GameData2 for GameData.
        String rootPath = root.getCanonicalPath() + File.separator;
        for (Entry entry : entries) {
            progress.update(done, total);
            File target = new File(root, entry.path);
            // Canonical paths resolve links and relative parts before the containment check.
            if (!target.getCanonicalPath().startsWith(rootPath)) throw new IOException("Path outside GameData.");
            if (entry.directory) {
                if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create " + entry.path);
                continue;
            }
            File parent = target.getParentFile();
            // Parent folders are created on demand, so a file is written even if its directory
            // entry was not seen first.
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create the destination folder.");
            // createNewFile fails when the file already exists, so two entries mapping to one file
            // abort instead of overwriting.
            if (!target.createNewFile()) throw new IOException("Duplicate file during extraction.");
            try (FileOutputStream out = new FileOutputStream(target)) {
                long offset = 0;
                while (offset < entry.size) {
                    // Copies in chunks of at most 1 MiB and reports progress after each chunk.
                    byte[] chunk = read(entry.offset + offset, (int) Math.min(1024 * 1024L, entry.size - offset));
                    out.write(chunk);
                    offset += chunk.length;
                    done += chunk.length;
                    progress.update(done, total);
                }
            }
        }
    }
}
