/*
 * Adapts java.io.Writer to Android's debug log: characters accumulate in a buffer, and each
 * newline, flush or close sends the buffered text as one Log.d entry under the given tag.
 */
package app.log;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer {
    private StringBuilder buffer = new StringBuilder(128);
    private final String tag;

    public LogWriter(String tag) {
        this.tag = tag;
    }

    private void emitLine() {
        // Empty buffers are dropped, so consecutive newlines or a flush right after a newline log
        // nothing.
        if (this.buffer.length() > 0) {
            Log.d(this.tag, this.buffer.toString());
            this.buffer.delete(0, this.buffer.length());
        }
    }

    @Override // java.io.Writer, java.io.Closeable, java.lang.AutoCloseable
    public void close() {
        emitLine();
    }

    @Override // java.io.Writer, java.io.Flushable
    public void flush() {
        emitLine();
    }

    @Override // java.io.Writer
    public void write(char[] chars, int offset, int length) {
        for (int i = 0; i < length; i++) {
            char c = chars[offset + i];
            if (c == '\n') {
                emitLine();
            } else {
                this.buffer.append(c);
            }
        }
    }
}
