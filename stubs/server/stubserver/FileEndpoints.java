// Stand-in for the downloader's file server: serves the files of one folder to GET /<context>/<name>,
// honouring "Range: bytes=a-" and "bytes=a-b" with 206 (unless made range-less, when it sends the
// whole file with 200 and no Accept-Ranges). It sends the body in 16 KB pieces 10 ms apart, as a
// slow network would, so that a transfer can be paused midway. It notes each request's Range header.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileEndpoints implements HttpHandler {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File folder;
    private final boolean ranges;
    /** The Range header of each request, in order ("-" for none). */
    public final List<String> rangesAsked = new CopyOnWriteArrayList<>();

    public FileEndpoints(File folder, boolean ranges) {
        this.folder = folder;
        this.ranges = ranges;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            String range = exchange.getRequestHeaders().getFirst("Range");
            rangesAsked.add(range == null ? "-" : range);
            if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
                exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 404 : 405, -1);
                return;
            }
            long size = file.length();
            long start = 0;
            long end = size - 1;
            int code = 200;
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (ranges) {
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                if (m != null && m.matches()) {
                    start = Long.parseLong(m.group(1));
                    end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
                    if (start > end) {
                        exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                        exchange.sendResponseHeaders(416, -1);
                        return;
                    }
                    code = 206;
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
                }
            }
            exchange.sendResponseHeaders(code, end - start + 1);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] piece = new byte[16 * 1024];
                for (long left = end - start + 1; left > 0; ) {
                    int n = in.read(piece, 0, (int) Math.min(piece.length, left));
                    out.write(piece, 0, n);
                    out.flush();
                    left -= n;
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away, e.g. a paused download
            }
        } finally {
            exchange.close();
        }
    }
}
