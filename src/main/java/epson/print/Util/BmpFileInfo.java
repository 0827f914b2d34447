package epson.print.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Locale;

/**
 *	Class that holds attribute information of a Bitmap file.
 *Support read and write
 */
public class BmpFileInfo {

    /**
     *	@param filePath
     *	@return true : Success read. < br >
     *	        false: failed to read
     */
    public boolean readParams(String filePath)
    {
        // Fills the size, offset and image fields from the header. Returns false on a missing BM
        // signature, a size mismatch, nonzero reserved words, a header under 40 bytes, planes
        // other than 1 or any compression.
        boolean ret = false;
        mFileName = filePath;
        File file = new File(mFileName);
        long fileSize = file.length();

        FileInputStream in = null;
        FileChannel input = null;
        try {
            in =  new FileInputStream(mFileName);
            input = in.getChannel();

            // read header
            ByteBuffer bb = ByteBuffer.allocate(512);
            bb.clear();
            bb.order(ByteOrder.LITTLE_ENDIAN);
            long size = input.read(bb);
            // Only 30 bytes are required here, yet fields up to byte 38 (SizeImage) are read
            // below.
            if (size < 30) {	// header size less than 30 bytes
                return ret;
            }
            bb.flip();
            Byte ch1 = bb.get(); //'B'
            Byte ch2 = bb.get(); //'M'
            if( !(ch1 == 'B' && ch2 =='M')){
                return ret;
            }
            mFileSize = bb.getInt();    // 2-5 byte
            // The header size must equal the real file length, so a truncated or padded file is
            // rejected.
            if(mFileSize != fileSize){
                System.out.println("filesize error. header filesize <" + mFileSize + ">. actual file size <" + fileSize + ">");
                return ret;
            }
            if( bb.getShort() != 0) { // 6-7 reserved
                return ret;
            }
            if( bb.getShort() != 0) { // 8-9 reserved
                return ret;
            }
            mDataOffset = bb.getInt();
            mHeaderSize = bb.getInt();
            if(mHeaderSize < 40){
                return ret;
            }
            mWidth = bb.getInt();
            mHeight = bb.getInt();
            short plain = bb.getShort();
            if(plain != 1){
                System.out.println("plain error <" + plain + "> != 1");
                return ret;
            }
            mBitPerPixel = bb.getShort();
            int valInt = bb.getInt();
            if( valInt != 0 ){
                System.out.println("compression error <" + valInt + "> != 0");
                return ret;
            }
            mImageDataBytes = bb.getInt();  // SizeImage
            if(mImageDataBytes == 0){
                // When bitmap data size is invalid (SizeImage = 0), recalculate from header data
                int bytesPerPixel = 1;
                switch(mBitPerPixel){
                    case 8:
                        bytesPerPixel = 1;
                        break;
                    case 24:
                        bytesPerPixel = 3;
                        break;
                    default:
                        return ret;
                }
                // Rows are padded to a multiple of 4 bytes. For example, width 5 at 24 bpp gives
                // 15 bytes, padded to 16; at height 10 that is 160 bytes.
                int linebytes = mWidth * bytesPerPixel;
                if((linebytes & 3) != 0){
                    // need align bytes. adjust number of bytes of one line divided by 4.
                    linebytes += (4 - (linebytes & 3));
                }
                mImageDataBytes = mHeight * linebytes;
            }
            // A size mismatch is only logged, so readParams can still return true here.
            if(mDataOffset + mImageDataBytes != mFileSize){
                // A size mismatch is only reported, the file is still accepted.
                System.out.println("unsupported data size, file size.");
                System.out.println(String.format(Locale.US, " file size <%d>, data size <%d> data offset <%d>. sum <%d>",
                            mFileSize, mImageDataBytes, mDataOffset, mDataOffset + mImageDataBytes));
            }

            // success read and return true.
            ret = true;
        }
        catch (IOException e) {
            ret = false;
        }
        finally {
            // Closing the stream also closes its channel; the second close has no further effect.
            try {
                if(in != null) in.close();
            } catch (IOException e) {
            }
            try {
                if(input != null) input.close();
            } catch (IOException e) {
            }
        }

        return ret;
    }

    private RandomAccessFile mOfs;
    private FileChannel mWriteChannel;

    public int getFileSize() {
        return mFileSize;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getBitPerPixel() {
        return mBitPerPixel;
    }

    /**
     * Outputs data to the specified output stream.
     * @param destFile : Writable channel to receive data
     * @return 0:Failure write the source file to the destination file.<br>
     *         positive value(image data size) : success.
     */
    public int transferImageData(WritableByteChannel destFile){

        if(mFileName == null){
            return 0;
        }
        if(mImageDataBytes <= 0) {
            return 0;
        }
        if(mDataOffset <= 0){
            return 0;
        }

        // Transfer data from FileChannel to destination WritableByteChannel
        FileInputStream dataIn =  null;
        FileChannel sourceFile = null;
        try {
            dataIn =  new FileInputStream(mFileName);
            sourceFile = dataIn.getChannel();
            long transferedSize = sourceFile.transferTo(mDataOffset, mImageDataBytes, destFile);
            // transferTo may move fewer bytes than asked, and a short copy counts as failure.
            if(transferedSize < mImageDataBytes){
                return 0;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return 0;
        }
        finally {
            try {
                if(dataIn != null) dataIn.close();
            } catch (IOException e) {
            }
            try {
                if(sourceFile != null) sourceFile.close();
            } catch (IOException e) {
            }
        }
        return mImageDataBytes;
    }

    /**
     * @param targetBmp : Writable BmpFileInfo object to receive data
     * @return true : success.<br>
     *         false : failed to transfer image data from the current file to target file.
     */
    public boolean transferImageData(BmpFileInfo targetBmp){
        int writeSize = transferImageData(targetBmp.getWritableChannelChannel());
        if(writeSize <= 0){
            return false;
        }
        targetBmp.addSize(writeSize, mHeight);
        return true;
    }

    private int mFileSize;
    private int mWidth;
    private int mHeight;
    private int mBitPerPixel;
    private int mDataOffset;
    private int mHeaderSize;
    private int mImageDataBytes;
    private String mFileName;

    // Write header data to a WritableByteChannel object.
    private void writeHeader(FileChannel outFile) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(54);
        bb.clear();
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put((byte) 'B'); // 1-2 byte
        bb.put((byte) 'M');
        bb.putInt(mFileSize);	    // 3-6 byte
        bb.putShort((short) 0);	    // 7-8 reserved
        bb.putShort((short) 0);		// 9-10 reserved
        bb.putInt(mDataOffset);	    // 11-14 data offset
        bb.putInt(mHeaderSize);	    // 15-18 header size
        bb.putInt(mWidth);		    // 19-22 width
        bb.putInt(0); // height		// 23-26 height(set 0 initially)
        bb.putShort((short) 1);	    // 27-28 plain (always 1)
        bb.putShort((short) mBitPerPixel);	// 29-30 bit per pixel
        bb.putInt(0); // compression (always 0)	// 31-34
        bb.putInt(mImageDataBytes);	               // SizeImage 35-38

        bb.putInt(0); // XpixPerm	                   // XpixPerm	 39-42
        bb.putInt(0); // YpixPerm	                   // YpixPerm	 43-46
        bb.putInt(0); // ColorUsed	               // ColorUsed 47-50
        bb.putInt(0); // ColorImportant	           // ColorImportant	 51-54

        // The buffer is written at file position 0, whatever the channel position was before.
        outFile.position(0);
        bb.rewind();
        outFile.write(bb);
    }

    /*
     *	Create a destination file for writing.
     */
    public boolean prepareAppendData(){

        mWriteChannel = null;
        try {
            mOfs =  new RandomAccessFile(mFileName, "rw");
            mWriteChannel = mOfs.getChannel();
            writeHeader(mWriteChannel);
            mWriteChannel.position(mDataOffset);
        } catch (IOException e) {
            e.printStackTrace();
            if(mOfs != null){
                try {
                    mOfs.close();
                } catch (IOException e1) {
                }
            }
            if(mWriteChannel != null){
                try {
                    mWriteChannel.close();
                } catch (IOException e1) {
                }
                mWriteChannel = null;
            }
            return false;
        }
        return true;
    }


    /**
     * Releases the append handles without patching the header, for when appending is abandoned.
     */
    public void closeWriteableChannel(){

        if(mWriteChannel != null){
            try {
                mWriteChannel.close();
            } catch (IOException e) {
                // ignore
            }
            mWriteChannel = null;
        }
        if(mOfs != null){
            try {
                mOfs.close();
            } catch (IOException e) {
                // ignore
            }
            mOfs = null;
        }
    }

    /*
     *	Return the writable channel.
     */
    protected WritableByteChannel getWritableChannelChannel(){
        return mWriteChannel;
    }

    /*
     *	forcing Update header information.
     */
    public boolean updateHeader(){

         ByteBuffer bb = ByteBuffer.allocate(4 + 16 + 18);	// read 1-38 bytes data
         bb.clear();
         bb.order(ByteOrder.LITTLE_ENDIAN);
         try {
             mWriteChannel.position(0);
             long size = mWriteChannel.read(bb);
             if (size < 16 + 18 + 4) {	// header size less than 38 bytes
                 return false;
             }
             // Buffer offsets are 0-based: file size at 2, height at 22, SizeImage at 34.
             bb.position(2); // goto 3rd position
             bb.putInt(mFileSize);	    // 3-6 byte

             bb.position(16 + 4 + 2); // goto 23rd position
             bb.putInt(mHeight);			// update height

             bb.position(16 + 16 + 2); // goto 35th position
             bb.putInt(mImageDataBytes);			// update number of bytes
             bb.rewind();
             mWriteChannel.position(0);
             mWriteChannel.write(bb);
         } catch (IOException e) {
             e.printStackTrace();
             return false;
         }
         finally {
             if(mWriteChannel != null){
                 try {
                     mWriteChannel.close();
                 } catch (IOException e) {
                 }
                 mWriteChannel = null;
             }
             if(mOfs != null){
                 try {
                     mOfs.close();
                 } catch (IOException e) {
                 }
                 mOfs = null;
             }
         }
         return true;
     }

    /*
     *	modify image information in the header.
     *	@param imageDataBytes number of appended image data bytes
     *	@param height appended height
     */
    protected void addSize(int imageDataBytes, int height)
    {
        mFileSize += imageDataBytes;
        mImageDataBytes += imageDataBytes;
        mHeight += height;
    }

    /**
     * Create an object with height 0 to which image data is appended.
     *	@param width
     *	@param bitPerPixel
     *	@param fileName
     *	@return
     */
    public static BmpFileInfo createH0Instance(int width, int bitPerPixel, String fileName)
    {
        BmpFileInfo info = new BmpFileInfo();
        info.mFileName = fileName;
        info.mHeaderSize = 40;
        info.mDataOffset = 14 + info.mHeaderSize;
        info.mWidth = width;
        info.mHeight = 0;
        info.mBitPerPixel = bitPerPixel;
        info.mImageDataBytes  = 0;
        info.mFileSize = info.mDataOffset;	// initial value is header size
        return info;
    }
}
