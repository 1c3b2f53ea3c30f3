/*
 * Builds the chat composer as one themed panel under root and forwards every user gesture to the
 * Events callbacks given at construction. The panel holds, top to bottom, an attached-items row, a
 * four-line input and an eight-column control row. Widgets are kept in fields so the ComposerUi
 * methods can read state back (text, model, include-file flag) or push it in (mode and model
 * lists, attachment labels). setBusy and setCancelling together move the send button between Send,
 * Cancel and a disabled Cancelling state. applyTheme restyles the panel after a theme change.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * The composer drawn with SWT: a themed panel card holding the input and a row of
 * controls.
 */
final class SwtComposerUi implements ComposerUi {

    /**
     * Kept so paste can find the display's focus control and showAttached can lay out the whole
     * area again.
     */
    private final Composite root;
    private final Composite panel;
    /**
     * showAttached shows or hides this row by toggling both its visibility and the exclude flag of
     * its GridData.
     */
    private final Composite attachedRow;
    private final Label attachedLabel;
    private final Text input;
    private final Combo modePicker;
    private final Combo modelPicker;
    /**
     * A custom button whose text and tone are switched by setBusy and setCancelling.
     */
    private final ColorButton send;
    private final Button includeFile;

    /**
     * The panel's single-column grid stacks children in creation order, so the order of the blocks
     * below is the on-screen order.
     */
    SwtComposerUi(Composite root, Events events) {
        this.root = root;

        // The themed card that holds the whole composer.
        panel = new Composite(root, SWT.NONE);
        GridLayout pLayout = new GridLayout(1, false);
        pLayout.marginWidth = 6;
        pLayout.marginHeight = 6;
        panel.setLayout(pLayout);
        // Fills the width but takes no extra height, so the composer keeps its natural height at
        // the bottom of root.
        panel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        // Children inherit the panel background.
        ThemeStyles.applyClass(panel, "MsfPanel");
        // With INHERIT_DEFAULT, children left at their default background draw the panel's styled
        // background instead.
        panel.setBackgroundMode(SWT.INHERIT_DEFAULT);

        // A row above the input naming what is attached.
        attachedRow = new Composite(panel, SWT.NONE);
        // Two columns: the label takes the spare width and the Remove link sits to its right.
        GridLayout attLayout = new GridLayout(2, false);
        attLayout.marginHeight = 0;
        attachedRow.setLayout(attLayout);
        attachedRow.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        // WRAP lets a long list of attachment names break over lines inside the width the label
        // fills.
        attachedLabel = new Label(attachedRow, SWT.WRAP);
        attachedLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Link removeAttached = new Link(attachedRow, SWT.NONE);
        removeAttached.setText("<a>Remove</a>");
        removeAttached.setToolTipText("Do not send these with the next message");
        // The link passes -1 to removeAttached rather than a position in the attached list.
        removeAttached.addListener(SWT.Selection, e -> events.removeAttached(-1));

        // The input is four lines tall.
        input = new Text(panel, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        GridData lay = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        // The hint scales with the font, so with a line height of 17 pixels the box asks for 68.
        lay.heightHint = input.getLineHeight() * 4;
        input.setLayoutData(lay);
        // The hint doubles as the shortcut legend.
        input.setMessage("Ask about this Mule project, or ask for a change. "
                + "Enter sends, Shift+Enter adds a line, the mic dictates.");
        // Send on Enter; Shift+Enter adds a line.
        input.addListener(SWT.KeyDown, e -> {
            // Both the main Enter key and the keypad Enter count.
            boolean enter = (e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR);
            if (enter && (e.stateMask & SWT.SHIFT) == 0) {
                // Clearing doit stops the Text from inserting the line break itself. With Shift
                // held the event passes through and a newline is added.
                e.doit = false;
                events.enterPressed();
            }
        });

        // The control row: mode, model, add-context, include-open-file, a spacer, new chat,
        // dictation and send.
        Composite row = new Composite(panel, SWT.NONE);
        // Eight columns, one for each control created below (mode, model, context, include file,
        // spacer, new chat, mic, send). A control added here without raising the count wraps onto
        // a second line.
        GridLayout rowL = new GridLayout(8, false);
        rowL.verticalSpacing = 2;
        row.setLayout(rowL);
        row.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

        modePicker = new Combo(row, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Reports the chosen index, not the label text.
        modePicker.addListener(SWT.Selection, e -> events.modeChosen(modePicker.getSelectionIndex()));

        // The model picker is editable, so it can hold a model the list does not name. It applies
        // on selection, on Enter and on focus-out.
        modelPicker = new Combo(row, SWT.DROP_DOWN);
        GridData modelLayout = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        modelLayout.widthHint = 200;
        modelPicker.setLayoutData(modelLayout);
        // All three listeners report the current text, so one choice can be reported more than
        // once (selection, then focus-out). The receiver sees repeats of the same value.
        modelPicker.addListener(SWT.Selection, e -> events.modelChosen(modelPicker.getText()));
        modelPicker.addListener(SWT.DefaultSelection, e -> events.modelChosen(modelPicker.getText()));
        modelPicker.addListener(SWT.FocusOut, e -> events.modelChosen(modelPicker.getText()));

        Button addContext = new Button(row, SWT.PUSH);
        addContext.setText("+ Context");
        addContext.setToolTipText("Attach files, folders, the editor selection, the project's file list, "
                + "Studio's problems, Console output, or a clipboard image. "
                + "Pasting an image into the message box attaches it too.");
        addContext.addListener(SWT.Selection, e -> {
                    // Bounds are relative to the parent, so toDisplay converts the button's
                    // bottom-left corner to screen coordinates and the menu opens just below the
                    // button.
                    Rectangle r = addContext.getBounds();
                    events.contextMenu(addContext.getParent().toDisplay(r.x, r.y + r.height));
                });

        includeFile = new Button(row, SWT.CHECK);
        includeFile.setText("Include open file");
        // Starts checked. includeFile() reads the live check state rather than a stored copy.
        includeFile.setSelection(true);
        includeFile.addListener(SWT.Selection, e -> events.includeFileChanged(includeFile.getSelection()));

        // An empty label that grabs horizontal space, pushing New chat, the mic and Send to the
        // right edge.
        new Label(row, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button clear = new Button(row, SWT.PUSH);
        clear.setText("New chat");
        clear.addListener(SWT.Selection, e -> events.newChat());

        Button mic = new Button(row, SWT.PUSH);
        mic.setImage(Activator.image("icons/mic16.png"));
        mic.setToolTipText(Dictation.hint());
        // The button shows only an image, so screen readers get their name from this listener.
        mic.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                e.result = "Dictate";
            }
        });
        // Dictation itself is left to the events receiver.
        mic.addListener(SWT.Selection, e -> events.dictate());

        send = new ColorButton(row);
        send.setText("Send");
        send.setTone(ColorButton.Tone.GO);
        send.addListener(SWT.Selection, e -> events.sendPressed());
    }

    @Override
    public Control control() {
        return panel;
    }

    @Override
    public String text() {
        return input.getText();
    }

    @Override
    public void setText(String text) {
        input.setText(text);
        // Puts the caret after the new text. A null text fails here on length().
        input.setSelection(text.length());
    }

    @Override
    public void focus() {
        input.setFocus();
        // Moves the caret to the end so typing continues after any existing text.
        input.setSelection(input.getText().length());
    }

    @Override
    public void paste() {
        // Paste into whatever field has focus, falling back to the input.
        Control focus = root.getDisplay().getFocusControl();
        // Any other focused control, or none (null fails every instanceof), falls through to
        // pasting into the input.
        if (focus instanceof Text text) {
            text.paste();
        } else if (focus instanceof Combo combo) {
            combo.paste();
        } else if (focus instanceof StyledText styled) {
            styled.paste();
        } else {
            input.paste();
        }
    }

    @Override
    public void setModes(List<String> labels, int selected, String help) {
        // setItems replaces the whole list. SWT's Combo.select ignores an out-of-range index, so
        // the picker then shows no selection.
        modePicker.setItems(labels.toArray(String[]::new));
        modePicker.select(selected);
        modePicker.setToolTipText(help);
    }

    @Override
    public void selectMode(int selected) {
        modePicker.select(selected);
    }

    @Override
    public void setModels(List<String> models, String current) {
        modelPicker.setItems(models.toArray(String[]::new));
        // The model picker is editable, so current is shown even if it is not among models.
        modelPicker.setText(current);
    }

    @Override
    public String modelText() {
        // Returns an empty string once the view is disposed instead of failing on the disposed
        // widget.
        return modelPicker.isDisposed() ? "" : modelPicker.getText();
    }

    @Override
    public void setModelText(String model) {
        modelPicker.setText(model);
    }

    @Override
    public void setModelHelp(String help) {
        modelPicker.setToolTipText(help);
    }

    @Override
    public boolean includeFile() {
        return includeFile.getSelection();
    }

    @Override
    public void showAttached(List<String> labels, String help) {
        // On an empty list the label keeps its old text but the whole row is hidden.
        boolean any = !labels.isEmpty();
        if (any) {
            attachedLabel.setText("Attached: " + String.join(", ", labels));
            attachedLabel.setToolTipText(help);
        }
        // Hiding alone keeps the row's space in the grid; excluding it gives the space back.
        ((GridData) attachedRow.getLayoutData()).exclude = !any;
        attachedRow.setVisible(any);
        // Lays out every descendant of root, so the space freed or taken by the row is applied at
        // once.
        root.layout(true, true);
    }

    @Override
    public void setBusy(boolean busy) {
        // Re-enables send each time, undoing the disable done by setCancelling.
        send.setEnabled(true);
        send.setText(busy ? "Cancel" : "Send");
        send.setTone(busy ? ColorButton.Tone.STOP : ColorButton.Tone.GO);
        // Mode and model cannot change while a request runs.
        modelPicker.setEnabled(!busy);
        modePicker.setEnabled(!busy);
    }

    @Override
    public void setCancelling() {
        // Send stays disabled until the next setBusy call.
        send.setEnabled(false);
        send.setText("Cancelling\u2026");
    }

    @Override
    public void applyTheme() {
        // A theme change can arrive after the view is disposed, and then nothing is restyled.
        if (panel.isDisposed()) {
            return;
        }
        ThemeStyles.applyClass(panel, "MsfPanel");
        // Redraws the custom button so it repaints after the restyle.
        send.redraw();
    }
}
