package com.tencent.tkd.downloader.io;

import com.tencent.tkd.downloader.segment.Segment;
import com.tencent.tkd.downloader.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes a response body into a file through a FileChannel, piece by piece, each at the start of
 * the segment that it fills.
 */
public final class ChannelWriter implements Closeable {
    private final StreamReader reader = new StreamReader();
    private final FileChannel channel;

    /**
     * fromStart empties the file; otherwise its bytes stay and the segment adds to them.
     */
    public ChannelWriter(File file, boolean fromStart) throws IOException {
        channel = new RandomAccessFile(file, "rw").getChannel();
        if (fromStart) {
            channel.truncate(0);
        }
    }

    /**
     * Reads the next piece of in, no more than the segment lacks, and writes it at segment.start,
     * which moves past it. Returns its size, or -1 at the end of the stream or of the segment.
     */
    public int write(InputStream in, Segment segment) throws IOException {
        long left = segment.length();
        if (left == 0) {
            return -1;
        }
        int size = reader.readInto(in, left);
        ByteBuffer buffer = reader.directBuffer;
        buffer.flip();
        long position = segment.start;
        while (buffer.hasRemaining()) {
            position += channel.write(buffer, position);
        }
        if (size > 0) {
            segment.start += size;
        }
        return size;
    }

    @Override
    public void close() throws IOException {
        Logger.debug("TKD_DOWN::Writer", "CLOSE read_ms=[" + reader.readTime + "], copy_ms=[" + reader.copyTime
                + "], total_ms=[" + reader.totalTime + "]");
        channel.close();
    }
}
