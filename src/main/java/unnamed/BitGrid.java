package unnamed;

/**
 * Broad-phase grid that stores each body as one bit index. The bit is set in every column and
 * every row the body's box spans. A query ORs the columns and rows of its box and ANDs the two,
 * which leaves exactly the bits whose column and row ranges both overlap the box.
 */
public final class BitGrid {
    private int shift = -1;
    private int cols;
    private int rows;
    private int stride;
    private int capacity;
    private long[] colBits;
    private long[] rowBits;
    private int[] hitBuffer;
    private int[] hitBufferAll;

    public BitGrid(int unused, int width, int height, int unused2) {
        // Cells are 2^15 = 32768 units wide. The first and last constructor parameters are not
        // used.
        this.shift = 15;
        this.cols = width >> this.shift;
        this.rows = height >> this.shift;

        // Round up so a partial cell at the edge still exists: width 100000 is 3 full cells plus a
        // remainder, so 4 columns.
        if (width % (1 << this.shift) != 0) {
            this.cols++;
        }

        if (height % (1 << this.shift) != 0) {
            this.rows++;
        }

        // stride is the number of 64-bit words per cell, and capacity is the number of bits those
        // words hold. The hit buffers get one extra slot because index 0 carries the count and a
        // bit appears at most once per query.
        this.stride = 1;
        this.capacity = stride << 6;
        this.colBits = new long[cols * stride];
        this.rowBits = new long[rows * stride];
        this.hitBuffer = new int[capacity + 1];
        this.hitBufferAll = new int[capacity + 1];
    }

    /**
     * Only called with bit >= capacity, so the new stride is always larger: bit 130 gives stride 3
     * and capacity 192. Each cell's old words go to the start of its wider block and the new words
     * stay zero, so existing bits keep their indices. Arrays returned earlier by the queries are
     * no longer the live buffers afterwards.
     */
    private void grow(int bit) {
        int newStride = (bit >> 6) + 1;
        long[] newColBits = new long[cols * newStride];
        long[] newRowBits = new long[rows * newStride];

        int dst = 0;
        int src = 0;
        for (int col = 0; col < cols; col++) {
            System.arraycopy(colBits, src, newColBits, dst, stride);
            src += stride;
            dst += newStride;
        }

        dst = 0;
        src = 0;
        for (int row = 0; row < rows; row++) {
            System.arraycopy(rowBits, src, newRowBits, dst, stride);
            src += stride;
            dst += newStride;
        }

        colBits = null;
        rowBits = null;
        hitBuffer = null;
        hitBufferAll = null;
        colBits = newColBits;
        rowBits = newRowBits;
        stride = newStride;
        capacity = stride << 6;
        hitBuffer = new int[capacity + 1];
        hitBufferAll = new int[capacity + 1];
    }

    private void setRange(int bit, int x0, int y0, int x1, int y1) {
        if (bit >= capacity) {
            grow(bit);
        }

        // Out-of-range cell indices are clamped, so a box partly or fully outside the grid still
        // marks the border cells. If x0 > x1 after clamping, no column is touched.
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (x0 >= cols) {
            x0 = cols - 1;
        }
        if (y0 >= rows) {
            y0 = rows - 1;
        }
        if (x1 >= cols) {
            x1 = cols - 1;
        }
        if (y1 >= rows) {
            y1 = rows - 1;
        }

        int colIndex = stride * x0;
        int rowIndex = stride * y0;
        int word = bit >> 6;
        long mask = 1L << (bit - (word << 6));

        for (; x0 <= x1; x0++) {
            colBits[colIndex + word] |= mask;
            colIndex += stride;
        }

        while (y0 <= y1) {
            rowBits[rowIndex + word] |= mask;
            y0++;
            rowIndex += stride;
        }
    }

    private void clearRange(int bit, int x0, int y0, int x1, int y1) {
        if (bit >= capacity) {
            grow(bit);
        }

        // Clamped exactly like setRange(), so clearing the same box removes the bits that were
        // set.
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (x0 >= cols) {
            x0 = cols - 1;
        }
        if (y0 >= rows) {
            y0 = rows - 1;
        }
        if (x1 >= cols) {
            x1 = cols - 1;
        }
        if (y1 >= rows) {
            y1 = rows - 1;
        }

        int colIndex = stride * x0;
        int rowIndex = stride * y0;
        int word = bit >> 6;
        long mask = ~(1L << (bit - (word << 6)));

        for (; x0 <= x1; x0++) {
            colBits[colIndex + word] &= mask;
            colIndex += stride;
        }

        while (y0 <= y1) {
            rowBits[rowIndex + word] &= mask;
            y0++;
            rowIndex += stride;
        }
    }

    /**
     * Zeroes all bits but keeps stride and capacity.
     */
    public final void clear() {
        for (int i = 0; i < colBits.length; i++) {
            colBits[i] = 0;
        }
        for (int i = 0; i < rowBits.length; i++) {
            rowBits[i] = 0;
        }
    }

    public final void setBox(int bit, int[] box) {
        setRange(bit, box[0] >> shift, box[1] >> shift, box[2] >> shift, box[3] >> shift);
    }

    public final void moveBox(int bit, int[] oldBox, int[] newBox) {
        int x0 = oldBox[0] >> shift;
        int y0 = oldBox[1] >> shift;
        int x1 = oldBox[2] >> shift;
        int y1 = oldBox[3] >> shift;
        int newX0 = newBox[0] >> shift;
        int newY0 = newBox[1] >> shift;
        int newX1 = newBox[2] >> shift;
        int newY1 = newBox[3] >> shift;

        // An unchanged cell range needs no bit changes, but the capacity still has to cover the
        // bit.
        if ((x0 == newX0) && (y0 == newY0) && (x1 == newX1) && (y1 == newY1)) {
            if (bit >= capacity) {
                grow(bit);
            }
        } else {
            // Clear before set. The old and new ranges usually overlap, and clearing second would
            // remove the new bits.
            clearRange(bit, x0, y0, x1, y1);
            setRange(bit, newX0, newY0, newX1, newY1);
        }
    }

    public final void clearBox(int bit, int[] box) {
        clearRange(bit, box[0] >> shift, box[1] >> shift, box[2] >> shift, box[3] >> shift);
    }

    // Returns the bits whose column and row ranges overlap the given box.
    // If bit != -1, bits at or below the given bit in its own 64-bit word are left out.
    // The first element of the result holds the number of hits.
    public final int[] queryBits(int bit, int bodyCount, int[] box) {
        // Nothing to query when there are no bodies or when no words are allocated
        if (bodyCount != 0 && stride != 0) {
            // Convert world-space AABB to grid-cell coordinates
            int x0 = box[0] >> shift;
            int y0 = box[1] >> shift;
            int x1 = box[2] >> shift;
            int y1 = box[3] >> shift;

            // Clamp to grid boundaries
            if (x0 < 0) x0 = 0;
            if (y0 < 0) y0 = 0;
            if (x1 < 0) x1 = 0;
            if (y1 < 0) y1 = 0;
            if (x0 >= cols) x0 = cols - 1;
            if (y0 >= rows) y0 = rows - 1;
            if (x1 >= cols) x1 = cols - 1;
            if (y1 >= rows) y1 = rows - 1;

            int colOff0 = x0 * stride;
            int rowOff0 = y0 * stride;
            int colOff1 = x1 * stride;
            int rowOff1 = y1 * stride;
            int count = 0;

            // With bit -1 this is -1 >> 6 = -1, which is why the word is reset to 0 below.
            int word = bit >> 6;
            // The mask covers bits 0..shl of the starting word. Bit 70 gives word 1, shl 6 and
            // mask 0x7F, so hits 64..70 are dropped and word 0 is never read. shl 63 needs its own
            // case because Java uses only 6 bits of a long shift count, so 1L << 64 is 1 and the
            // formula would give 0.
            int shl = bit == -1 ? -1 : bit - (word << 6);
            long mask = bit == -1 ? 0 : (shl == 63 ? -1 : (1L << (shl + 1)) - 1);

            // If no bit filter, start from word 0
            if (bit == -1) {
                word = 0;
            }

            // Iterate over the 64-bit words from the starting word on
            for (int w = word; w != stride; w++) {
                // OR the column words in range x0..x1 together,
                // OR the row words in range y0..y1 together,
                // then AND those two results.
                // Bits present in both overlap the box.
                long colAcc = 0;
                for (int col = colOff0; col <= colOff1; col += stride) {
                    colAcc |= colBits[col + w];
                }

                long rowAcc = 0;
                for (int row = rowOff0; row <= rowOff1; row += stride) {
                    rowAcc |= rowBits[row + w];
                }

                long result = rowAcc & colAcc;

                // Extract each set bit from the result using the lowest-set-bit trick:
                // (-v & v) isolates the lowest set bit, then we convert it to an index.
                while (result != 0) {
                    long lowest = -result & result;
                    result = result ^ lowest;

                    // In the reference word, skip bits at or below the reference bit.
                    if ((lowest & mask) != 0 && w == word) {
                        continue;
                    }

                    // Convert the isolated bit to its index within the 64-bit word
                    int bitIndex = 0;
                    // Example: for lowest = 1L << 40, the 32 and 8 tests find no bit and add 32
                    // and 8; the other tests find it, giving index 40.
                    if ((lowest & 0xFFFFFFFFL) == 0) {
                        bitIndex += 32;
                    }
                    if ((lowest & (0xFFFFL << bitIndex)) == 0) {
                        bitIndex += 16;
                    }
                    if ((lowest & (0xFFL << bitIndex)) == 0) {
                        bitIndex += 8;
                    }
                    if ((lowest & (0xFL << bitIndex)) == 0) {
                        bitIndex += 4;
                    }
                    if ((lowest & (0x3L << bitIndex)) == 0) {
                        bitIndex += 2;
                    }
                    if ((lowest & (0x1L << bitIndex)) == 0) {
                        bitIndex += 1;
                    }

                    // Global index = (word * 64) + bit offset within word
                    hitBuffer[++count] = bitIndex + (w << 6);
                }
            }

            // Hits come out in ascending order. The returned array is reused by the next
            // queryBits() call and replaced by grow().
            hitBuffer[0] = count;
            return hitBuffer;
        }

        hitBuffer[0] = 0;
        return hitBuffer;
    }

    // Returns the bits that overlap *any* of the given boxes.
    // A null entry in 'boxes' stands for a box covering the entire grid.
    // The first element of the result holds the number of hits.
    public final int[] queryBitsAll(int bodyCount, int[][] boxes) {
        // Uses hitBufferAll, so a result from queryBits() stays intact. Boxes are ORed before
        // extraction, so each bit is reported once even when several boxes hit it. An empty boxes
        // array gives no hits.
        if (bodyCount != 0 && stride != 0) {
            // Pre-compute grid-cell bounds for every box in the array.
            // Each box is stored as [minX, minY, maxX, maxY] in world coordinates,
            // and must be converted to grid coordinates for array-index lookups below.
            int boxCount = boxes.length;
            // Four arrays are allocated on every call.
            int[] x0s = new int[boxCount];
            int[] y0s = new int[boxCount];
            int[] x1s = new int[boxCount];
            int[] y1s = new int[boxCount];

            for (int i = 0; i < boxCount; i++) {
                // A null box means "match everything" — expand to the full grid extent.
                if (boxes[i] == null) {
                    x0s[i] = 0;
                    y0s[i] = 0;
                    x1s[i] = cols - 1;
                    y1s[i] = rows - 1;
                } else {
                    // Convert world coordinates into grid-cell indices by right-shifting.
                    // Negative results are clamped to 0 and values >= boundary are clamped
                    // to the last valid column/row, preventing out-of-bounds array access.
                    x0s[i] = boxes[i][0] >> shift;
                    y0s[i] = boxes[i][1] >> shift;
                    x1s[i] = boxes[i][2] >> shift;
                    y1s[i] = boxes[i][3] >> shift;
                    x0s[i] = x0s[i] < 0 ? 0 : x0s[i];
                    y0s[i] = y0s[i] < 0 ? 0 : y0s[i];
                    x1s[i] = x1s[i] < 0 ? 0 : x1s[i];
                    y1s[i] = y1s[i] < 0 ? 0 : y1s[i];
                    x0s[i] = x0s[i] >= cols ? cols - 1 : x0s[i];
                    y0s[i] = y0s[i] >= rows ? rows - 1 : y0s[i];
                    x1s[i] = x1s[i] >= cols ? cols - 1 : x1s[i];
                    y1s[i] = y1s[i] >= rows ? rows - 1 : y1s[i];
                }

                // Each cell holds 'stride' consecutive words in the flat arrays,
                // so scale the cell index by stride to get its offset.
                x0s[i] *= stride;
                y0s[i] *= stride;
                x1s[i] *= stride;
                y1s[i] *= stride;
            }

            int count = 0;
            // Iterate over every 64-bit word of a cell.
            // Each word holds 64 bits; a bit overlaps the query region when it is
            // set in both a column and a row within range.
            for (int w = 0; w != stride; w++) {
                // OR-aggregate results across all query boxes.
                // A bit is a hit if it overlaps *at least one* box (logical OR).
                // For each box, we independently compute:
                //   1. OR all column words within the box's x-range
                //   2. OR all row words within the box's y-range
                //   3. AND the two accumulated words → bits set in BOTH axes = overlap
                long finalResult = 0;
                for (int i = 0; i < boxCount; i++) {
                    // Step 1: colAcc = OR(colBits[x][w]) for x in [x0, x1]
                    // Consecutive x-indices are 'stride' words apart.
                    long colAcc = 0;
                    for (int col = x0s[i]; col <= x1s[i]; col += stride) {
                        colAcc |= colBits[col + w];
                    }

                    // Step 2: rowAcc = OR(rowBits[y][w]) for y in [y0, y1]
                    // Consecutive y-indices are likewise 'stride' words apart.
                    long rowAcc = 0;
                    for (int row = y0s[i]; row <= y1s[i]; row += stride) {
                        rowAcc |= rowBits[row + w];
                    }

                    // Step 3: AND the horizontal and vertical occupancy masks.
                    // Bit k survives only if it is set in a column of the range (step 1)
                    // and in a row of the range (step 2).
                    finalResult |= rowAcc & colAcc;
                }

                // Extract set bits from the combined bitmask: (-x & x) isolates
                // the lowest set bit, which is then converted to its index.
                while (finalResult != 0) {
                    long lowest = -finalResult & finalResult;
                    finalResult = finalResult ^ lowest;

                    // Compute the bit offset within the 64-bit word by testing
                    // successively smaller halves of the word width (32, 16, 8, 4, 2, 1).
                    // This is an unrolled binary search for the position of the lowest set bit.
                    int bitIndex = 0;
                    if ((lowest & 0xFFFFFFFFL) == 0) {
                        bitIndex += 32;
                    }

                    if ((lowest & (0xFFFFL << bitIndex)) == 0) {
                        bitIndex += 16;
                    }

                    if ((lowest & (0xFFL << bitIndex)) == 0) {
                        bitIndex += 8;
                    }

                    if ((lowest & (0xFL << bitIndex)) == 0) {
                        bitIndex += 4;
                    }

                    if ((lowest & (0x3L << bitIndex)) == 0) {
                        bitIndex += 2;
                    }

                    if ((lowest & (0x1L << bitIndex)) == 0) {
                        bitIndex += 1;
                    }

                    // Global index = (word * 64) + bit offset within word
                    hitBufferAll[++count] = bitIndex + (w << 6);
                }
            }

            hitBufferAll[0] = count;
            return hitBufferAll;
        }

        hitBufferAll[0] = 0;
        return hitBufferAll;
    }
}
