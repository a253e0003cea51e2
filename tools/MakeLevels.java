/*
 * Builds all 70 level records in memory: the offset table goes to out while the records collect in
 * body, which is appended once the table is complete. Each offset counts the whole 282-byte table,
 * so record 0 starts at 282 and each later record follows right after the one before.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * Writes src/main/resources/levels.dat: a u16 LE record count, that many u32 LE record offsets,
 * then the records in Board.load's layout. 0-49 normal (n % 10 of 3, 6 or 9 in drop mode), 50-59
 * boss boards, 60-69 bonus boards. Run from the project root: java tools/MakeLevels.java
 */
public class MakeLevels {
    public static void main(String[] args) throws Exception {
        int[] bonuses = {20, 7, 4, 12, 6, 14, 10, 3, 20, 13};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(70);
        out.write(0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int n = 0; n < 70; n++) {
            int offset = 2 + 4 * 70 + body.size();
            for (int i = 0; i < 4; i++) {
                out.write(offset >> 8 * i);
            }
            boolean normal = n < 50, bonus = n >= 60, drop = normal && n % 10 % 3 == 0 && n % 10 > 0;
            // Board 50 is 9 by 16 and all others are 11 by 18; drop boards also store 6 queued
            // rows ahead of the visible ones.
            int columns = n == 50 ? 9 : 11, rows = n == 50 ? 16 : 18, queued = drop ? 6 : 0;
            int size = columns * (rows + queued);
            // A 7-byte header comes first, then three planes of one byte per cell, starting at 7,
            // 7 + size and 7 + 2 * size.
            byte[] record = new byte[7 + 3 * size];
            byte[] header = {(byte) columns, (byte) rows, (byte) (n == 50 ? 1 : 0), (byte) (n == 50 ? 4 : 2),
                    (byte) (drop ? 1 : 0), (byte) (drop ? 200 : 0), (byte) queued};
            System.arraycopy(header, 0, record, 0, 7);
            int bricks = 0;
            for (int r = 0; r < rows + queued; r++) {
                for (int c = 0; c < columns; c++) {
                    // v counts visible rows. n % 4 picks full rows, a checkerboard, two columns in
                    // three, or a wedge that widens one column per row around column 5, filled on
                    // visible rows 1 to 3 + n % 5.
                    int v = r - queued, shape = n % 4;
                    boolean on = n == 50 ? r < 4 : (normal || bonus) && (r < queued || v >= 1 && v <= 3 + n % 5
                            && (shape == 0 || shape == 1 && (c + v) % 2 == 0 || shape == 2 && c % 3 != 2
                            || shape == 3 && Math.abs(c - 5) <= v));
                    if (!on) {
                        continue;
                    }
                    int i = 7 + r * columns + c;
                    record[i] = (byte) (n == 50 ? 1 : bonus ? 17 + (r + c) % 8 : 1 + (n + r) % 24);
                    record[i + size] = (byte) (normal && (r + c + n) % 7 == 0 ? 1 + n / 20 : 0);
                    // bricks counts filled cells only. Normal boards give brick 5 the value 29 and
                    // bricks 4, 13, 22... a bonuses entry. Bonus boards give bricks 1, 9, 17...
                    // the value 12 and bricks 5, 13, 21... the value 20, up to brick 45.
                    record[i + 2 * size] = (byte) (normal ? (bricks == 5 ? 29 : bricks % 9 == 4 ? bonuses[(bricks / 9 + n) % 10] : 0)
                            : bonus && bricks % 4 == 1 && bricks < 48 ? (bricks % 8 == 1 ? 12 : 20) : 0);
                    bricks++;
                }
            }
            body.write(record);
        }
        body.writeTo(out);
        try (FileOutputStream file = new FileOutputStream("src/main/resources/levels.dat")) {
            out.writeTo(file);
        }
    }
}
