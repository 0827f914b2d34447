/*
 * Parses and checks the header of an uncompressed 8- or 24-bit BMP, and builds a new BMP by
 * joining the pixel data of several such files. To join, createH0Instance makes an empty target
 * and prepareAppendData writes its header and opens its channel. Then each source runs readParams
 * and transferImageData(target), which copies the source's pixel bytes in call order and grows the
 * target's sizes through addSize. updateHeader then writes the final sizes and height and closes
 * the target.
 */
package com.epson.cameracopy.alt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Locale;

class BmpFileInfo {
    private String mFileName = null;
    private int mFileSize;
    private int mDataOffset;
    private int mHeaderSize;
    private int mWidth;
    private int mHeight;
    private int mBitPerPixel;
    /**
     * Pixel data length in bytes, taken from biSizeImage or computed from width, depth and height;
     * on a target it is the running total of appended bytes.
     */
    private int mImageDataBytes;
    /**
     * Open only from a successful prepareAppendData until updateHeader or closeWriteableChannel.
     */
    private FileChannel mWriteChannel;
    private RandomAccessFile mOfs;


    /**
     * Reads and validates the header of the given BMP file.
     */
    public boolean readParams(String bmpFile) {
        // Stored before any check, because transferImageData reopens the file by this name.
        mFileName = bmpFile;

        // check input files
        File inputFile = new File(mFileName);
        long inputFileSize = inputFile.length();

        FileInputStream ifs = null;
        FileChannel rch = null;
        try {
            ifs = new FileInputStream(mFileName);
            rch = ifs.getChannel();

            // buffer
            ByteBuffer buffer = ByteBuffer.allocate(512);
            buffer.clear();
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // A single read into the 512-byte buffer; fewer than 30 bytes is rejected as too short
            // for a header.
            if (rch.read(buffer) < 30) {
                return false;
            }
            buffer.flip();

            // header
            Byte headCodeB1 = buffer.get();
            Byte headCodeB2 = buffer.get();
            // The file must start with the two signature bytes of a BMP file header.
            if (headCodeB1 != (byte)0x42 || headCodeB2 != (byte)0x4d) {
                return false;
            }
            // The header's bfSize must match the real file length exactly.
            mFileSize = buffer.getInt();
            if (mFileSize != inputFileSize) {
                System.out.println("filesize error. header filesize <" + mFileSize + ">. actual file size <" + inputFileSize + ">");
                return false;
            }
            // Both reserved 16-bit fields must be zero.
            for (int i = 0; i < 2; i++) {
                short reserved = buffer.getShort();
                if (reserved != 0) {
                    return false;
                }
            }

            mDataOffset = buffer.getInt();
            mHeaderSize = buffer.getInt();
            // Info headers shorter than 40 bytes are rejected; longer ones pass, and their size is
            // kept in mHeaderSize.
            if (mHeaderSize < 40) {
                return false;
            }
            mWidth = buffer.getInt();
            mHeight = buffer.getInt();
            short plain = buffer.getShort();
            if (plain != 1) {
                System.out.println("plain error <" + plain + "> != 1");
                return false;
            }
            mBitPerPixel = buffer.getShort();

            // Only uncompressed (zero) data is accepted, so the row size rule below applies.
            int compression = buffer.getInt();
            if (compression != 0) {
                System.out.println("compression error <" + compression + "> != 0");
                return false;
            }

            mImageDataBytes = buffer.getInt();
            // compute the size if the file doesn't contain it
            if (mImageDataBytes == 0) {
                int pixelBytes;
                switch (mBitPerPixel) {
                    case 8:
                        pixelBytes = 1;
                        break;
                    case 24:
                        pixelBytes = 3;
                        break;
                    default:
                        return false;

                }

                // Example: width 101 at 24 bpp gives 303 bytes, 303 & 3 is 3, so 1 padding byte
                // makes 304; height 10 then gives 3040.
                int lineBytes = mWidth * pixelBytes;

                // each row is padded to a multiple of 4 bytes
                if ((lineBytes & 3) != 0) {
                    lineBytes += 4 - (lineBytes & 3);
                }
                mImageDataBytes = lineBytes * mHeight;
            }

            // A mismatch is only logged: the method still returns true.
            if (mDataOffset + mImageDataBytes != mFileSize) {
                System.out.println("unsupported data size, file size.");
                System.out.println(String.format(
                        Locale.US, " file size <%d>, data size <%d> data offset <%d>. sum <%d>", mFileSize, mImageDataBytes, mDataOffset, (mImageDataBytes + mDataOffset)));
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (ifs != null) {
                try {
                    ifs.close();
                } catch (IOException e2) {
                    //
                }
            }
            if (rch != null) {
                try {
                    rch.close();
                } catch (IOException e) {
                    //
                }
            }
        }

        return true;
    }

    public int getFileSize(){
        return mFileSize;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getBitPerPixel(){return mBitPerPixel;}

    /**
     * Copies this file's pixel data to the given channel.
     * @return the number of bytes copied, or 0 on failure
     */
    public int transferImageData(WritableByteChannel wch) {
        // A fresh zero-height target or an object whose header was never read has no data to copy,
        // so this returns 0.
        if (mImageDataBytes <= 0 || mDataOffset <= 0) {
            return 0;
        }

        FileInputStream ifs = null;
        FileChannel rch = null;
        try {
            ifs = new FileInputStream(mFileName);
            rch = ifs.getChannel();
            // transferTo may copy fewer bytes than asked; a short copy counts as failure and
            // returns 0.
            long transferredBytes = rch.transferTo(mDataOffset, mImageDataBytes, wch);
            if (transferredBytes < mImageDataBytes) {
                return 0;
            }
            return mImageDataBytes;
        }catch(IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (ifs != null) {
                try {
                    ifs.close();
                } catch (IOException e2) {
                    //
                }
            }
            if (rch != null) {
                try {
                    rch.close();
                } catch (IOException e2) {
                    //
                }
            }
        }
    }

    /**
     * Appends this file's pixel data to the open write channel of appendBmp
     * and updates its size fields.
     */
    public boolean transferImageData(BmpFileInfo appendBmp){
        // The target must have had prepareAppendData called, so its channel is open and placed
        // after the header.
        WritableByteChannel appendWch = appendBmp.getWritableChannelChannel();
        int transferBytes = transferImageData(appendWch);
        if(transferBytes <= 0){return false;}
        // The bytes copied and this file's height are added to the target's size fields, which
        // updateHeader writes later.
        appendBmp.addSize(transferBytes,mHeight);
        return true;
    }

    private void writeHeader(FileChannel sch) throws IOException {
        // Fixed at 54 bytes: the 14-byte file header plus a 40-byte info header, with no color
        // table.
        ByteBuffer buffer = ByteBuffer.allocate(54); // 14 + 40(header size)
        buffer.clear();
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // header
        buffer.put((byte)0x42);
        buffer.put((byte)0x4d);
        // At this point this is the size with no pixel data yet, for example 54 for a zero-height
        // instance.
        buffer.putInt(mFileSize);

        for (int i = 0; i < 2; i++) {
            buffer.putShort((short)0);
        }

        buffer.putInt(mDataOffset);

        buffer.putInt(mHeaderSize); // sizeof(BITMAPINFOHEADER) = 40
        buffer.putInt(mWidth);

        buffer.putInt(0); // biHeight, written later by updateHeader()
        buffer.putShort((short)1); // biPlanes
        buffer.putShort((short)mBitPerPixel);
        buffer.putInt(0); // biCompression
        buffer.putInt(mImageDataBytes);
        buffer.putInt(0); // biXPelsPerMeter
        buffer.putInt(0); //biYPelsPerMeter
        buffer.putInt(0); //biClrUsed
        buffer.putInt(0); // biClrImportant

        sch.position(0);
        // The buffer was filled to its full 54 bytes, so rewind exposes the whole header for
        // writing.
        buffer.rewind();

        sch.write(buffer);
    }

    /**
     * Opens the file for writing, writes the header and positions the channel
     * at the start of the pixel data.
     */
    public boolean prepareAppendData() {
        mWriteChannel = null;
        try {
            // Mode "rw" creates the file if it is missing; setLength(0) empties an existing one.
            mOfs = new RandomAccessFile(mFileName, "rw");
            // Without truncation, old bytes past the new data would stay and make the file longer
            // than bfSize.
            mOfs.setLength(0);
            mWriteChannel = mOfs.getChannel();
            writeHeader(mWriteChannel);
            // Moves past the header so the appended pixel data starts at bfOffBits.
            mWriteChannel.position(mDataOffset);
            return true;
        } catch(IOException e) { // FileNotFoundException
            e.printStackTrace();
            // On failure both handles are closed and the channel reset to null, so later calls see
            // no open channel.
            if (mOfs != null) {
                try {
                    mOfs.close();
                } catch (IOException e2) {
                    //
                }
            }
            if (mWriteChannel != null) {
                try {
                    mWriteChannel.close();
                } catch (IOException e2) {
                    //
                }
                mWriteChannel = null;
            }
            return false;
        }
    }

    /**
     * Closes the output without writing the final sizes; the header then still holds the values
     * written by writeHeader.
     */
    public void closeWriteableChannel() {
        if (mWriteChannel != null) {
            try {
                mWriteChannel.close();
            } catch (IOException e) {

            }
            mWriteChannel = null;
        }
        if (mOfs != null) {
            try {
                mOfs.close();
            } catch (IOException e) {

            }
            mOfs = null;
        }
    }


    protected WritableByteChannel getWritableChannelChannel() {
        return mWriteChannel;
    }

    /**
     * Rewrites the size fields of the header and closes the write channel.
     */
    public boolean updateHeader() {
        // 38 bytes spans the header up to and including biSizeImage at offsets 34 to 37.
        ByteBuffer buffer = ByteBuffer.allocate(38); // see writeHeader()
        buffer.clear();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        try {
            // The channel comes from a RandomAccessFile opened in "rw" mode, so it can read back
            // the header it wrote.
            mWriteChannel.position(0);
            if (mWriteChannel.read(buffer) < 38) {
                return false;
            }
            // Offsets in the written layout: bfSize at 2, biHeight at 14 + 8 = 22 and biSizeImage
            // at 14 + 20 = 34.
            buffer.position(2); // bfSize
            buffer.putInt(mFileSize);
            buffer.position(22); // biHeight
            buffer.putInt(mHeight);
            buffer.position(34); // biSizeImage
            buffer.putInt(mImageDataBytes);
            buffer.rewind();

            // The patched 38 bytes overwrite the start of the file; the rest of the header is left
            // unchanged.
            mWriteChannel.position(0);
            mWriteChannel.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // The output is closed on success and on failure, so this must be the last call after
            // all appends.
            if (mWriteChannel != null) {
                try {
                    mWriteChannel.close();
                } catch (IOException e) {

                }
                mWriteChannel = null;
            }
            if (mOfs != null) {
                try {
                    mOfs.close();
                } catch (IOException e) {

                }
                mOfs = null;
            }
        }

        return true;
    }

    /**
     * Example: a target at 54 bytes that gets 3040 bytes and 10 rows becomes bfSize 3094, data
     * size 3040 and height 10.
     */
    protected void addSize(int bytes, int height) {
        mFileSize += bytes;
        mImageDataBytes += bytes;
        mHeight += height;
    }

    /**
     * Creates an empty (zero-height) bitmap description to which rows can be appended.
     * @param width
     * @param bitsPerPixel
     * @param fileName output
     * @return
     */
    public static BmpFileInfo createH0Instance(int width, int bitsPerPixel, String fileName) {
        BmpFileInfo ret = new BmpFileInfo();
        ret.mFileName = fileName;

        ret.mHeaderSize = 40;

        // The pixel data starts right after the 14-byte file header and the 40-byte info header,
        // at offset 54.
        ret.mDataOffset = 14 + ret.mHeaderSize;

        ret.mWidth = width;
        ret.mHeight = 0;
        ret.mBitPerPixel = bitsPerPixel;

        ret.mImageDataBytes = 0;
        // With no data, the file size equals the data offset, 54.
        ret.mFileSize = ret.mDataOffset + ret.mImageDataBytes;

        return ret;
    }

}
