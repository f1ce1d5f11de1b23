package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {
    private static List<String> debugLines(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            assertEquals(Log.DEBUG, item.type);
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void writtenTextIsLoggedOneDebugLinePerNewline() throws IOException {
        LogWriter writer = new LogWriter("T");
        // Each '\n' ends one line, the newline is not logged, and blank lines log nothing;
        // only '\n' ends a line, so '\r' stays in the text.
        writer.write("first\n\n\nsec");
        writer.write("ond\r\n");
        // Only the given slice of the array is read.
        writer.write("xxthird\nyy".toCharArray(), 2, 6);
        assertEquals(List.of("first", "second\r", "third"), debugLines("T"));
        assertTrue(ShadowLog.getLogsForTag("other").isEmpty());
    }

    @Test
    public void flushAndCloseEmitOnlyAPendingPartialLine() throws IOException {
        LogWriter writer = new LogWriter("T");
        // A flush with nothing pending writes nothing.
        writer.flush();
        assertTrue(debugLines("T").isEmpty());
        // A partial line waits, then flush logs it once.
        writer.write("part");
        assertTrue(debugLines("T").isEmpty());
        writer.flush();
        writer.flush();
        assertEquals(List.of("part"), debugLines("T"));
        // After a flush, the buffer starts afresh; close logs what is pending.
        writer.write("tail");
        writer.close();
        writer.close();
        assertEquals(List.of("part", "tail"), debugLines("T"));
    }
}
