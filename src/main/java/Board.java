/*
 * Holds one level's bricks and answers the ball, beam and bonus queries made against them. load
 * reads a record from levels.dat and copies its lower rows pattern rows into cells, cellHits and
 * codes; the queued rows above them stay in record for dropRow to feed in one at a time. hitCell
 * lowers the static remaining and progress counters and sets dirty, and the next draw rebuilds the
 * cached image and recounts from the arrays. All counters and flags are static, so every Board
 * instance shares them. Positions from the ball are 8.8 screen units, so the playfield corner (9,
 * 13) px is 2304 and 3328, and a cell is 2560 x 1280.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The brick grid. A cell is 10 x 5 px (2560 x 1280), and grid coordinates count cells from the
 * playfield corner (9 px, 13 px). cells, cellHits and codes are indexed [column][row] from the
 * board's origin, so grid cell (originX + column, originY + row) holds cells[column][row].
 */
final class Board {
    /**
     * Set by load for level numbers 60 and up.
     */
    static boolean bonusStage;
    /**
     * Taken from bit 0 of the record's flags byte.
     */
    static boolean dropping;
    /**
     * Set by dropRow and cleared by load and refresh.
     */
    static boolean needsUpdate;
    /**
     * Set whenever cells change; draw then rebuilds its cached image and recounts.
     */
    static boolean dirty;
    /**
     * Bricks still standing, queued rows included. progressMax is the count at load, at least 1.
     */
    static int progress;
    static int progressMax;
    /**
     * Always reset together with progress, so the two only differ in that step reads this one.
     */
    static int remaining;
    /**
     * hits minus hitsHandled is the number of hits since processHits last ran.
     */
    static int hits;
    static int hitsHandled;
    /**
     * These four are copied from record bytes 0 to 3; the origin is counted in cells from the
     * playfield corner.
     */
    static int columns;
    static int rows;
    static int originX;
    static int originY;
    /**
     * Rows pushed in since load. In drop mode it also picks the next queued row.
     */
    static int rowShift;
    /**
     * Held at 10 while bricks remain, then counts down to -1 so the level ends a little later.
     */
    static int exitCountdown;
    /**
     * Static and created only once, so the same 128 x 128 cache serves every level loaded later.
     */
    static Image cacheImage;
    static Graphics cacheGraphics;
    byte[][] cells;
    /**
     * Hits a brick takes before the one that breaks it.
     */
    byte[][] cellHits;
    /**
     * Bonus code per cell, passed to spawnBonus when the brick breaks.
     */
    byte[][] codes;
    Image background;
    /**
     * The level record: columns, rows, originX, originY, flags (bit 0 drop mode), dropInterval,
     * queued rows, then one byte per pattern cell for kinds, hits and codes in turn. The pattern
     * is queued + rows rows of columns cells, row by row, queued rows on top.
     */
    byte[] record;
    /**
     * The flash position is in grid coordinates, not array indexes, so drawEffects can place it
     * directly.
     */
    int flashColumn;
    int flashRow;
    int flashTimer;

    /**
     * Reads record number from levels.dat at levelData[number]. A number without a record gives
     * an empty 11 x 18 board at (0, 2).
     */
    final void load(int number) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("levels.dat"));
            // levelData holds each record's byte offset within the file.
            in.skipBytes(BlockBreakerCanvas.levelData[number]);
            byte[] header = new byte[7];
            in.readFully(header);
            // Three blocks of columns x (rows + queued) bytes follow the 7 header bytes; for
            // example 11 columns, 18 rows and 2 queued rows give 7 + 3 x 11 x 20 = 667 bytes.
            this.record = new byte[7 + 3 * header[0] * (header[1] + header[6])];
            System.arraycopy(header, 0, this.record, 0, 7);
            in.readFully(this.record, 7, this.record.length - 7);
            in.close();
        } catch (Exception e) {
            // Byte 6 stays 0, so the fallback has no queued rows.
            this.record = new byte[7 + 3 * 11 * 18];
            this.record[0] = 11;
            this.record[1] = 18;
            this.record[3] = 2;
        }
        columns = this.record[0];
        rows = this.record[1];
        originX = this.record[2];
        originY = this.record[3];
        dropping = (this.record[4] & 1) != 0;
        // The mask reads the interval as 0 to 255.
        BlockBreakerCanvas.dropInterval = this.record[5] & 255;
        bonusStage = number >= 60;
        this.cells = new byte[columns][rows];
        this.cellHits = new byte[columns][rows];
        this.codes = new byte[columns][rows];
        for (int row = 0; row < rows; row++) {
            // Array row r takes pattern row queued + r; with 2 queued rows, array row 0 gets
            // pattern row 2.
            this.copyRow(row, this.record[6] + row);
        }
        hits = 0;
        hitsHandled = 0;
        rowShift = 0;
        exitCountdown = 10;
        this.recount();
        // The floor of 1 keeps progressMax positive even for a board loaded with no bricks.
        progressMax = Math.max(progress, 1);
        // Forces the next draw to rebuild the cache from the new cells.
        dirty = true;
        needsUpdate = false;
    }

    /**
     * Fills a row from pattern row source; a negative source empties it.
     */
    private void copyRow(int row, int source) {
        // size is the cell count of one block, so the hits and codes of a cell lie size and 2 x
        // size bytes after its kind.
        int size = (this.record.length - 7) / 3;
        for (int column = 0; column < columns; column++) {
            int i = 7 + source * columns + column;
            // A negative source comes from dropRow once the queue is used up.
            this.cells[column][row] = source < 0 ? 0 : this.record[i];
            this.cellHits[column][row] = source < 0 ? 0 : this.record[i + size];
            this.codes[column][row] = source < 0 ? 0 : this.record[i + 2 * size];
        }
    }

    /**
     * Sets remaining and progress from scratch, which discards any drift in the running counts
     * kept by hitCell.
     */
    private void recount() {
        int count = 0;
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                if (this.cells[column][row] != 0) {
                    count++;
                }
            }
        }
        // Queued rows not yet dropped count too, so the level does not end between drops.
        for (int i = 0; i < (this.record[6] - rowShift) * columns; i++) {
            // Only the kinds block is read. Queued rows drop bottom-up, so those still waiting are
            // pattern rows 0 to queued - rowShift - 1; with 3 queued and rowShift 1 the first 2 x
            // columns bytes count, and once rowShift reaches queued the bound is 0 or less and
            // nothing is added.
            if (this.record[7 + i] != 0) {
                count++;
            }
        }
        remaining = count;
        progress = count;
    }

    /**
     * Repaints the playfield from a cached image, rebuilt when dirty: the background with every
     * brick on it. Kind v is miscSprites[(v - 1) % 8] in palette (v - 1) / 8. Without full the
     * HUD strip (y 0-8) is left alone. Sprite.graphics is left on g.
     */
    final void draw(Graphics g, boolean full) {
        if (cacheImage == null) {
            cacheImage = Image.createImage(128, 128);
            cacheGraphics = cacheImage.getGraphics();
            dirty = true;
        }
        if (dirty) {
            Sprite.graphics = cacheGraphics;
            cacheGraphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int column = 0; column < columns; column++) {
                for (int row = 0; row < rows; row++) {
                    // Subtracting 1 makes an empty cell -1, so it is skipped; a cell of 10 gives
                    // kind 9, drawn as sprite 1 in palette 1.
                    int kind = this.cells[column][row] - 1;
                    if (kind >= 0) {
                        Sprite sprite = BlockBreakerCanvas.miscSprites[kind % 8];
                        sprite.palette = kind / 8;
                        // The array index gets the origin added back before turning into pixels;
                        // array column 0 with originX 1 lands at x 19.
                        sprite.drawFrame(0, 9 + (column + originX) * 10, 13 + (row + originY) * 5, 0);
                    }
                }
            }
            // Recounting here keeps remaining and progress in step with exactly what was just
            // painted.
            this.recount();
            dirty = false;
        }
        // Starting the clip at y 9 keeps the cached image off the HUD strip.
        g.setClip(0, full ? 0 : 9, 128, 128);
        g.drawImage(cacheImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        // The rebuild pointed Sprite.graphics at the cache, so it is set back to the screen for
        // later sprite drawing.
        Sprite.graphics = g;
    }

    /**
     * Grid coordinates; 0 outside the board.
     */
    final byte cellAt(int column, int row) {
        // Grid to array index: with origin (1, 4), grid (3, 7) reads cells[2][3].
        column -= originX;
        row -= originY;
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return 0;
        }
        return this.cells[column][row];
    }

    /**
     * Hits the brick at grid (column, row). Every hit counts in hits; without damage nothing
     * else happens (beams on kind 4). A brick with cellHits left loses one and flashes; otherwise
     * it breaks with an effect and drops its bonus code. The last three arguments are always
     * 0/false and unused.
     */
    final void hitCell(int column, int row, boolean damage, int reserved, boolean reservedA, boolean reservedB) {
        // An empty or outside cell returns before hits grows, so it is not counted.
        if (this.cellAt(column, row) == 0) {
            return;
        }
        hits++;
        int c = column - originX;
        int r = row - originY;
        // With cellHits 1, the first damaging hit drops it to 0 and flashes, and the second breaks
        // the brick.
        if (!damage || this.cellHits[c][r] > 0) {
            if (damage) {
                this.cellHits[c][r]--;
            }
            this.flashColumn = column;
            this.flashRow = row;
            this.flashTimer = 3;
            return;
        }
        // cellHits is already 0 here, so only the kind and code need clearing.
        this.cells[c][r] = 0;
        remaining--;
        progress--;
        dirty = true;
        // Top-left corner of the cell in 8.8 screen units: column 2 gives 2 x 2560 + 2304 = 7424,
        // which is 29 px.
        int x = column * 2560 + 2304;
        int y = row * 1280 + 3328;
        Animator effect = new Animator(BlockBreakerCanvas.effectSprites[5]);
        effect.setPosition(x, y);
        BlockBreakerCanvas.addEffect(effect);
        // The code is read before it is cleared on the next line, so a cell cannot drop its bonus
        // twice.
        BlockBreakerCanvas.spawnBonus(this.codes[c][r], x, y);
        this.codes[c][r] = 0;
    }

    /**
     * Bounces the ball off the bricks under its box corners and hits each touched brick once.
     * Side bits: 1 right-bottom, 2 left-bottom, 4 right-top, 8 left-top.
     */
    final void collide(Ball b) {
        // Each box edge becomes a cell index; a left edge at 62 px (15872) gives (15872 - 2304) /
        // 2560 = 5.
        int left = (b.getLeft() - 2304) / 2560;
        int right = (b.getRight() - 2304) / 2560;
        int top = (b.getTop() - 3328) / 1280;
        int bottom = (b.getBottom() - 3328) / 1280;
        int side = (this.cellAt(right, bottom) != 0 ? 1 : 0) | (this.cellAt(left, bottom) != 0 ? 2 : 0)
                | (this.cellAt(right, top) != 0 ? 4 : 0) | (this.cellAt(left, top) != 0 ? 8 : 0);
        if (side == 0) {
            return;
        }
        // The bounce is made with all touched corners before any brick is removed.
        b.bounceOff(side, 2560, 1280);
        if ((side & 1) != 0) {
            this.hitCell(right, bottom, true, 0, false, false);
        }
        // When left equals right both bottom corners are in the same cell, so bit 2 is only set
        // together with bit 1 and the cell is hit once; the top checks below follow the same rule.
        if ((side & 2) != 0 && left != right) {
            this.hitCell(left, bottom, true, 0, false, false);
        }
        if ((side & 4) != 0 && top != bottom) {
            this.hitCell(right, top, true, 0, false, false);
        }
        if ((side & 8) != 0 && left != right && top != bottom) {
            this.hitCell(left, top, true, 0, false, false);
        }
    }

    /**
     * True when the ball's box overlaps the rectangle (top-left x, y, size w, h, grid-relative
     * 8.8). The ball then bounces off it, with the same side bits as collide.
     */
    final boolean ballInRect(Ball b, int x, int y, int w, int h) {
        // Edges are made relative to the rectangle's top-left after removing the playfield corner.
        int left = b.getLeft() - 2304 - x;
        int right = b.getRight() - 2304 - x;
        int top = b.getTop() - 3328 - y;
        int bottom = b.getBottom() - 3328 - y;
        // Each edge must fall in [0, w) or [0, h); a corner counts only if both of its edges do.
        boolean inLeft = left >= 0 && left < w;
        boolean inRight = right >= 0 && right < w;
        boolean inTop = top >= 0 && top < h;
        boolean inBottom = bottom >= 0 && bottom < h;
        int side = (inRight && inBottom ? 1 : 0) | (inLeft && inBottom ? 2 : 0) | (inRight && inTop ? 4 : 0)
                | (inLeft && inTop ? 8 : 0);
        if (side == 0) {
            return false;
        }
        // The rectangle's own size is passed in place of the cell size used by collide.
        b.bounceOff(side, w, h);
        return true;
    }

    /**
     * Drop mode: rows 0 to bottom - 1 move down one (row bottom's bricks are lost), and row 0
     * takes the next queued row, or stays empty once the queue is used up.
     */
    final void dropRow(int bottom) {
        // Rows are copied from the bottom up, so each row is read before it is overwritten.
        for (int row = bottom; row > 0; row--) {
            for (int column = 0; column < columns; column++) {
                this.cells[column][row] = this.cells[column][row - 1];
                this.cellHits[column][row] = this.cellHits[column][row - 1];
                this.codes[column][row] = this.codes[column][row - 1];
            }
        }
        // With 2 queued rows the sources run 1, 0 and then -1, which leaves row 0 empty.
        this.copyRow(0, this.record[6] - 1 - rowShift);
        rowShift++;
        // dropRow leaves the counts and dirty alone; refresh recounts, marks dirty and clears this
        // flag.
        needsUpdate = true;
    }

    final void refresh() {
        this.recount();
        dirty = true;
        needsUpdate = false;
    }

    /**
     * Once per play frame.
     */
    final void step() {
        // After the last brick goes, the countdown falls from 10 to -1 in 11 frames and then stays
        // at -1.
        if (remaining > 0) {
            exitCountdown = 10;
        } else if (exitCountdown >= 0) {
            exitCountdown--;
        }
    }

    /**
     * The canvas plays one sound for all hits since the last call.
     */
    final void processHits() {
        // After this, hits minus hitsHandled is 0 until the next hit.
        hitsHandled = hits;
    }

    /**
     * Outlines the brick last hit without breaking for 3 frames, on Sprite.graphics.
     */
    final void drawEffects() {
        if (this.flashTimer > 0) {
            this.flashTimer--;
            Sprite.graphics.setColor(16777215);
            // A 9 x 4 drawRect covers 10 x 5 px, the full outline of one cell; 16777215 is white.
            Sprite.graphics.drawRect(9 + this.flashColumn * 10, 13 + this.flashRow * 5, 9, 4);
        }
    }
}
