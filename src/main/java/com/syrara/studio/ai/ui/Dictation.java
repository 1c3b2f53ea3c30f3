/*
 * Opens the desktop's own dictation instead of transcribing speech itself. hint gives a per-OS
 * label, and start dispatches on the OS, returning null when dictation was opened or a user-facing
 * message otherwise. On macOS it sends an AppKit action through SWT's internal Cocoa classes,
 * found by reflection. On Windows it simulates the Windows+H chord. On other systems it only
 * returns advice.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;

/**
 * Speech-to-text by delegation, not built in. Each desktop already ships dictation that types
 * into whatever field is focused, so we start it rather than reimplement it.
 */
final class Dictation {

    private Dictation() {}

    static String hint() {
        return switch (Platform.getOS()) {
            case Platform.OS_MACOSX -> "Speak instead of typing (macOS Dictation). Click Done or press Fn to stop.";
            case Platform.OS_WIN32 -> "Speak instead of typing (Windows voice typing, Windows+H).";
            default -> "Speak instead of typing, using your desktop's dictation.";
        };
    }

    /** Starts the system dictation; returns an error for the user, or null once it is open. */
    static String start() {
        try {
            return switch (Platform.getOS()) {
                case Platform.OS_MACOSX -> startMac()
                    ? null
                    : "macOS did not start Dictation. Turn it on in System Settings > Keyboard > Dictation, then click the mic again.";
                // voiceTyping returns nothing, so null is returned whenever the key events throw
                // nothing; whether voice typing actually opened is not checked.
                case Platform.OS_WIN32 -> {
                    Windows.voiceTyping();
                    yield null;
                }
                default -> "Dictation is not built in here. Use your desktop's dictation tool; it types into the message box.";
            };
        } catch (Exception | LinkageError e) {
            // reflection misses and a half-loaded SWT both end here, with the desktop's own shortcut
            Activator.logError("Could not start dictation", e);
            // The message carries the exception text and names the platform's manual shortcut, so
            // the user still has a way in.
            return "Could not start dictation: " + e + ". Use the system shortcut instead"
                + (Platform.OS_WIN32.equals(Platform.getOS()) ? " (Windows+H)." : " (press Fn twice, or the mic key).");
        }
    }

    /**
     * Sends the AppKit startDictation: action through SWT's internal Cocoa bindings,
     * looked up by reflection.
     */
    private static boolean startMac() throws ReflectiveOperationException {
        // The internal Cocoa classes are loaded with the same class loader as SWT's Display.
        ClassLoader loader = Display.class.getClassLoader();
        Class<?> os = Class.forName("org.eclipse.swt.internal.cocoa.OS", true, loader);
        Class<?> nsApplication = Class.forName("org.eclipse.swt.internal.cocoa.NSApplication", true, loader);
        Class<?> id = Class.forName("org.eclipse.swt.internal.cocoa.id", true, loader);

        // The selector comes back as a native handle in a long, which is what sendAction takes as
        // its first argument.
        long selector = (long) os.getMethod("sel_registerName", String.class).invoke(null, "startDictation:");
        Object application = nsApplication.getMethod("sharedApplication").invoke(null);
        // Both id parameters are passed as null below, and a false result becomes the hint to turn
        // Dictation on in settings.
        Method sendAction = nsApplication.getMethod("sendAction", long.class, id, id);
        // A nil target sends the action to the first responder.
        return (boolean) sendAction.invoke(application, selector, null, null);
    }

    /** Presses Windows+H, which opens Windows voice typing. */
    private static final class Windows {
        static void voiceTyping() throws Exception {
            Robot typist = new Robot();
            // The Windows key is pressed first and released last, so H arrives as part of the
            // chord.
            typist.keyPress(KeyEvent.VK_WINDOWS);
            typist.keyPress(KeyEvent.VK_H);
            typist.keyRelease(KeyEvent.VK_H);
            typist.keyRelease(KeyEvent.VK_WINDOWS);
        }
    }
}
