/*
 * Reads a whole STDF V4 file into memory and walks its records. It keeps the MIR fields and start
 * time, counts parts and good parts from PRR records, and collects each PTR as a Result. Nothing
 * is read until read is called. Each successful call resets all fields first, so reading again
 * replaces the old data, and a call that throws leaves the fields unchanged.
 */
package spry.input;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One STDF V4 file: its MIR fields, part counts and parametric test results. */
public class DataFile {

    public record Result(long test, String name, double value, boolean failed) {
    }

    /**
     * The C*n text fields of the MIR in record order; the parser reads them one after another, so
     * their order here must not change.
     */
    private static final String[] MIR_TEXT = ("LOT_ID PART_TYP NODE_NAM TSTR_TYP JOB_NAM JOB_REV SBLOT_ID OPER_NAM EXEC_TYP EXEC_VER TEST_COD "
        + "TST_TEMP USER_TXT AUX_FILE PKG_TYP FAMLY_ID DATE_COD FACIL_ID FLOOR_ID PROC_ID OPER_FRQ SPEC_NAM SPEC_VER FLOW_ID SETUP_ID "
        + "DSGN_REV ENG_ID ROM_COD SERL_NUM SUPR_NAM").split(" ");

    private final File file;
    private Map<String, String> mir = new HashMap<>();
    private Date start;
    private int parts;
    private int good;
    private List<Result> results = new ArrayList<>();

    public DataFile(File file) {
        this.file = file;
    }

    public void read() throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // The first record must be a FAR (type 0, subtype 10); byte 4 is its CPU type, where 1
        // selects big-endian and any other value little-endian.
        if (in.limit() < 6 || in.get(2) != 0 || in.get(3) != 10) {
            throw new IOException("Not an STDF file: " + file);
        }
        in.order(in.get(4) == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        Map<Long, String> names = new HashMap<>();
        mir = new HashMap<>();
        results = new ArrayList<>();
        start = null;
        parts = 0;
        good = 0;
        while (in.remaining() >= 4) {
            int length = Short.toUnsignedInt(in.getShort());
            int type = in.get();
            int sub = in.get();
            // The record is cut to its declared length, or to what is left if the file ends early,
            // and the outer position skips past it, so a record read short never shifts the next
            // header.
            ByteBuffer record = in.slice(in.position(), Math.min(length, in.remaining())).order(in.order());
            in.position(in.position() + record.limit());
            try {
                if (type == 1 && sub == 10) {
                    record.getInt();
                    // START_T in seconds since the epoch, read unsigned and turned into
                    // milliseconds; the SETUP_T before it is skipped.
                    start = new Date(Integer.toUnsignedLong(record.getInt()) * 1000);
                    record.get();
                    for (String field : new String[] {"MODE_COD", "RTST_COD", "PROT_COD"}) {
                        mir.put(field, text(record, 1));
                    }
                    record.getShort();
                    mir.put("CMOD_COD", text(record, 1));
                    for (String field : MIR_TEXT) {
                        // Each field starts with a one-byte length; a field past the end of a
                        // short MIR throws, and the fields read so far are kept.
                        mir.put(field, text(record, Byte.toUnsignedInt(record.get())));
                    }
                } else if (type == 5 && sub == 20) {
                    record.getShort();
                    int flags = record.get();
                    parts++;
                    // A part is good when neither bit 0x08 nor bit 0x10 of PART_FLG is set.
                    if ((flags & 0x18) == 0) {
                        good++;
                    }
                } else if (type == 15 && sub == 10) {
                    long test = Integer.toUnsignedLong(record.getInt());
                    record.getShort();
                    int flags = record.get();
                    record.get();
                    float value = record.getFloat();
                    String name = record.hasRemaining() ? text(record, Byte.toUnsignedInt(record.get())) : "";
                    // A PTR may leave out its test text after the first one, so a missing name is
                    // taken from the first name seen for that test number.
                    if (name.isEmpty()) {
                        name = names.getOrDefault(test, "");
                    } else {
                        names.putIfAbsent(test, name);
                    }
                    // Bit 0x80 of TEST_FLG marks the result as failed.
                    results.add(new Result(test, name, value, (flags & 0x80) != 0));
                }
            } catch (BufferUnderflowException recordEndedEarly) {
            }
        }
    }

    private static String text(ByteBuffer record, int length) {
        byte[] bytes = new byte[length];
        record.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public File getFile() {
        return file;
    }

    public String getMir(String field) {
        return mir.getOrDefault(field, "");
    }

    public Date getStart() {
        return start;
    }

    public int getParts() {
        return parts;
    }

    public int getGood() {
        return good;
    }

    public List<Result> getResults() {
        return results;
    }
}
