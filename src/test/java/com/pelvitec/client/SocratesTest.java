/*
 * Runs the Socrates MIDlet in MicroEmulator with no display and checks what it shows and what it
 * asks of its host. Before each test, start launches the MIDlet, then wraps the emulator host in a
 * proxy that records every call in calls and lets a test set answer to replace platformRequest's
 * result. Tests drive commands and keys through display, then poll with waitFor until calls or the
 * current screen match.
 */
package com.pelvitec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a display. */
public class SocratesTest {

    /** What the MIDlet asks of its host, by method name; platformRequest with its URL. */
    private final List<String> calls = new Vector<>();
    /** Null lets the emulator answer platformRequest; else the host returns or throws this. */
    private Object answer;
    private Socrates midlet;
    private DisplayAccess display;

    @Before
    public void start() throws Exception {
        // Set before Headless.main so AWT starts without a screen.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "Socrates.jad",
                Socrates.class.getName()});
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Installed after launch, so host calls made during startup go straight to the host and
        // are not recorded.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("platformRequest")) {
                        calls.add(method.getName());
                        return method.invoke(host, args);
                    }
                    calls.add("platformRequest " + args[0]);
                    // A RuntimeException in answer is thrown to the MIDlet; null defers to the
                    // host; any other value, such as true, is returned as the result.
                    if (answer instanceof RuntimeException)
                        throw (RuntimeException) answer;
                    return answer == null ? method.invoke(host, args) : answer;
                }));
        midlet = (Socrates) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Waiting here lets every test begin with the canvas current.
        waitFor(() -> display.getCurrent() == midlet.canvas);
    }

    /**
     * Polls at most 100 times, 50 ms apart, about five seconds, then checks once more so a
     * condition met on the last sleep still passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startShowsTheCanvasWithItsCommandsAndPicture() throws Exception {
        // getCommands is not public, so reflection reads the list; order matters, Go before Exit.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertEquals(Arrays.asList(midlet.goCommand, midlet.exitCommand),
                commands.invoke(midlet.canvas));
        assertNotNull(midlet.canvas.getClass().getField("image").get(midlet.canvas));
    }

    @Test
    public void goAndFireHandTheDownloadUrlToTheHost() throws Exception {
        display.commandAction(midlet.goCommand, midlet.canvas);
        display.keyPressed(midlet.canvas.getKeyCode(Canvas.FIRE));
        // Go and FIRE each make one request for the same URL, so the count must reach 2.
        waitFor(() -> Collections.frequency(calls,
                "platformRequest http://localhost:8080/Socrates.jar") == 2);
    }

    @Test
    public void goAlertsWhenTheRequestThrowsAndEndsTheMidletOnTrue() throws Exception {
        answer = new IllegalStateException();
        display.commandAction(midlet.goCommand, midlet.canvas);
        waitFor(() -> display.getCurrent() instanceof Alert);
        Alert alert = (Alert) display.getCurrent();
        assertEquals("Please try again", alert.getTitle());
        // FOREVER keeps the alert until dismissed, which is why the test sends DISMISS_COMMAND.
        assertEquals(Alert.FOREVER, alert.getTimeout());
        display.commandAction(Alert.DISMISS_COMMAND, alert);
        waitFor(() -> display.getCurrent() == midlet.canvas);

        // With true as the answer, the test expects Go to end the MIDlet through notifyDestroyed.
        answer = true;
        display.commandAction(midlet.goCommand, midlet.canvas);
        waitFor(() -> calls.contains("notifyDestroyed"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        display.commandAction(midlet.exitCommand, midlet.canvas);
        waitFor(() -> calls.contains("notifyDestroyed"));
    }
}
