/*
 * Wraps one image cut from a shared resource blob, together with the tables that split it into
 * cells. loadResources reads the blob once. load slices one sprite's image bytes (building
 * recoloured variants for some ids) and, from a second sprite's bytes, the cell metrics, the
 * animation tables and the source regions. setFrame turns an animation and frame into a cell in
 * the static index, and drawFrame copies that cell's region to the static graphics target, shifted
 * by the cell's offsets. measureText and drawText use the cells as a font where character code
 * minus 32 is the cell. graphics is static, so whoever draws must point it at the target first, as
 * Board.draw does with its cache.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet whose cells are described by 4 metric bytes each: width, height, x offset, y
 * offset. Width and height are read as 0 to 255; offsets are signed.
 */
final class Sprite {
    static Graphics graphics;
    /**
     * Source position of each cell in the image, one entry per 4 metric bytes.
     */
    public short[] regionX;
    public short[] regionY;
    static byte[] resourceData;
    /**
     * Shared by every instance. setFrame writes it and callers must read it straight away, before
     * another sprite changes it.
     */
    static int index;
    /**
     * Byte position of the current entry in indexData, set by setFrame.
     */
    static int offset;
    byte[] metrics;
    short[] frameCounts;
    byte[] indexData;
    /**
     * When set, width, height and setFrame ignore the current cell and use cell 0.
     */
    boolean singleFrame;
    Image currentImage;
    Image[] frames;
    /**
     * Index into frames; 0 is always the image as stored.
     */
    int palette;
    static int textWidth;
    static int textHeight;

    Sprite() {
        // Clears the shared index and offset, so constructing any sprite resets them for all
        // sprites.
        reset();
    }

    final void reset() {
        index = 0;
        offset = 0;
    }

    final int width() {
        // The mask reads the width as 0 to 255, so a stored byte of -56 means 200.
        return (this.singleFrame ? this.metrics[0] : this.metrics[index * 4]) & 255;
    }

    final int height() {
        return (this.singleFrame ? this.metrics[1] : this.metrics[index * 4 + 1]) & 255;
    }

    final void setFrame(int animation, int frame) {
        if (!this.singleFrame) {
            // frameCounts holds pairs per animation, a frame count then a start entry, so
            // animation is an even index. Each indexData entry is 4 bytes; byte 0 is the cell.
            offset = (this.frameCounts[animation + 1] + frame) * 4;
            index = this.indexData[offset];
        } else {
            offset = 0;
            index = 0;
        }
    }

    final void drawFrame(int cell, int x, int y, int mode) {
        // A cell of -1 draws whatever cell the last setFrame picked.
        index = cell == -1 ? index : cell;
        // Each cell's metrics take 4 bytes, so cell 3 starts at byte 12.
        int base = index * 4;
        // Offsets are not masked, so negative offsets move the image right or down.
        int drawX = x - this.metrics[base + 2];
        int drawY = y - this.metrics[base + 3];

        try {
            // In canvas state 5 with world 1 the palette is reset to 0, and it stays 0 afterwards
            // because the field itself is overwritten.
            if (BlockBreakerCanvas.state == 5 && BlockBreakerCanvas.world == 1) {
                this.palette = 0;
            }
            // A missing frame array or bad palette is swallowed, and the previously drawn image
            // is reused.
            this.currentImage = this.frames[this.palette];
        } catch (Exception e) {
        }

        // Swaps 1 and 2 before they reach drawRegion, so caller mode 1 becomes Sprite.TRANS_MIRROR
        // and 2 becomes TRANS_MIRROR_ROT180.
        switch (mode) {
        case 1:
            mode = 2;
            break;
        case 2:
            mode = 1;
        }

        int w = this.metrics[index * 4] & 255;
        int h = this.metrics[index * 4 + 1] & 255;

        // An anchor of 0 is treated as TOP | LEFT by MIDP, so drawX and drawY are the region's
        // top-left corner.
        graphics.drawRegion(this.currentImage, this.regionX[index], this.regionY[index], w, h, mode, drawX, drawY, 0);
    }

    /**
     * The sprite's bytes run from spriteOffsets[sprite] to spriteOffsets[sprite + 1]. The listed
     * ids get extra recoloured frames; all others load as one image. loadResources must have
     * filled resourceData first.
     */
    final void load(int sprite, int metricsSprite) {
        // Collects garbage before the resource copy and image decoding allocate.
        System.gc();
        // Consecutive offsets bound each sprite, so spriteOffsets has one more entry than there
        // are sprites.
        int dataLength = BlockBreakerCanvas.spriteOffsets[sprite + 1] - BlockBreakerCanvas.spriteOffsets[sprite];
        byte[] resource = new byte[dataLength];
        System.arraycopy(resourceData, BlockBreakerCanvas.spriteOffsets[sprite], resource, 0, dataLength);
        switch (sprite) {
        case 7:
            this.buildFrames(resource, 4, 41, 68, 5);
            break;
        case 9:
            this.buildFrames(resource, 1, 41, 68, 5);
            break;
        case 22:
            this.buildFrames(resource, 2, 41, 101, 16);
            break;
        case 25:
            this.buildFrames(resource, 2, 41, 125, 24);
            break;
        case 26:
            this.buildFrames(resource, 2, 41, 98, 15);
            break;
        case 27:
            this.buildFrames(resource, 2, 41, 95, 14);
            break;
        case 28:
            this.buildFrames(resource, 2, 41, 119, 22);
            break;
        case 29:
            this.buildFrames(resource, 2, 41, 110, 19);
            break;
        case 30:
            this.buildFrames(resource, 2, 41, 95, 14);
            break;
        case 31:
            this.buildFrames(resource, 2, 41, 98, 15);
            break;
        case 32:
            this.buildFrames(resource, 2, 41, 125, 24);
            break;
        case 33:
            this.buildFrames(resource, 1, 41, 89, 12);
            break;
        case 43:
            this.buildFrames(resource, 1, 41, 62, 3);
            break;
        case 44:
            this.buildFrames(resource, 1, 41, 65, 4);
            break;
        default:
            this.frames = new Image[1];
            this.palette = 0;
            this.frames[0] = Image.createImage(resource, 0, resource.length);
        }

        // -1 means the whole image is one cell with zero offsets.
        if (metricsSprite == -1) {
            this.metrics = new byte[4];
            // Cast to byte, so a width or height of 256 or more wraps; 300 reads back as 44.
            this.metrics[0] = (byte) this.frames[0].getWidth();
            this.metrics[1] = (byte) this.frames[0].getHeight();
            this.metrics[2] = this.metrics[3] = 0;
            // Both fields share one array, which works only because both values are zero.
            this.regionY = this.regionX = new short[1];
            this.regionX[0] = this.regionY[0] = 0;
            index = 0;
        } else {
            // Three blocks follow, each led by a 2-byte length: metrics, frameCounts, indexData.
            // Then come 2 region bytes per cell, x then y.
            int metricsStart = BlockBreakerCanvas.spriteOffsets[metricsSprite];
            byte[] lengthBuffer = new byte[2];
            int metricsPos = metricsStart;
            System.arraycopy(resourceData, metricsStart, lengthBuffer, 0, 2);
            // A length above 32767 turns negative here and the allocation throws.
            short metricsLength = (short) BlockBreakerCanvas.readShort(lengthBuffer);
            this.metrics = new byte[metricsLength];
            System.arraycopy(resourceData, metricsPos + 2, this.metrics, 0, this.metrics.length);
            metricsPos += 2 + this.metrics.length;
            System.arraycopy(resourceData, metricsPos, lengthBuffer, 0, 2);
            metricsLength = (short) BlockBreakerCanvas.readShort(lengthBuffer);
            byte[] frameCountBuffer = new byte[metricsLength];
            // frameCounts is widened to short, but its length is still the block's byte count.
            this.frameCounts = new short[metricsLength];
            System.arraycopy(resourceData, metricsPos + 2, frameCountBuffer, 0, this.frameCounts.length);
            metricsPos += 2 + this.frameCounts.length;

            for (int i = 0; i < this.frameCounts.length; ++i) {
                // Bytes are sign-extended, so counts above 127 become negative.
                this.frameCounts[i] = frameCountBuffer[i];
            }

            System.arraycopy(resourceData, metricsPos, lengthBuffer, 0, 2);
            metricsLength = (short) BlockBreakerCanvas.readShort(lengthBuffer);
            this.indexData = new byte[metricsLength];
            System.arraycopy(resourceData, metricsPos + 2, this.indexData, 0, this.indexData.length);
            metricsPos += 2 + this.indexData.length;
            // Four metric bytes per cell give the cell count.
            this.regionX = new short[this.metrics.length / 4];
            this.regionY = new short[this.metrics.length / 4];
            // One x and one y byte per cell. For example, 40 metric bytes make 10 cells and 20
            // region bytes.
            byte[] regionBuffer = new byte[this.metrics.length / 2];
            System.arraycopy(resourceData, metricsPos, regionBuffer, 0, regionBuffer.length);

            for (int i = 0; i < this.metrics.length / 4; ++i) {
                this.regionX[i] = (short) (regionBuffer[i * 2] & 255);
                this.regionY[i] = (short) (regionBuffer[i * 2 + 1] & 255);
            }
        }

    }

    /**
     * Makes frameSize + 1 images. Index 0 is the buffer unchanged, and index i uses stored block i
     * - 1.
     */
    private void buildFrames(byte[] buffer, int frameSize, int frameCount, int dataOffset, int entryCount) {
        // For case 7, frameSize 4 gives 5 images: the stored one plus 4 variants.
        this.frames = new Image[frameSize + 1];

        for (int i = 0; i <= frameSize; ++i) {
            // The value given as frameCount becomes createFrame's headerLength.
            this.frames[i] = this.createFrame(buffer, frameSize, frameCount, dataOffset, entryCount, i - 1);
        }

    }

    // Rebuilds the image keeping only one of the stored colour blocks; -1 uses the buffer unchanged
    private Image createFrame(byte[] buffer, int frameSize, int headerLength, int frameDataLength, int entryCount, int frameIndex) {
        System.gc();

        try {
            // For example, 5 entries give 19-byte blocks, and with 4 blocks the result is 4 * 19 +
            // 4 = 80 bytes shorter.
            int metaSize = entryCount * 3 + 4;
            // Removes all frameSize stored blocks of metaSize bytes and 4 more bytes from the
            // copy, while leaving one block's worth of room after the header.
            byte[] frame = new byte[buffer.length - metaSize * frameSize - 4];
            System.arraycopy(buffer, 0, frame, 0, headerLength);
            int pos = headerLength + metaSize;
            // Bytes between the header's block slot and frameDataLength - 8 are kept in place.
            System.arraycopy(buffer, pos, frame, pos, frameDataLength - 8 - pos);
            // The tail after the last stored block is moved up to follow the kept middle part.
            System.arraycopy(buffer, frameDataLength + frameSize * metaSize + 4, frame, pos + (frameDataLength - 8 - pos), buffer.length - (frameDataLength + frameSize * metaSize + 4));
            // The chosen stored block is written into the slot right after the header.
            if (frameIndex > -1) {
                System.arraycopy(buffer, frameDataLength + frameIndex * metaSize, frame, headerLength, metaSize);
            } else {
                // For -1 the rebuilt array is dropped and the stored bytes are decoded as they
                // are.
                frame = buffer;
            }

            return Image.createImage(frame, 0, frame.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the whole resource file into one array sized by the last sprite offset. Any error is
     * swallowed.
     */
    public static final void loadResources() {
        try {
            // "".getClass() is String.class, so the absolute path is resolved from the resource
            // root.
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/file.c"));
            // readFully throws if the file is shorter than this; the partly filled array is then
            // kept.
            resourceData = new byte[BlockBreakerCanvas.spriteOffsets[BlockBreakerCanvas.spriteOffsets.length - 1]];
            is.readFully(resourceData);
            is.close();
        } catch (Exception e) {
        }

    }

    /**
     * Sets the static textWidth and textHeight. Height starts at one line, and every newline adds
     * another.
     */
    final void measureText(String text) {
        textWidth = 0;
        // Each line is as tall as cell 0.
        textHeight = this.metrics[1];
        int lineWidth = 0;

        for (int i = 0; i < text.length(); ++i) {
            char c;
            // Unless hudDrawing is set, a space advances by cell 0's width plus the spacing
            // stored in metrics[2].
            if ((c = text.charAt(i)) == ' ' && !BlockBreakerCanvas.hudDrawing) {
                lineWidth += this.metrics[0] + this.metrics[2];
            } else if (c == '\n') {
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }

                lineWidth = 0;
                textHeight += this.metrics[1];
            } else if (c >= ' ') {
                if (c >= 97 && c <= 122) {
                    // Lower case folds to upper case: 'a' (97) becomes 'A' (65).
                    c = (char) (c - 97 + 65);
                }

                // Space is cell 0 and 'A' is cell 33. Other control characters fail the c >= ' '
                // test and are skipped.
                int idx = (c - 32) * 4;
                // Advance is width minus x offset plus spacing. For example, width 7, offset 0 and
                // spacing 1 give 8.
                lineWidth += (this.metrics[idx] & 255) - this.metrics[idx + 2] + this.metrics[2];
            }
        }

        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }

        if (textWidth > 0) {
            // Drops the spacing after the last glyph, so "AA" measures 8 + 8 - 1 = 15.
            textWidth -= this.metrics[2];
        }

    }

    final void drawText(Graphics g, String text, int x, int y, int align) {
        // The start is moved by cell 0's y offset, and each glyph's own offset is applied again in
        // drawFrame.
        y -= this.metrics[3];
        int startX;
        // 43 is HCENTER, VCENTER, RIGHT and BOTTOM from Graphics. Text is measured only when one
        // of these is set.
        if ((align & 43) != 0) {
            this.measureText(text);
            if ((align & 8) != 0) {
                // The flags are RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2; text 15 px wide
                // centred on x 64 starts at 57.
                x -= textWidth;
            } else if ((align & 1) != 0) {
                x -= textWidth / 2;
            }

            if ((align & 32) != 0) {
                y -= textHeight;
            } else if ((align & 2) != 0) {
                y -= textHeight / 2;
            }
        }

        if (BlockBreakerCanvas.hudDrawing) {
            // Starts one pixel further right per character, because each glyph advance below is
            // one pixel shorter.
            x += text.length();
        }

        startX = x;

        for (int i = 0; i < text.length(); ++i) {
            char c;
            // In HUD or reward drawing a space goes to the glyph branch below and is drawn as cell
            // 0.
            if ((c = text.charAt(i)) == ' ' && !BlockBreakerCanvas.hudDrawing && !BlockBreakerCanvas.rewardDrawing) {
                x += this.metrics[0] + this.metrics[2];
            } else if (c == '\n') {
                // A newline returns to startX, which already includes any HUD shift.
                x = startX;
                y += this.metrics[1];
            } else if (c >= ' ') {
                if (c >= 97 && c <= 122) {
                    c = (char) (c - 97 + 65);
                }

                c = (char) (c - 32);
                // The cell is passed explicitly, but the static index is still overwritten.
                this.drawFrame(c, x, y, 0);
                int idx = c * 4;
                int advance = (this.metrics[idx] & 255) - this.metrics[idx + 2] + this.metrics[2];
                if (BlockBreakerCanvas.hudDrawing || BlockBreakerCanvas.rewardDrawing) {
                    --advance;
                }

                x += advance;
            }
        }

    }
}
