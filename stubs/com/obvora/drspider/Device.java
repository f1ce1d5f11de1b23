// Stand-in for the phone that runs GameActivity: Android (here Robolectric) hosts the activity, and
// this class does the rest of the device's part: the GL surface and its GLThread (a GL10 stand-in,
// the surface size, the GL callbacks frame by frame), the clock, the touch screen, the keys, the
// lifecycle, rotation, and the system taking a finishing activity down. Commands come from
// standard input, one a line; after each, DeviceReport prints what the screen shows.
package com.obvora.drspider;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class Device {
    static final int FRAME_MS = 16;
    static final long WALL_CLOCK_START = 1785542400000L;

    /**
     * Options: --tv (a TV: television UI mode, leanback, landscape 1920x1080), --land (the phone
     * held in landscape), --size WxH (the panel in pixels). Robolectric loads the session in its own
     * class loader, so the options travel as system properties.
     */
    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tv")) {
                System.setProperty("device.tv", "true");
            } else if (args[i].equals("--land")) {
                System.setProperty("device.land", "true");
            } else if (args[i].equals("--size") && i + 1 < args.length && args[i + 1].matches("\\d+x\\d+")) {
                System.setProperty("device.size", args[++i]);
            } else {
                System.err.println("usage: Device [--tv] [--land] [--size WxH]");
                System.exit(2);
            }
        }
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        // GLSurfaceView's GLThread is not a daemon thread.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Session {
        @Test
        public void session() throws Exception {
            new Device().run();
        }
    }

    static final int RESUMED = 0, PAUSED = 1, STOPPED = 2, DESTROYED = 3, CRASHED = 4;
    static final String[] STATE_NAMES = {"resumed", "paused", "stopped", "destroyed", "crashed"};

    final boolean tv;
    // The panel in its natural (portrait) orientation, in pixels.
    final int panelShort, panelLong;
    // How the device is held; the display follows it unless the activity asks for an orientation.
    boolean heldLandscape;
    // What the display shows now.
    boolean displayLandscape;

    ActivityController<GameActivity> controller;
    GameActivity activity;
    int state = DESTROYED;
    GL10 gl;
    int contexts = 0;
    boolean surfaceLive = false;
    int surfaceWidth, surfaceHeight;
    long frames = 0;
    long bootTime;
    boolean trusted = false;
    final List<String> events = new ArrayList<>();
    int toastsSeen = 0;
    final DeviceReport report = new DeviceReport(this);

    Device() {
        tv = Boolean.getBoolean("device.tv");
        int w = 1080, h = 1920;
        if (tv) {
            w = 1920;
            h = 1080;
        }
        String size = System.getProperty("device.size");
        if (size != null) {
            String[] parts = size.toLowerCase().split("x");
            w = Integer.parseInt(parts[0].trim());
            h = Integer.parseInt(parts[1].trim());
        }
        panelShort = Math.min(w, h);
        panelLong = Math.max(w, h);
        heldLandscape = tv || Boolean.getBoolean("device.land") || w > h;
        displayLandscape = heldLandscape;
        // The host ties the wall clock to the device clock (System.currentTimeMillis in
        // GameActivity is instrumented for it, see robolectric.properties); like a phone's, it
        // reads a date (2026-08-01 00:00 UTC), not the time since the host started.
        SystemClock.setCurrentTimeMillis(WALL_CLOCK_START);
        bootTime = SystemClock.uptimeMillis();
        applyQualifiers();
        if (tv) {
            // What a TV reports about itself.
            UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
            shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        }
        // The media player plays what it is given: it learns an Ogg stream's length from the file.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String source = fd + "@" + offset;
            int millis = oggMillis(fd, offset);
            if (millis >= 0) {
                // At its end a looping track starts over here: the host's own loop posts its next
                // event twice, doubling them at each turn until the looper never idles.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 0);
                info.events.clear();
                info.scheduleEventAtOffset(millis, (player, shadow) -> {
                    if (player.isLooping()) {
                        shadow.setCurrentPosition(0);
                        shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
                    }
                });
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
            }
            return source;
        });
    }

    /**
     * The length in ms of the Ogg Vorbis stream that starts at offset in fd (the last page's
     * granule position over the sample rate of the identification header), or -1.
     */
    static int oggMillis(FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer header = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
            long rate = 0;
            for (long page = offset; ; ) {
                header.clear();
                if (channel.read(header, page) < 27 || header.getInt(0) != 0x5367674f) {
                    return -1;
                }
                ByteBuffer segments = ByteBuffer.allocate(header.get(26) & 0xff);
                channel.read(segments, page + 27);
                int body = 0;
                for (int i = 0; i < segments.capacity(); i++) {
                    body += segments.get(i) & 0xff;
                }
                long start = page + 27 + segments.capacity();
                if (page == offset) {
                    ByteBuffer identification = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                    channel.read(identification, start);
                    rate = identification.getInt(12) & 0xffffffffL;
                }
                if ((header.get(5) & 4) != 0) {
                    return rate > 0 ? (int) (header.getLong(6) * 1000 / rate) : -1;
                }
                page = start + body;
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    void run() throws Exception {
        System.out.println("device: " + (tv ? "tv " : "phone ") + (heldLandscape ? panelLong + "x" + panelShort + " held landscape"
                : panelShort + "x" + panelLong + " held portrait"));
        guarded(this::launch);
        flushEvents();
        printReport();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            final String command = line;
            guarded(() -> command(command));
            flushEvents();
            printReport();
            System.out.flush();
        }
        System.out.flush();
        System.exit(0);
    }

    interface Step {
        void run() throws Exception;
    }

    /** A command typed wrong: said so, nothing done. */
    static class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    /**
     * A throwable from the game ends the app, as on a phone: it is printed with its stack trace and
     * the activity is gone until restart.
     */
    void guarded(Step step) {
        try {
            step.run();
        } catch (Usage e) {
            events.add("usage: " + e.getMessage());
        } catch (Throwable t) {
            crashed(t);
        }
    }

    void crashed(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        // The frames of the test runner below the session say nothing about the app.
        StringBuilder lines = new StringBuilder();
        for (String frame : trace.toString().split("\n")) {
            if (!frame.matches("\\s+at (org\\.junit|org\\.robolectric\\.(internal|RobolectricTestRunner)|jdk\\.internal|java\\.lang\\.reflect|java\\.util\\.concurrent|java\\.lang\\.Thread)\\..*")) {
                lines.append(frame.replace("\r", "")).append("\n");
            }
        }
        events.add("CRASH: the app stopped\n" + lines.toString().trim());
        state = CRASHED;
        surfaceLive = false;
    }

    void printReport() {
        try {
            report.print();
        } catch (RuntimeException e) {
            System.out.println("report: could not read the screen: " + e);
        }
    }

    void flushEvents() {
        for (String event : events) {
            System.out.println(event);
        }
        events.clear();
    }

    // ---- commands ----

    void command(String line) throws Exception {
        String[] a = line.split("\\s+", 2);
        String name = a[0];
        String rest = a.length > 1 ? a[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (name) {
            case "print":
                break;
            case "frames":
                frames(args.length > 0 ? (int) num(args, 0) : 1);
                break;
            case "tap": {
                float x = num(args, 0), y = num(args, 1);
                long down = touch(MotionEvent.ACTION_DOWN, x, y, 0);
                frames(3);
                touch(MotionEvent.ACTION_UP, x, y, down);
                frames(4);
                break;
            }
            case "down":
                touchDown = touch(MotionEvent.ACTION_DOWN, num(args, 0), num(args, 1), 0);
                frames(2);
                break;
            case "move":
                touch(MotionEvent.ACTION_MOVE, num(args, 0), num(args, 1), touchDown);
                frames(2);
                break;
            case "up":
                touch(MotionEvent.ACTION_UP, num(args, 0), num(args, 1), touchDown);
                frames(2);
                break;
            case "drag": {
                float x1 = num(args, 0), y1 = num(args, 1), x2 = num(args, 2), y2 = num(args, 3);
                long down = touch(MotionEvent.ACTION_DOWN, x1, y1, 0);
                frames(3);
                int steps = 8;
                for (int i = 1; i <= steps; i++) {
                    touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, down);
                    frames(1);
                }
                frames(2);
                touch(MotionEvent.ACTION_UP, x2, y2, down);
                frames(4);
                break;
            }
            case "fling":
                fling(num(args, 0), num(args, 1));
                break;
            case "key":
                key(args.length > 0 ? args[0] : "");
                break;
            case "pause":
                pause();
                break;
            case "resume":
                resume();
                break;
            case "stop":
                stop();
                break;
            case "start":
                start();
                break;
            case "restart":
                restart();
                break;
            case "rotate":
                rotate();
                break;
            case "trust":
                trust();
                break;
            case "dialog-yes":
            case "dialog-ok":
                dialogButton(DialogInterface.BUTTON_POSITIVE);
                break;
            case "dialog-no":
                dialogButton(DialogInterface.BUTTON_NEGATIVE);
                break;
            case "dialog":
                dialogIndex((int) num(args, 0));
                break;
            case "type":
                type(rest);
                break;
            default:
                throw new Usage("frames N | tap X Y | down X Y | move X Y | up X Y"
                        + " | drag X1 Y1 X2 Y2 | fling VX VY | key NAME | pause | resume | stop | start"
                        + " | restart | rotate | trust | dialog-yes | dialog-no | dialog-ok | dialog N"
                        + " | type TEXT | print | quit");
        }
    }

    static float num(String[] args, int index) {
        if (index >= args.length) {
            throw new Usage("a number is missing");
        }
        try {
            return Float.parseFloat(args[index]);
        } catch (NumberFormatException e) {
            throw new Usage("not a number: " + args[index]);
        }
    }

    long touchDown = 0;

    // ---- the activity's life ----

    void launch() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        state = RESUMED;
        events.add("system: launched GameActivity (onCreate, onStart, onResume)");
        followRequestedOrientation();
        surfaceUp();
    }

    /**
     * The GLThread after a resume: a new EGL context and surface, so onSurfaceCreated with a fresh
     * GL (texture names start over) and onSurfaceChanged with the surface size.
     */
    void surfaceUp() {
        // Each resume makes a new context, so texture names start over, even where GLSurfaceView
        // may keep the context across a pause because setPreserveEGLContextOnPause(true) was
        // called.
        gl = newGL(++contexts);
        surfaceWidth = displayLandscape ? panelLong : panelShort;
        surfaceHeight = displayLandscape ? panelShort : panelLong;
        // The renderer callbacks run on the calling main thread, in step with the looper, whereas
        // GLSurfaceView calls them on its GLThread, concurrently with main-thread events.
        activity.onSurfaceCreated(gl, null);
        activity.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
        surfaceLive = true;
    }

    void pause() {
        if (state != RESUMED) {
            events.add("pause: the activity is " + STATE_NAMES[state]);
            return;
        }
        controller.pause();
        state = PAUSED;
        // GLSurfaceView.onPause releases the EGL surface and context.
        surfaceLive = false;
        events.add("system: onPause (GL surface released)");
        frames(1);
    }

    void stop() {
        if (state == RESUMED) {
            pause();
        }
        if (state != PAUSED) {
            events.add("stop: the activity is " + STATE_NAMES[state]);
            return;
        }
        controller.stop();
        state = STOPPED;
        events.add("system: onStop");
        frames(1);
    }

    void start() {
        if (state != STOPPED) {
            events.add("start: the activity is " + STATE_NAMES[state]);
            return;
        }
        controller.restart();
        state = PAUSED;
        events.add("system: onRestart, onStart");
        frames(1);
    }

    void resume() {
        if (state == STOPPED) {
            start();
        }
        if (state != PAUSED) {
            events.add("resume: the activity is " + STATE_NAMES[state]);
            return;
        }
        controller.resume();
        state = RESUMED;
        events.add("system: onResume (GL surface created again)");
        followRequestedOrientation();
        surfaceUp();
        frames(3);
    }

    void restart() {
        if (state == RESUMED || state == PAUSED || state == STOPPED) {
            stop();
            controller.destroy();
            events.add("system: onDestroy");
        }
        state = DESTROYED;
        surfaceLive = false;
        launch();
        frames(1);
    }

    /**
     * What the system does with an activity that called finish(): it takes it down.
     */
    void checkFinishing() {
        if (activity == null || state >= DESTROYED || !activity.isFinishing()) {
            return;
        }
        events.add("system: the activity called finish(); the system takes it down");
        if (state == RESUMED) {
            controller.pause();
            surfaceLive = false;
            state = PAUSED;
        }
        if (state == PAUSED) {
            controller.stop();
            state = STOPPED;
        }
        controller.destroy();
        state = DESTROYED;
        events.add("system: onPause, onStop, onDestroy");
    }

    // ---- orientation ----

    void rotate() {
        if (tv) {
            events.add("rotate: a TV does not rotate");
            return;
        }
        heldLandscape = !heldLandscape;
        events.add("rotate: device held " + (heldLandscape ? "landscape" : "portrait"));
        followRequestedOrientation();
        frames(3);
    }

    /**
     * The display shows the orientation the activity asks for, else the way the device is held.
     */
    void followRequestedOrientation() {
        if (activity == null || state >= DESTROYED) {
            return;
        }
        boolean want = heldLandscape;
        switch (activity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                want = true;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                want = false;
                break;
            default:
                break;
        }
        if (tv) {
            want = true;
        }
        if (want == displayLandscape) {
            return;
        }
        displayLandscape = want;
        applyQualifiers();
        controller.configurationChange();
        events.add("system: display turned " + (want ? "landscape" : "portrait") + " (configuration change)");
        if (surfaceLive) {
            surfaceWidth = displayLandscape ? panelLong : panelShort;
            surfaceHeight = displayLandscape ? panelShort : panelLong;
            activity.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
        }
    }

    void applyQualifiers() {
        // xxhdpi for a phone, xhdpi for a TV.
        int density = tv ? 2 : 3;
        int w = (displayLandscape ? panelLong : panelShort) / density;
        int h = (displayLandscape ? panelShort : panelLong) / density;
        RuntimeEnvironment.setQualifiers("w" + w + "dp-h" + h + "dp-" + (displayLandscape ? "land" : "port")
                + (tv ? "-television" : "") + (tv ? "-xhdpi" : "-xxhdpi"));
    }

    // ---- time ----

    /**
     * One frame: the GLThread draws (while the surface lives), then the main looper runs for the
     * frame time, which also moves SystemClock on.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            if (state == RESUMED && surfaceLive) {
                // A frame is drawn on each step whatever the render mode, whereas GLSurfaceView in
                // RENDERMODE_WHEN_DIRTY draws only after requestRender, and in continuous mode
                // draws as often as the display allows.
                activity.onDrawFrame(gl);
                frames++;
                if (trusted) {
                    clearIntegrityCheck();
                }
            }
            // The device clock moves only here, 16 ms per frame, so it stands still between
            // commands, unlike a phone's clock, which keeps running while no input comes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            collect();
            checkFinishing();
            if (state == RESUMED) {
                followRequestedOrientation();
            }
        }
    }

    void trust() {
        trusted = true;
        if (!clearIntegrityCheck()) {
            events.add("trust: game.integrityCheckPending is not set now; it is cleared when the board sets it (package check skipped by the operator)");
        }
    }

    boolean clearIntegrityCheck() {
        if (activity == null || activity.game == null || !activity.game.integrityCheckPending) {
            return false;
        }
        events.add("trust: clearing game.integrityCheckPending (package check skipped by the operator)");
        activity.game.integrityCheckPending = false;
        return true;
    }

    /**
     * Toasts shown and activities started since the last look.
     */
    void collect() {
        int shown = ShadowToast.shownToastCount();
        if (shown > toastsSeen) {
            events.add("toast: \"" + ShadowToast.getTextOfLatestToast() + "\""
                    + (shown - toastsSeen > 1 ? " (and " + (shown - toastsSeen - 1) + " earlier)" : ""));
            toastsSeen = shown;
        }
        if (activity != null) {
            Intent intent;
            // A started activity is only reported and never comes to the front, so GameActivity
            // stays resumed, unlike on a device, where starting another activity pauses it.
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                events.add("started activity: " + intent.toUri(0));
            }
        }
    }

    // ---- input ----

    boolean touchable() {
        if (state != RESUMED || !surfaceLive) {
            events.add("touch: no screen to touch (activity " + STATE_NAMES[state] + ")");
            return false;
        }
        if (dialogShowing() != null) {
            // The touch reaches neither view, where on a device it goes to the dialog's window,
            // which may cancel the dialog when the touch falls outside it.
            events.add("touch: a dialog is on top; the game view does not get it");
            return false;
        }
        return true;
    }

    long touch(int action, float x, float y, long downTime) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        if (!touchable()) {
            return downTime;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        // The event goes straight to the GL view, skipping Activity.dispatchTouchEvent and the
        // window, which on a device see each touch first, so an override of it in the activity is
        // not reached.
        activity.glView.dispatchTouchEvent(event);
        event.recycle();
        return downTime;
    }

    /**
     * A fast swipe through the screen's centre: down, five moves one frame apart at the given
     * velocity (pixels per second), up.
     */
    void fling(float vx, float vy) {
        int moves = 5;
        float seconds = moves * FRAME_MS / 1000f;
        float x = surfaceWidth / 2f - vx * seconds / 2f;
        float y = surfaceHeight / 2f - vy * seconds / 2f;
        long down = touch(MotionEvent.ACTION_DOWN, x, y, 0);
        frames(1);
        for (int i = 1; i <= moves; i++) {
            touch(MotionEvent.ACTION_MOVE, x + vx * i * FRAME_MS / 1000f, y + vy * i * FRAME_MS / 1000f, down);
            if (i < moves) {
                frames(1);
            }
        }
        touch(MotionEvent.ACTION_UP, x + vx * seconds, y + vy * seconds, down);
        frames(10);
    }

    void key(String name) {
        int code;
        switch (name.toUpperCase()) {
            case "DPAD_UP": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "DPAD_DOWN": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "DPAD_LEFT": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "DPAD_RIGHT": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "DPAD_CENTER": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "BACK": code = KeyEvent.KEYCODE_BACK; break;
            case "BUTTON_L1": code = KeyEvent.KEYCODE_BUTTON_L1; break;
            case "BUTTON_R1": code = KeyEvent.KEYCODE_BUTTON_R1; break;
            case "MEDIA_PLAY_PAUSE": code = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
            default:
                throw new Usage("key DPAD_UP|DPAD_DOWN|DPAD_LEFT|DPAD_RIGHT|DPAD_CENTER|BACK|BUTTON_L1|BUTTON_R1|MEDIA_PLAY_PAUSE");
        }
        if (state != RESUMED) {
            events.add("key: the activity is " + STATE_NAMES[state]);
            return;
        }
        Dialog dialog = dialogShowing();
        long down = SystemClock.uptimeMillis();
        KeyEvent downEvent = new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0);
        if (dialog != null) {
            dialog.dispatchKeyEvent(downEvent);
        } else {
            activity.dispatchKeyEvent(downEvent);
        }
        frames(3);
        KeyEvent upEvent = new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0);
        if (dialog != null) {
            dialog.dispatchKeyEvent(upEvent);
        } else if (state == RESUMED) {
            activity.dispatchKeyEvent(upEvent);
        }
        frames(6);
    }

    // ---- dialogs ----

    static Dialog dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static List<Button> dialogButtons(Dialog dialog) {
        List<Button> buttons = new ArrayList<>();
        if (dialog instanceof AlertDialog) {
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int w : which) {
                Button button = ((AlertDialog) dialog).getButton(w);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    buttons.add(button);
                }
            }
        }
        return buttons;
    }

    void dialogButton(int which) {
        Dialog dialog = dialogShowing();
        if (!(dialog instanceof AlertDialog)) {
            events.add("dialog: none on screen");
            return;
        }
        Button button = ((AlertDialog) dialog).getButton(which);
        if (button == null || button.getVisibility() != View.VISIBLE) {
            events.add("dialog: it has no such button");
            return;
        }
        events.add("dialog: pressed \"" + button.getText() + "\"");
        button.performClick();
        frames(6);
    }

    void dialogIndex(int index) {
        Dialog dialog = dialogShowing();
        List<Button> buttons = dialog == null ? new ArrayList<>() : dialogButtons(dialog);
        if (index < 0 || index >= buttons.size()) {
            events.add("dialog: no button " + index);
            return;
        }
        events.add("dialog: pressed \"" + buttons.get(index).getText() + "\"");
        buttons.get(index).performClick();
        frames(6);
    }

    void type(String text) {
        Dialog dialog = dialogShowing();
        EditText edit = dialog == null ? null : findEditText(dialog.getWindow().getDecorView());
        if (edit == null) {
            events.add("type: no text field on screen");
            return;
        }
        // The whole text is set at once, without the key events or input-method edits that typing
        // on a device produces, so a TextWatcher sees one change.
        edit.setText(text);
        frames(1);
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the GL stand-in ----

    /**
     * A GL10 for one context: every call is accepted; glGenTextures hands out the names 1, 2, 3 ...
     * of this context, and getters answer 0.
     */
    static GL10 newGL(final int context) {
        final int[] nextTexture = {1};
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // Names only ever count up and are never reused after glDeleteTextures, whereas a
                // real driver may hand freed names out again.
                if (name.equals("glGenTextures")) {
                    int n = (Integer) args[0];
                    if (args[1] instanceof int[]) {
                        int[] names = (int[]) args[1];
                        int offset = (Integer) args[2];
                        for (int i = 0; i < n; i++) {
                            names[offset + i] = nextTexture[0]++;
                        }
                    } else {
                        IntBuffer names = (IntBuffer) args[1];
                        for (int i = 0; i < n; i++) {
                            names.put(names.position() + i, nextTexture[0]++);
                        }
                    }
                    return null;
                }
                if (name.equals("toString")) {
                    return "GL10 stand-in, context " + context + ", " + (nextTexture[0] - 1) + " textures";
                }
                if (name.equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                if (name.equals("equals")) {
                    return proxy == args[0];
                }
                // Methods returning objects, such as glGetString, answer null, and glGetError
                // answers 0, so no error is ever reported, unlike a real GL10, which reports the
                // driver's strings and its state.
                Class<?> type = method.getReturnType();
                if (type == int.class) {
                    return 0;
                }
                if (type == boolean.class) {
                    return false;
                }
                if (type == float.class) {
                    return 0f;
                }
                return null;
            }
        };
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, handler);
    }
}
