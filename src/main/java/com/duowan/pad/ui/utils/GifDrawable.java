/*
 * Decodes GIF data from an asset, a byte array or a stream into an AnimationDrawable with one
 * BitmapDrawable per image block. readHeader parses the logical screen and the global color table,
 * then readContents walks the blocks in order. A graphic control extension fills the LocalArgs
 * that the next image uses for delay, transparency and disposal. Each image descriptor is
 * LZW-decoded by readPX and composed by readImage onto a canvas bitmap carried from frame to
 * frame. Failures are logged and yield null rather than an exception.
 */
package com.duowan.pad.ui.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import com.yy.androidlib.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable {
    /**
     * GIF LZW codes are at most 12 bits wide, so the string table holds at most 4096 entries.
     */
    private static final int MaxStackSize = 4096;

    /**
     * Returns null when the asset can't be opened or doesn't decode as a GIF.
     */
    public static AnimationDrawable createFromAssets(Resources res, String location) {
        AnimationDrawable gifAD = null;
        try {
            InputStream gifIS = res.getAssets().open(location);
            gifAD = GifDrawable.createFromStream(res, gifIS);
            gifIS.close();
        } catch (IOException e) {
            Logger.error(location, e);
        }
        return gifAD;
    }

    public static AnimationDrawable createFromByte(Resources res, byte[] imageByte) {
        return readByte(res, imageByte);
    }

    public static AnimationDrawable createFromStream(Resources res, InputStream is) {
        return readStream(res, is);
    }

    /**
     * The bytes go through the same stream decoder, and the wrapping stream is closed afterwards.
     */
    private static AnimationDrawable readByte(Resources res, byte[] imageByte) {
        ByteArrayInputStream gifIS = new ByteArrayInputStream(imageByte);
        AnimationDrawable gifAD = readStream(res, gifIS);
        try {
            gifIS.close();
        } catch (IOException e) {
            Logger.error(gifIS, e);
        }
        return gifAD;
    }

    /**
     * A null stream or a header not starting with "GIF" yields null. An IOException during
     * decoding also yields null, even one thrown after some frames were built.
     */
    private static AnimationDrawable readStream(Resources res, InputStream is) {
        AnimationDrawable drawable = null;
        if (is != null) {
            try {
                GlobalArgs ga = readHeader(is);
                if (ga != null) {
                    drawable = readContents(res, is, ga);
                }
            } catch (IOException e) {
                Logger.error(is, e);
            }
        }
        return drawable;
    }

    private static GlobalArgs readHeader(InputStream is) throws IOException {
        String id = "";

        // Reads the six-byte signature and version; only the first three characters are checked,
        // so any version is accepted.
        for (int k = 0; k < 6; k++)
            id += (char) is.read();

        if (!id.startsWith("GIF")) {
            return null;
        } else {
            GlobalArgs ga = new GlobalArgs();

            // Width and height are little-endian 16-bit values. A truncated stream reads as -1 and
            // is rejected below, and the product check keeps the width*height pixel arrays from
            // overflowing int.
            ga.size[0] = readShort(is);// 屏幕宽高
            ga.size[1] = readShort(is);
            if (ga.size[0] <= 0 || ga.size[1] <= 0
                    || (long) ga.size[0] * ga.size[1] > Integer.MAX_VALUE) {
                throw new IOException("invalid logical screen size");
            }
            int packed = is.read();
            // Bit 7 of the packed byte flags a global color table, and the low three bits n give
            // 2^(n+1) entries, so n = 7 means 2 << 7 = 256 entries.
            boolean hasColorTable = (packed & 0x80) != 0;// 是否存在全局颜色表
            ga.backgroundColorIndex = is.read();
            // Skips the pixel aspect ratio byte.
            is.skip(1);

            if (hasColorTable) {
                int size = 2 << (packed & 7);// 数据存放再packed的3位中，计算$2^{字段值+1}$
                ga.colorTable = readColorTable(is, size);
            }

            return ga;
        }
    }

    /**
     * Each entry is three bytes R, G, B packed into an opaque ARGB int, for example 255, 128, 0
     * giving 0xFFFF8000. Because every entry gets full alpha, a color of 0 later marks only
     * transparent or out-of-range pixels.
     */
    private static int[] readColorTable(InputStream is, int size) throws IOException {
        int[] colorTable = new int[size];
        for (int i = 0; i < colorTable.length; i++) {
            int r = is.read() & 0xFF;
            int g = is.read() & 0xFF;
            int b = is.read() & 0xFF;

            colorTable[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return colorTable;
    }

    /**
     * initialImage is the canvas each new frame starts from, and readImage updates it according to
     * each frame's disposal method. LocalArgs is a single instance for the whole stream, so an
     * image without its own control extension reuses the last values read.
     */
    private static AnimationDrawable readContents(Resources res, InputStream is, GlobalArgs ga) throws IOException {
        AnimationDrawable gifAD = new AnimationDrawable();
        LocalArgs la = new LocalArgs();
        Bitmap initialImage = Bitmap.createBitmap(ga.size[0], ga.size[1], Bitmap.Config.ARGB_4444);

        for (;;) {
            // Dispatches on the block introducer: 0x21 extension (0xF9 for graphic control), 0x2C
            // image descriptor, 0x3B trailer. The trailer, end of stream (-1) and any unknown byte
            // all end decoding and return the frames built so far.
            switch (is.read()) {
                case 0:// Block Terminator 跳过块
                    break;
                case 33:// Extension Introducer 读取图像控制扩展字段
                    switch (is.read()) {
                        case 249:// Graphic Control Label
                            readGraphicControlExt(is, la);
                            break;
                        default:// Plain Text Label、Application Extension Label、Comment Label、无法辨识的扩展块直接跳过
                            skipBlock(is);
                            break;
                    }
                    break;
                case 44:// Image Separator 读取图形渲染块
                    readImage(res, is, ga, la, initialImage, gifAD);
                    // Consumes any data sub-blocks readPX left unread, up to the zero-length
                    // terminator, so the next read lands on a block introducer.
                    skipBlock(is);
                    break;
                case 59:
                default:
                    return gifAD;
            }
        }
    }

    /**
     * Graphic Control Extension
     */
    private static void readGraphicControlExt(InputStream is, LocalArgs la) throws IOException {
        // Bits 2 to 4 of the packed byte hold the disposal method and bit 0 the transparency flag.
        // The delay is in hundredths of a second, so 10 becomes 100 ms.
        is.skip(1);// Block Size

        int packed = is.read();// Packed Fields

        la.dispose = (packed & 0x1C) >> 2;
        la.transparency = (packed & 1) != 0;

        la.delay = readShort(is) * 10;// 单位1/100秒，转为毫秒

        la.transparentIndex = is.read();

        is.skip(1);// Block Terminator
    }

    /**
     * Image Descriptor
     */
    private static void readImage(Resources res, InputStream is, GlobalArgs ga, LocalArgs la, Bitmap initialImage, AnimationDrawable gifAD) throws IOException {

        int globalWidth = ga.size[0];
        int globalHeight = ga.size[1];

        // The copy starts from the composed canvas, and currentColor snapshots it so see-through
        // pixels of this image can show what was already there.
        Bitmap currentImage = Bitmap.createBitmap(initialImage);
        int[] currentColor = new int[globalWidth * globalHeight];// Bitmap.getPixels() 得到的是 int[]
        currentImage.getPixels(currentColor, 0, globalWidth, 0, 0, globalWidth, globalHeight);// Colors ordered left to right then top to bottom.

        // 块标识符已在 readContents 处读取，通过 left, top, width, height 字段计算出实际的尺寸

        int left = readShort(is);
        int top = readShort(is);
        int width = readShort(is);
        int height = readShort(is);

        // Rejects image rectangles outside the logical screen, for example left 90 with width 20
        // on a 100-wide screen.
        if (left < 0 || top < 0 || width < 0 || height < 0
                || left + width > globalWidth || top + height > globalHeight) {
            throw new IOException("image descriptor out of range");
        }

        int packed = is.read();
        // Packed bit 7 flags a local color table and bit 6 interlacing; the local table size
        // follows the same 2 << n rule.
        boolean lctFlag = (packed & 0x80) != 0;// packed最高位，是否存在局部颜色表
        boolean interlace = (packed & 0x40) != 0;// 次高位，是否隔行扫描

        int[] colorTable;
        if (lctFlag) {
            int size = 2 << (packed & 7); // 局部颜色表大小
            colorTable = GifDrawable.readColorTable(is, size);
        } else if (ga.colorTable != null) {
            // Cloned so that blanking the transparent entry below doesn't change the global table
            // for later frames.
            colorTable = ga.colorTable.clone();
        } else {
            throw new IOException("no color table");
        }

        // Zeroing the entry makes those pixels take the canvas color in the loop below.
        if (la.transparency && la.transparentIndex >= 0 && la.transparentIndex < colorTable.length) {
            // 去除一个指定为透明色的颜色
            colorTable[la.transparentIndex] = 0x00000000;
        }

        int px = width * height;
        byte[] indexes = readPX(is, px);

        int[] diff = new int[px];
        // For interlaced images, source row i maps to display row y: rows 0, 8, 16... come first,
        // then 4, 12..., then 2, 6..., then the odd rows. With height 5 the source rows land on 0,
        // 4, 2, 1, 3.
        int pass = 0;
        int inc = 8;
        for (int i = 0, row = 0; i < height; i++) {
            int y = i;
            if (interlace) {
                // 隔行扫描：依次处理 0/8、4/8、2/4、1/2 行
                while (row >= height && pass < 3) {
                    pass++;
                    switch (pass) {
                        case 1:
                            row = 4;
                            break;
                        case 2:
                            row = 2;
                            inc = 4;
                            break;
                        case 3:
                            row = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }

                y = row;
                row += inc;
                if (y >= height) {
                    continue;
                }
            }

            for (int x = 0; x < width; x++) {
                // The source index uses i and the destination uses y, so interlaced rows reach
                // their display position. A color of 0, from the transparent entry or an index
                // past the table, keeps the canvas pixel at that spot.
                int ci = indexes[i * width + x] & 0xFF;
                int color = ci < colorTable.length ? colorTable[ci] : 0;
                color = color == 0 ? currentColor[(top + y) * globalWidth + left + x] : color;
                diff[y * width + x] = color;
            }
        }

        try {
            // diff holds only the image rectangle, so the stride is width and it is placed at
            // left, top.
            currentImage.setPixels(diff, 0, width, left, top, width, height);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.error(currentImage, "e:%s|length:%s|width:%s|height:%s", e, diff.length, width, height);
        }

        gifAD.addFrame(new BitmapDrawable(res, currentImage), la.delay);

        // Prepares initialImage for the next frame. Method 2 fills this image's rectangle with the
        // background color on the pre-frame canvas, and method 3 leaves the canvas as it was
        // before this frame. All other methods copy the finished frame over it so the next frame
        // draws on top.
        switch (la.dispose) {
            case 2:// 要求下一帧使用背景色覆盖图像区域
                int[] background = new int[px];
                // With a local table the background index is looked up in the global table;
                // otherwise it is looked up in colorTable, the global clone, whose transparent
                // entry may already be 0. With no table the background is 0.
                int[] bgTable = lctFlag ? ga.colorTable : colorTable;
                int backgroundColor = bgTable != null && ga.backgroundColorIndex >= 0 && ga.backgroundColorIndex < bgTable.length
                        ? bgTable[ga.backgroundColorIndex] : 0;
                for (int i = 0; i < px; i++) {
                    background[i] = backgroundColor;
                }
                try {
                    initialImage.setPixels(background, 0, width, left, top, width, height);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Logger.error(currentImage, "e:%s|length:%s|width:%s|height:%s", e, diff.length, width, height);
                }
                break;
            case 3:
                break;
            default:
                currentImage.getPixels(currentColor, 0, globalWidth, 0, 0, globalWidth, globalHeight);
                initialImage.setPixels(currentColor, 0, globalWidth, 0, 0, globalWidth, globalHeight);
                break;
        }
    }

    /**
     * LZW 解码图像数据流，dstIndex 为已输出的像素数。
     * 从stack里压入byte时，是将大的值编码压在前面，压入数组里时是倒序的，当它从stack里出来时，自然就是正序。
     * 
     * 是数据流而不是Block
     * 
     * @param is
     * @param px
     * @return
     */
    private static byte[] readPX(InputStream is, int px) throws IOException {
        // Decodes one image's LZW stream into px palette indexes. With minimum code size 2, clear
        // is 4, end of information is 5, the first free code is 6, and codes start 3 bits wide
        // with mask 7. Strings are pushed onto pixelStack last character first and popped one
        // pixel per pass. If the data ends early the remaining pixels stay at index 0.
        int NullCode = -1;
        byte[] indexes = new byte[px];

        // LZW method variables
        short[] prefix = new short[MaxStackSize];
        byte[] suffix = new byte[MaxStackSize];
        // One larger than the table, so a full-length chain plus its extra first character fits.
        byte[] pixelStack = new byte[MaxStackSize + 1];

        // LZW Minimum Code Size
        int dataSize = is.read();
        // A value of 12 or more would put the clear code at or past the end of the 4096-entry
        // table.
        if (dataSize < 0 || dataSize >= 12) {
            throw new IOException("invalid LZW minimum code size");
        }
        int clearCode = 1 << dataSize;
        int eofCode = clearCode + 1;// End Of Information
        int availableCode = clearCode + 2;// 会直接把CC和eof编码也算进来
        int old_code = NullCode;
        int code_size = dataSize + 1;// 编码位数,随着表项增多而增长
        int code_mask = (1 << code_size) - 1;// 编码的掩码,随着编码位数增加而增长

        // 初始化查询表
        for (int code = 0; code < clearCode; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        int dstIndex = 0;
        int top = 0;// pixelStack starts at 0, but increases.
        int first = 0;
        int code, in_code, bits, datum;
        byte[] cachedBlock = new byte[1];// 数据块缓冲
        int cachedBlockIndex = 0;// 缓冲指针,bits< code_size时从cachedBlock读1个byte
        int blockSize = 0;// 当前块剩余长度
        datum = bits = 0;// 组合缓冲数据&已缓冲的位数
        DATASTREAM: for (int i = 0; i < px;) {
            // top == 0 means the stack is empty and a new code must be decoded; otherwise the pass
            // only pops the next pixel.
            if (top == 0) {
                if (bits < code_size) {

                    /** 从当前数据块读刷新缓冲 **/
                    if (blockSize == 0) {
                        // Sub-blocks are read one at a time; a zero-length block or end of stream
                        // ends the image data.
                        cachedBlock = GifDrawable.readBlock(is);// 首次进入或块使用完了
                        blockSize = cachedBlock.length;
                        blockSize = blockSize > 0 ? blockSize : 0;
                        cachedBlockIndex = 0;
                    }
                    if (blockSize == 0) {
                        break DATASTREAM;
                    }
                    // GIF packs codes least-significant bit first, so each new byte goes above the
                    // bits already buffered and codes are taken from the low end.
                    datum += (cachedBlock[cachedBlockIndex] & 0xFF) << bits;// 新数据存在组合缓冲的后部(高处)

                    cachedBlockIndex++;
                    blockSize--;

                    bits += 8;
                    continue;
                }

                /** 取数据 **/
                code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;

                /** 检查特殊编码 **/
                if (code > availableCode || code == eofCode) {
                    // A code past the next free slot is invalid and end of information ends the
                    // data; either way the remaining pixels stay 0.
                    break;
                }

                // Clear resets the width, mask and next free code to their starting values and
                // forgets the previous code.
                if (code == clearCode) {
                    code_size = dataSize + 1;
                    code_mask = (1 << code_size) - 1;
                    availableCode = clearCode + 2;
                    old_code = NullCode;
                    continue;
                }

                // The first code after a clear is a single literal pixel and becomes the prefix of
                // the next table entry.
                if (old_code == NullCode) {
                    int pushIndex = top;
                    top++;
                    pixelStack[pushIndex] = suffix[code];
                    old_code = code;
                    first = code;
                    continue;
                }
                in_code = code;

                /** 如查询表里没此字符，则直接用上一个字符补充 **/
                if (code == availableCode) {
                    // A code not yet in the table can only be the entry about to be added, the
                    // previous string plus its own first character, so that character is pushed
                    // and old_code is expanded.
                    pixelStack[top] = (byte) first;
                    top++;
                    code = old_code;
                }

                /** 将当前字符拆分为多个单字符串，压入pixelStack **/
                while (code > clearCode) {
                    // Walks the prefix chain down to a root code, pushing suffixes so the string
                    // pops out in forward order.
                    int pushIndex = top;
                    top++;
                    pixelStack[pushIndex] = suffix[code];
                    code = prefix[code];
                }

                first = suffix[code] & 0xFF;

                // The table is full, so decoding stops and the rest of the image stays at index 0.
                if (availableCode >= MaxStackSize) {
                    break;
                }
                int pushIndex = top;
                top++;
                pixelStack[pushIndex] = (byte) first;
                // The new entry is the previous string followed by the first character of the
                // current one.
                prefix[availableCode] = (short) old_code;
                suffix[availableCode] = (byte) first;
                availableCode++;
                // When the next free code reaches a power of two the width grows by one bit, up to
                // 12. With mask 7 and availableCode 8, the mask becomes 15 and codes become 4 bits
                // wide.
                if ((availableCode & code_mask) == 0 && availableCode < MaxStackSize) {
                    code_size++;
                    code_mask += availableCode;
                }
                old_code = in_code;
            }

            // 出栈一个像素
            top--;
            indexes[dstIndex] = pixelStack[top];
            dstIndex++;
            i++;
        }

        for (int i = dstIndex; i < px; i++) {
            indexes[i] = 0;// clear missing pixels
        }

        return indexes;
    }

    /**
     * Reads sub-blocks until the zero-length terminator; end of stream also stops it, because
     * readBlock then returns an empty array.
     */
    private static void skipBlock(InputStream is) throws IOException {
        byte[] block;
        do {
            block = readBlock(is);
        } while (block.length != 0);
    }

    /**
     * A sub-block is one length byte followed by that many bytes, read in a loop because read may
     * return fewer. If the stream ends first, the missing bytes stay 0.
     */
    private static byte[] readBlock(InputStream is) throws IOException {
        int blockSize = is.read();
        if (blockSize <= 0) {
            return new byte[0];
        }
        byte[] block = new byte[blockSize];
        int count, readSize = 0;
        while (readSize < blockSize && (count = is.read(block, readSize, blockSize - readSize)) != -1) {
            readSize += count;
        }
        return block;
    }

    /**
     * Little-endian: bytes 0x40, 0x01 give 320. If the first read hits end of stream the result is
     * -1 whatever follows.
     */
    private static int readShort(InputStream is) throws IOException {
        // read 16-bit value, LSB first
        return is.read() | (is.read() << 8);
    }

    /**
     * Logical screen values shared by every frame of one decode.
     */
    private static class GlobalArgs {
        public int[] size = new int[2];
        public int[] colorTable;

        public int backgroundColorIndex;
    }

    /**
     * Graphic control values that apply to each image after the extension that set them, until the
     * next extension replaces them.
     */
    private static class LocalArgs {

        public int delay;
        public int dispose;

        public boolean transparency;

        public int transparentIndex;

    }
}
