/*
 * Dialog for saving a do-not-suggest rule. The text box is prefilled from the offer's title
 * through Memory.ruleFromOffer, and two radio buttons choose local memory or the project's shared
 * file; the shared choice is disabled when canShare is false. On Save, a non-blank rule and its
 * target are stored, and callers read them through rule() and target() after the dialog closes;
 * both stay null after Cancel.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.llm.Memory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the user write a "do not suggest" rule and choose where it is saved.
 */
final class DontSuggestDialog extends TitleAreaDialog {

    enum Target { LOCAL, SHARED }

    private final String offerTitle;
    private final boolean canShare;

    private Text rule;
    private Button local;
    private Button shared;

    private String savedRule;
    private Target savedTarget;

    DontSuggestDialog(Shell shell, String offerTitle, boolean canShare) {
        super(shell);
        // A null title becomes empty so ruleFromOffer always gets a string.
        this.offerTitle = offerTitle == null ? "" : offerTitle;
        this.canShare = canShare;
    }

    String rule() {
        return savedRule;
    }

    Target target() {
        return savedTarget;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Don't suggest");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Stop suggesting this");
        setMessage("Saved preferences are sent with every chat so the AI skips this offer. "
            + "Edit the wording to make it as general as you like.");

        Composite area = (Composite) super.createDialogArea(parent);
        Composite form = new Composite(area, SWT.NONE);
        form.setLayout(new GridLayout(1, false));
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label label = new Label(form, SWT.NONE);
        label.setText("Rule:");

        rule = new Text(form, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        GridData ruleData = new GridData(SWT.FILL, SWT.FILL, true, true);
        ruleData.widthHint = 420;
        ruleData.heightHint = 70;
        rule.setLayoutData(ruleData);
        rule.setText(Memory.ruleFromOffer(offerTitle));

        local = new Button(form, SWT.RADIO);
        local.setText("Only me, all projects (memory.md)");
        // Local is preselected, so one target is always chosen.
        local.setSelection(true);

        shared = new Button(form, SWT.RADIO);
        shared.setText("This project, shared via git (AGENTS.md)");
        // A disabled radio cannot be picked, and the hint below explains why.
        shared.setEnabled(canShare);
        if (!canShare) {
            Label hint = new Label(form, SWT.WRAP);
            hint.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            hint.setText("Open a project to save this rule in AGENTS.md.");
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // Surrounding whitespace is stripped; a blank rule keeps the dialog open with an error and
        // leaves the saved fields unchanged.
        String text = rule.getText() == null ? "" : rule.getText().strip();
        if (text.isEmpty()) {
            setErrorMessage("Write a rule first.");
            return;
        }
        savedRule = text;
        // canShare is checked again, so SHARED is only returned when sharing was allowed at
        // construction.
        savedTarget = shared.getSelection() && canShare ? Target.SHARED : Target.LOCAL;
        super.okPressed();
    }
}
