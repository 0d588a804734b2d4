/*
 * Byte range of one piece of a task's download, with both ends inclusive.
 */
package com.tencent.tkd.downloader.segment;

public final class Segment {
    private int taskId;

    public int index;
    public long start;
    public long end;

    public Segment(int taskId, int index, long start, long end) {
        this.taskId = taskId;
        this.index = index;
        this.start = start;
        this.end = end;
    }

    public final long length() {
        // Inclusive ends: start 0 and end 99 give 100 bytes, and toString shows that segment as
        // [0-99,100].
        return end - start + 1;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // All four fields must match, so equal index and bounds under different task ids are
        // different segments; hashCode mixes the same fields.
        if (o == null || Segment.class != o.getClass()) return false;

        Segment segment = (Segment) o;

        if (taskId != segment.taskId) return false;
        if (index != segment.index) return false;
        if (end != segment.end) return false;
        //noinspection RedundantIfStatement
        if (start != segment.start) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        int result = taskId;
        result = 31 * result + index;
        result = 31 * result + (int) (end ^ (end >>> 32));
        result = 31 * result + (int) (start ^ (start >>> 32));
        return result;
    }

    @Override
    public final String toString() {
        return "[" + start + "-" + end + "," + length() + "]";
    }
}
