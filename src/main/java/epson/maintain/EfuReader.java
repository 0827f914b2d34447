package epson.maintain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * the class to read (and write) the EFU file.<br>
 */
public class EfuReader {
    /**
     * Extracts the single entry of a ZIP file.<br>
     * Fails unless the ZIP file contains exactly one non-directory entry.
     * @param sourceZipFile source ZIP file
     * @param outputBinFile output file
     * @throws IOException on I/O error; {@link WriteException} on write error
     */
    public static void unzipOnlyOneEntry(String sourceZipFile, String outputBinFile)
            throws IOException {
        // the ZIP file must have exactly one entry.
        ZipFile zip = new ZipFile(sourceZipFile);
        try {
        // Rejects both an empty archive and one with several entries.
        if (zip.size() != 1) {
            throw new IOException("entry != 1 <" + zip.size() + ">");
        }

        // get the first entry.
        Enumeration<? extends ZipEntry> en = zip.entries();
        if (!en.hasMoreElements()) {
            throw new IOException("zip no entry.");
        }
        ZipEntry entry;
        try {
            entry = en.nextElement();
        } catch (NoSuchElementException e) {
            throw new IOException(e);
        }
        // a directory entry is an error.
        if (entry.isDirectory()) {
            // A single directory entry has no data to extract.
            throw new IOException("zip no entry.");
        }

        // Write failures are thrown as WriteException, a subclass of IOException. Callers that
        // handle the two differently must catch WriteException first. Read failures stay plain
        // IOException.
        BufferedInputStream  in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(zip.getInputStream(entry));
            out = new BufferedOutputStream(new FileOutputStream(outputBinFile));
            byte[] buf = new byte[4096];
            int len;
            while (-1 != (len = in.read(buf))) {
                try {
                    out.write(buf, 0, len);
                } catch (IOException e) {
                    throw new WriteException(e);
                }
            }
        } finally {
            // The output is closed first, and its close error propagates because closing flushes
            // the last buffered bytes. That error is a plain IOException. Close errors on the
            // input are ignored.
            if (out != null) {
                out.close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {}
            }
        }
        } finally {
            try {
                zip.close();
            } catch (IOException ignore) {}
        }
    }

    /**
     * Writes only the firmware data of the EFU file.<br>
     * @param efuFile EFU file
     * @param outFw output file for the firmware data
     * @throws IOException if the header is invalid or on I/O error
     */
    public void writeOnlyOneFirmwareData(File efuFile, File outFw)
            throws IOException {
        // check the magic bytes at the beginning of the file.
        if (RcxFileReader.checkHeaderId(efuFile)) {
            // checkHeaderId returns true on a mismatch, so true here means the file does not start
            // with the RCX ID. An unreadable or too-short file also ends up here.
            throw new IOException();
        }

        // read and check the header (section A).
        RcxFileReader in = null;
        try {
            in = new RcxFileReader(efuFile);
            // Fails on any I/O error, including a file that ends before the form feed that closes
            // the header.
            if (!in.readHeader()) {
                throw new IOException();
            }
            if (!checkHeaderData(in)) {
                throw new IOException();
            }
            // write the data following the header.
            in.writeOnlyOneFirmwareData(outFw);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Checks the section A values of the header.<br>
     * @param reader file reader
     * @return true if OK, false if NG
     */
    private boolean checkHeaderData(RcxFileReader reader) {

        // SectionA:1 must be "2" or "3".
        String data = reader.getSectionAData("1");
        // A missing key reads as null and fails every check here.
        if (!"2".equals(data) && !"3".equals(data)) {
            return false;
        }

        // SectionA:2 must be "11".
        data = reader.getSectionAData("2");
        if (!"11".equals(data)) {
            return false;
        }

        // SectionA:16 must not start with ",".
        data = reader.getSectionAData("16");
        // An absent key 16 passes. lookingAt matches only at the start, so ",abc" is rejected
        // while "a,b" is accepted.
        if (data != null
                && RcxFileReader.PATTERN_KOMMA.matcher(data).lookingAt()) {
            return false;
        }
        return true;
    }


    /**
     * Exception thrown when writing the output fails.<br>
     */
    public static class WriteException extends IOException {

        /**
         * constructor.<br>
         * @param cause cause
         */
        public WriteException(Throwable cause) {
            super(cause);
        }

        /**
         * constructor.<br>
         */
        public WriteException() {
        }
    }

    /**
     * Reader for RCX files.<br>
     * Only the key/value data of section A of the header is kept.<br>
     */
    static class RcxFileReader implements Closeable {

        /** the magic byte sequence at the beginning of the file.<br> */
        private static final byte[] RCX_HEADER_ID =
                ("RCX\r\n" +
                        "SEIKO EPSON EpsonNet Form\r\n").getBytes(Charset.forName("US-ASCII"));

        /** pattern of a comment line.<br> */
        private static final Pattern COMMENT_PATTERN = Pattern.compile("^#.*");

        /** pattern of a section separator (case insensitive). */
        private static final Pattern PATTERN_SECTION_SEPARATOR = Pattern.compile("\\[([A-Z]+)\\]", Pattern.CASE_INSENSITIVE);

        /**
         * pattern of a key and value line.<br>
         */
        private static final Pattern PATTERN_KEY_AND_VALUE = Pattern.compile("(\\d+)=\"(.*)\"");

        /** pattern to search for ",".<br> */
        static final Pattern PATTERN_KOMMA = Pattern.compile(",");

        /** input file.<br> */
        private RandomAccessFile is = null;

        /** section A key and values.<br> */
        private final HashMap<String, String> mSectionAKeyAndValue = new HashMap<String, String>();

        /**
         * file position of the end of the header.<br>
         * -1 if the header has not been read.<br>
         */
        private long mHeaderEndPosition = -1;

        /**
         * constructor<br>
         *
         * @param rcxFile source file.<br>
         * @throws FileNotFoundException if the file cannot be opened
         */
        RcxFileReader(File rcxFile) throws FileNotFoundException {
            is = new RandomAccessFile(rcxFile, "r");
        }

        /**
         * Checks the magic bytes at the beginning of the file.<br>
         * @param rcxFile file
         * @return false if the leading bytes match RCX_HEADER_ID, true otherwise
         */
        public static boolean checkHeaderId(File rcxFile) {
            // A file shorter than the ID leaves zero bytes at the end of the buffer. The ID
            // contains no zero bytes, so such a file never matches. A null buffer from an I/O
            // error never matches either.
            return !Arrays.equals(RCX_HEADER_ID, getFileByte(rcxFile, RCX_HEADER_ID.length));
        }

        /**
         * Reads the leading bytes of a file.<br>
         * @param file file
         * @param unitSize number of bytes to read<br>
         * @return the read bytes (the rest is zero if the file is shorter), null on I/O error<br>
         */
        private static byte[] getFileByte(File file, int unitSize) {
            byte[] data = new byte[unitSize];
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);

                int loadedBytes = 0;
                while (true) {
                    int readBytes = in.read(data, loadedBytes, data.length - loadedBytes);
                    if (readBytes == -1) {
                        break;
                    }
                    loadedBytes += readBytes;
                    if (loadedBytes >= unitSize) {
                        break;
                    }
                }
            } catch (IOException e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignore) {}
                }
            }
            return data;
        }

        /**
         * Gets a value of section A.<br>
         * @param key data key
         * @return value
         */
        public String getSectionAData(String key) {
            return mSectionAKeyAndValue.get(key);
        }

        /**
         * Reads the header.<br>
         * @return true on success, false on I/O error or OutOfMemoryError
         */
        private boolean readHeader() {
            // Earlier results are cleared, but the file position is not reset, so a second call
            // continues from where the first one stopped.
            mSectionAKeyAndValue.clear();
            mHeaderEndPosition = -1;
            // Key lines seen before any section separator belong to no section and are dropped.
            String currentSection = "";
            try {
                while (true) {
                    // read.
                    String line = getNextLine(is);
                    if (line == null) {
                        // The file pointer now sits just past the form feed, and the firmware data
                        // starts there.
                        mHeaderEndPosition = is.getFilePointer();
                        break;
                    }

                    // ignore comment lines.
                    if (isCommentLine(line)) {
                        continue;
                    }
                    // change the current section.
                    String sectionSeparator = isSectionSeparator(line);
                    if (sectionSeparator != null) {
                        currentSection = sectionSeparator;
                        continue;
                    }
                    // keep the values of section A.
                    String[] keyAndValue;
                    if (null != (keyAndValue = isKeyAndValueData(line))) {
                        if ("A".equals(currentSection)) {
                            // When a key repeats in section A, its last value is kept.
                            mSectionAKeyAndValue.put(keyAndValue[0], keyAndValue[1]);
                        }
                    }
                }
            } catch (IOException e) {
                return false;
            } catch (OutOfMemoryError e) {
                // A very long line without CR keeps growing the line buffer. Running out of memory
                // then counts as a failed header rather than propagating.
                return false;
            }
            return true;
        }

        /**
         * Checks whether the line is a comment line.<br>
         * @param line line
         * @return true if a comment line
         */
        static boolean isCommentLine(String line) {
            return COMMENT_PATTERN.matcher(line).matches();
        }

        /**
         * Checks whether the line is a section separator.<br>
         * @param line line
         * @return the upper-cased section name, or null
         */
        static String isSectionSeparator(String line) {
            Matcher m = PATTERN_SECTION_SEPARATOR.matcher(line);
            // The separator must start the line, and anything after "]" is ignored. The name is
            // upper-cased, so "[a]" and "[A]" both select section A.
            return m.lookingAt() ? m.group(1).toUpperCase() : null;
        }

        /**
         * Checks whether the line is a key and value line.<br>
         * @param line line
         * @return array of the key at [0] and the value at [1], or null
         */
        static String[] isKeyAndValueData(String line) {
            Matcher m = PATTERN_KEY_AND_VALUE.matcher(line);
            // The key is all digits, so toLowerCase leaves it unchanged. The value runs greedily
            // to the last quote: 16="a"b" gives key "16" and value a"b.
            return m.lookingAt() ? new String[] {m.group(1).toLowerCase(), m.group(2)}
                    : null;
        }

        /**
         * Reads one CRLF terminated line.<br>
         * @param in input
         * @return the line, or null if a form feed starts the line (end of header)
         * @throws IOException if the file ends or CR is not followed by LF
         */
        private String getNextLine(RandomAccessFile in) throws IOException {
            // Lines end with CR LF only, and a bare LF stays inside the line. A form feed ends the
            // header only as the first byte of a line; anywhere else it is kept as text. Reaching
            // end of file first is an error.
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int seqNum = 0;
            while (true) {
                final int b = in.read();
                if (b == -1) {
                    throw new IOException("file data ends");
                }
                switch (seqNum) {
                    case 0x00:
                        if (b == 0x0d) {
                            // CR
                            seqNum = 1;
                        } else if ((b == 0x0c) && (line.size() == 0)) {
                            // end of header
                            return null;
                        } else {
                            line.write(b);
                        }
                        break;
                    case 0x01:
                        if (b == 0x0a) {
                            // LF
                            return line.toString("US-ASCII");
                        } else {
                            // A CR followed by anything other than LF is a format error.
                            throw new IOException();
                        }
                }
            }
        }

        /**
         * Closes the input.<br>
         */
        @Override
        public void close() {
            if (is != null) {
                try {
                    // Setting is to null makes a second close do nothing.
                    is.close();
                    is = null;
                } catch (IOException ignore) {}
            }
        }

        /**
         * Writes the data following the header.<br>
         * @param outFile output file
         * @throws IOException on I/O error
         */
        public void writeOnlyOneFirmwareData(File outFile) throws IOException {
            // mHeaderEndPosition stays -1 until readHeader succeeds. Seeking to -1 throws
            // IOException, so this call then fails and the output file is removed.
            writeRemainingData(is, mHeaderEndPosition, outFile);
        }

        /**
         * Writes the input from the start point to the end into the output file.<br>
         * The output file is deleted on failure.<br>
         *
         * @param in input
         * @param startPoint start position in the file
         * @param outFile output file
         * @exception IOException on I/O error
         */
        static void writeRemainingData(RandomAccessFile in, long startPoint, File outFile)
                throws IOException {
            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(outFile));
                // The output file is created before the seek, so a failed seek still leaves a file
                // behind, which the catch block deletes.
                in.seek(startPoint);
                writeRemainingData(in, out);
            } catch (IOException e) {
                if (outFile.exists()) {
                    outFile.delete();
                }
                throw e;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // delete non-created file because of the failure write.
                        if (outFile.exists()) {
                            outFile.delete();
                        }

                        // A failed close can leave the last buffered bytes unwritten, so the
                        // partial file is deleted and the error is reported as a write failure.
                        throw new WriteException(e);
                    }
                }
            }
        }

        /**
         * Searches the data and writes from there to the end into the output file.<br>
         * The output file is deleted on failure.<br>
         *
         * @param in input
         * @param startPoint start position of the search
         * @param matchData data to search
         * @param outFile output file
         * @return true if OK, false if NG.
         */
        static boolean searchDataAndWriteRemaining(
                RandomAccessFile in, long startPoint, byte[] matchData, File outFile) {
            BufferedOutputStream out = null;
            boolean result = false;
            try {
                out = new BufferedOutputStream(new FileOutputStream(outFile));

                // Leaves the file pointer on the first byte of the match, so the output starts
                // with the matched data.
                seekDataPosition(in, startPoint, matchData);

                writeRemainingData(in, out);
                result = true;
            } catch (IOException e) {
                if (outFile.exists()) {
                    outFile.delete();
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // delete non-created file because of the failure write.
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        // A failed close means the output may be incomplete, so the result becomes
                        // false even after a successful copy.
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * Writes the input to the end into the output stream.<br>
         *
         * @param in input
         * @param out output
         * @throws WriteException on write error
         */
        static void writeRemainingData(RandomAccessFile in, BufferedOutputStream out)
                throws IOException {
            int len;
            byte[] buf = new byte[4096];
            while ((len = in.read(buf)) != -1) {
                try {
                    out.write(buf, 0, len);
                } catch (IOException e) {
                    // Only write errors are wrapped; read errors propagate as plain IOException.
                    throw new WriteException(e);
                }
            }
        }

        /**
         * Moves the file position to the beginning of the data.<br>
         * @param in input
         * @param startPoint start position of the search
         * @param data data to search
         * @throws IOException if the data is not found
         */
        static void seekDataPosition(RandomAccessFile in, long startPoint, byte[] data)
                throws IOException {
            in.seek(startPoint);

            // position holds the offset just after the first byte of the current candidate match.
            long position = 0;
            // search.
            outside: for (int progress = 0; /* nop*/; /* nop*/) {
                int b = in.read();
                if (b == -1) {
                    // End of file was reached without a full match. Callers delete the output
                    // file.
                    throw new IOException("data not found");
                }
                if (progress != 0) {
                    // On a mismatch the search restarts one byte after the candidate start, so
                    // overlapping matches are not skipped. Searching "ab" in "xaab" fails at the
                    // second "a", restarts at offset 2 and finds the match there.
                    if (b != data[progress]) {
                        // retry after the first matched byte
                        progress = 0;
                        in.seek(position);
                        continue;
                    }
                    ++progress;
                    if (progress >= data.length) {
                        // move to the first matched byte
                        in.seek(position - 1);
                        break outside;
                    }
                } else {
                    if (b == data[progress]) {
                        position = in.getFilePointer();
                        ++progress;
                    }
                }
            }
        }

    }

}
//end of class
