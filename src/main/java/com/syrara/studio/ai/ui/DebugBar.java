/*
 * Builds a two-cell strip, a label and an "Ask about this event" link, that starts hidden and
 * excluded from its parent's grid layout. show fills the label from a DebugStop, or hides the
 * strip again when given null. The link runs the callback the owner passed in.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.debug.DebugSnapshot;
import com.syrara.studio.ai.debug.DebugStop;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * The strip that shows what the debugger stopped on, with a link that attaches the live event —
 * payload, attributes, variables and error — to the next message.
 */
final class DebugBar {

    private final Composite row;
    private final Label where;

    DebugBar(Composite parent, Runnable ask) {
        row = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 2;
        layout.marginWidth = 8;
        row.setLayout(layout);
        GridData data = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        // Excluded as well as hidden, so the strip takes no space in the layout until a stop is
        // shown.
        data.exclude = true;
        row.setLayoutData(data);
        row.setVisible(false);
        ThemeStyles.applyClass(row, "MsfPanel");
        where = new Label(row, SWT.NONE);
        where.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Link link = new Link(row, SWT.NONE);
        link.setText("<a>Ask about this event</a>");
        link.setToolTipText("Attach the live event (payload, attributes, variables and any error)"
                + " to your next message");
        link.addListener(SWT.Selection, e -> ask.run());
    }

    /** Shows where the paused event stands, or hides the strip when {@code stop} is {@code null}. */
    void show(DebugStop stop) {
        if (row.isDisposed()) return;
        boolean visible = stop != null;
        if (visible) {
            // An error on the stop changes only the opening words; the processor label and flow
            // name follow in both cases.
            String text = stop.error() != null ? "Debugger stopped on an error at "
                    : "Debugger stopped at ";
            // Labels read a single & as a mnemonic marker.
            where.setText((text + DebugSnapshot.processorLabel(stop) + " in " + stop.flowName())
                    .replace("&", "&&"));
            where.setToolTipText(stop.processorPath());
        }
        ((GridData) row.getLayoutData()).exclude = !visible;
        // Exclusion and visibility switch together, and then the parent lays out again so the
        // strip's space opens or closes.
        row.setVisible(visible);
        row.getParent().layout(true, true);
    }
}
