/*
 * Builds an STDF V4 byte stream in memory for the tests. The constructor writes the FAR record,
 * each chained mir, ptr or prr call appends one record in call order, and write saves the bytes.
 * Every record is a 4-byte header followed by the fields in the chosen byte order. The header
 * holds the body length, which excludes the header, then the type and the subtype. lot() builds
 * the small file most tests share.
 */
package spry.input;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.Consumer;

/** Writes small STDF V4 files for the tests. */
public class StdfWriter {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ByteOrder order;

    public StdfWriter(ByteOrder order) {
        this.order = order;
        // CPU_TYPE 1 marks big-endian data and 2 little-endian, followed by STDF_VER 4.
        record(0, 10, b -> b.put((byte) (order == ByteOrder.BIG_ENDIAN ? 1 : 2)).put((byte) 4));
    }

    public StdfWriter mir(long start, String... texts) {
        return record(1, 10, b -> {
            // The two times are U4 fields, so only the low 32 bits of start are kept. Each text is
            // one length byte and then its bytes, in MIR order starting at LOT_ID.
            b.putInt(0).putInt((int) start).put(new byte[] {1, 'P', 'N', ' ', 0, 0, ' '});
            for (String text : texts) {
                b.put((byte) text.length()).put(text.getBytes());
            }
        });
    }

    public StdfWriter prr(boolean good) {
        // PART_FLG bit 0x08 marks a failed part.
        return record(5, 20, b -> b.put(new byte[] {1, 1, (byte) (good ? 0 : 0x08)}));
    }

    public StdfWriter ptr(long test, String name, float value, boolean failed) {
        // The test number is followed by head, site, TEST_FLG (0x80 for a failure) and PARM_FLG,
        // then the float result and the length-prefixed name.
        return record(15, 10, b -> b.putInt((int) test).put(new byte[] {1, 1, (byte) (failed ? 0x80 : 0), 0}).putFloat(value)
            .put((byte) name.length()).put(name.getBytes()));
    }

    private StdfWriter record(int type, int sub, Consumer<ByteBuffer> body) {
        // Position 4 leaves room for the header; a body longer than 1020 bytes would overflow the
        // buffer.
        ByteBuffer b = ByteBuffer.allocate(1024).order(order).position(4);
        body.accept(b);
        // The absolute puts leave the position at the end of the body. A prr body of 3 bytes gives
        // length 3 and 7 bytes written in total.
        b.putShort(0, (short) (b.position() - 4)).put(2, (byte) type).put(3, (byte) sub);
        bytes.write(b.array(), 0, b.position());
        return this;
    }

    public File write(File file) throws IOException {
        return Files.write(file.toPath(), bytes.toByteArray()).toFile();
    }

    public static File lot(File dir, String name, String lot, long start, String comment) throws IOException {
        // Test 100 passes at 1.0 and fails at 3.0, and the second of those PTRs has an empty name.
        // Test 5 passes at 4.0. There is one good part and one failed part.
        return new StdfWriter(ByteOrder.LITTLE_ENDIAN).mir(start, lot, "DEV", "", "", "", "", "", "", "", "", "FT", "", comment)
            .ptr(100, "Vdd \"max\", V", 1f, false).ptr(5, "Vih", 4f, false).prr(true).ptr(100, "", 3f, true).prr(false).write(new File(dir, name));
    }
}
