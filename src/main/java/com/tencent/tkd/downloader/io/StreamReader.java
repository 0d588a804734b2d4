/*
 * Fills a reusable direct ByteBuffer from an InputStream in bounded steps, timing the blocking
 * reads and the copies separately.
 */
package com.tencent.tkd.downloader.io;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class StreamReader {
    private final int chunkSize;
    public final ByteBuffer directBuffer;
    private final byte[] chunk;

    public long totalTime;
    long readTime;
    long copyTime;

    StreamReader() {
        totalTime = 0L;
        readTime = 0L;
        copyTime = 0L;
        // A call returns at most 64 KiB. Reads go through a 32 KiB heap array, and the 96 KiB
        // direct buffer leaves room above the largest fill.
        this.chunkSize = 64 * 1024;
        this.directBuffer = ByteBuffer.allocateDirect(chunkSize * 3 / 2);
        this.chunk = new byte[chunkSize / 2];
    }

    public final int readInto(InputStream inputStream, long readCount) throws IOException {
        long start = SystemClock.elapsedRealtime();

        int size = 0;
        int read;
        long readStart;
        long copyStart;

        // Cleared first, so after the call the buffer holds only this call's bytes, from index 0
        // up to the returned size, where its position ends.
        directBuffer.clear();
        if (readCount < 0) {
            // A negative count means read as much as one call allows. For example, 100000 is cut
            // to 65536, which at best takes two 32768-byte reads.
            readCount = chunkSize;
        } else {
            readCount = Math.min(readCount, chunkSize);
        }

        int toRead = (int) Math.min(readCount, chunk.length);

        while (true) {
            readStart = SystemClock.elapsedRealtime();
            read = inputStream.read(chunk, 0, toRead);
            readTime += SystemClock.elapsedRealtime() - readStart;

            if (read == -1) {
                if (size <= 0) {
                    // End of stream gives -1 only when nothing was read in this call; a partial
                    // fill returns its size, and the end shows up on the next call.
                    size = read;
                }
                break;
            }

            // A zero-byte read of a non-empty step is retried rather than counted, so the loop keeps
            // going until data or end of stream. A readCount of 0 asks for nothing and gives 0.
            if (read == 0 && toRead > 0) {
                continue;
            }

            copyStart = SystemClock.elapsedRealtime();
            directBuffer.put(chunk, 0, read);
            copyTime += SystemClock.elapsedRealtime() - copyStart;

            size += read;

            directBuffer.position(size);

            if (size >= readCount) {
                break;
            }

            toRead = (int)Math.min(readCount - size, chunk.length);
        }

        totalTime += SystemClock.elapsedRealtime() - start;

        return size;
    }

    public final void reset() {
        directBuffer.clear();
    }
}
