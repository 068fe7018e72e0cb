/*
 * Shows a full-screen image loaded from the resource "/snapshot.png" and lets the user open the
 * URL in the "download_url" application property. The Go command and the FIRE key both lead to
 * commandAction, which passes that URL to platformRequest. If the request fails, an alert appears
 * over the canvas. Exit ends the MIDlet.
 */
package com.pelvitec.client;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Socrates extends MIDlet implements CommandListener {

    public Display display = Display.getDisplay(this);

    public Canvas canvas;
    public Command exitCommand;
    public Command goCommand;

    public Socrates() {
        // The image loads once, when the canvas is built. If loading throws, image stays null and
        // paint centres "Sorry!" instead.
        canvas = new Canvas() {
            public Image image = null;
            {
                try {
                    image = Image.createImage("/snapshot.png");
                } catch (Exception e) {
                    // no snapshot available; paint falls back to text
                }
            }
            public final void paint(Graphics g) {
                if(image != null)
                    g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                else 
                    g.drawString("Sorry!", getWidth()/2,getHeight()/2,Graphics.TOP | Graphics.HCENTER);
            }
            // FIRE is routed to the same handler as Go, so the centre key acts as Go. Other keys
            // fall through to the default Canvas handling.
            public final void keyPressed(int keyCode) {
                switch (getGameAction(keyCode)) {
                case FIRE:
                    commandAction(goCommand, this);
                    return;
                }
                super.keyPressed(keyCode);
            }
        };
        exitCommand = new Command("Exit", Command.EXIT, 5);
        goCommand = new Command("Go", Command.OK, 1);
        canvas.addCommand(goCommand);
        canvas.addCommand(exitCommand);
        canvas.setCommandListener(this);
    }

    /**
     * This also runs on every resume, so the canvas is shown again each time.
     */
    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            destroyApp(false);
        } else if (c == goCommand) {
            try {
                // A true result means the device needs the MIDlet to exit before it handles the
                // request, so the MIDlet destroys itself. On false the MIDlet keeps running.
                if(platformRequest(getAppProperty("download_url")))
                    destroyApp(true);
            } catch (Exception e) {
                Alert alert = new Alert("Please try again",
                        "Unable to process request at this time. Please try again later.",
                        null, AlertType.INFO);
                // With FOREVER, the alert stays until dismissed, and then the display returns to
                // canvas.
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert, canvas);
            }
        }
        
    }
}
