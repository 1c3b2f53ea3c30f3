/*
 * Checks the attachments that Diagnose and "Ask about this event" add to a chat, and whether each
 * reports a failure. A console attachment reports one only when the output contains an error. A
 * debugger stop read by DebugStop.fromJson is rendered by DebugSnapshot into a title, text and
 * failed flag, which Attachment.debugEvent then takes over.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrara.studio.ai.debug.DebugSnapshot;
import com.syrara.studio.ai.debug.DebugStop;

import org.junit.jupiter.api.Test;

/** What Diagnose and "Ask about this event" attach, and whether it counts as a failure. */
class FailureAttachmentsTest {

    @Test
    void diagnoseAttachesAConsoleOnlyWhenItReportsAFailure() {
        // Console output of an app that started and deployed cleanly holds no failure.
        String started = "INFO  Started app 'hello'\n* hello      * DEPLOYED      *\n";
        assertAll(
                () -> assertFalse(Attachment.console("hello [Mule Applications]", started, false).reportsFailure()),
                () -> assertTrue(Attachment.console("hello [Mule Applications]", started
                        + "ERROR 2026-12-16 [[hello].broken-flow] Message: Order store unavailable\n"
                        + "Error type: APP:BROKEN\n", false).reportsFailure()));
    }

    @Test
    void aDebuggerStopBecomesAnEventAttachmentThatFailsOnlyWithAnError() throws Exception {
        // The stop is a template: %s is replaced with nothing for a plain stop, or with an error
        // definition for a failing one.
        String stop = """
                {"appName":"hello","messageId":{"correlationId":"c-1"},
                 "processor":{"path":"hello-flow/processors/1","identifier":"set-payload",
                   "fields":[{"name":"doc:name","value":"Greeting"}]},
                 "definitions":[{"name":"payload","className":"java.lang.String","value":"hi"},
                   {"name":"vars","className":"java.util.LinkedHashMap","value":"size = 1",
                    "children":[{"name":"who","className":"java.lang.String","value":"world","dwAccessor":"vars.who"}]}%s]}""";
        String error = """
                ,{"name":"error","className":"org.mule.Error","value":"error",
                  "children":[{"name":"errorType","value":"APP:BROKEN"},{"name":"description","value":"Order store unavailable"}]}""";
        DebugSnapshot.Snapshot plain = DebugSnapshot.render(DebugStop.fromJson(stop.formatted("")), null);
        // The only difference between plain and failed is the error definition, so any change in
        // failure must come from it.
        DebugSnapshot.Snapshot failed = DebugSnapshot.render(DebugStop.fromJson(stop.formatted(error)), null);
        assertAll(
                () -> assertTrue(plain.title().equals("set-payload \"Greeting\" in hello-flow"), plain.title()),
                () -> assertTrue(plain.text().contains("world"), plain.text()),
                () -> assertFalse(Attachment.debugEvent("hello", plain.title(), plain.failed(), plain.text(),
                        plain.truncated()).reportsFailure()),
                () -> assertTrue(failed.text().contains("ERROR: APP:BROKEN") && failed.text().contains("Order store unavailable"),
                        failed.text()),
                () -> assertTrue(Attachment.debugEvent("hello", failed.title(), failed.failed(), failed.text(),
                        failed.truncated()).reportsFailure()));
    }
}
