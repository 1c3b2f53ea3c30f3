/*
 * Implements ComposerUi on an HTML page in a PageBrowser: the constructor loads the page built by
 * ComposerPage, and the page's messages arrive in handle() as kind and value pairs that are
 * forwarded to Events. Setters push state back by running the page's msf functions, with arguments
 * quoted by PageBrowser.js. Text, model and the include-file flag are mirrored in fields, so the
 * getters answer without a round trip to the page. Each setter updates its mirror before calling
 * the page, so a getter called right after a setter already sees the new value.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.render.ComposerPage;

import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * The composer's interface built from HTML in a {@link PageBrowser}: the message box with its mic
 * button, and the row of mode selector, paperclip, model and send.
 *
 * The page reports what the user did; this class keeps the text, the model and the file checkbox
 * on Eclipse's side so callers can read them without asking the page.
 */
final class HtmlComposerUi implements ComposerUi {

  private final Composite root;
  private final PageBrowser page;

  /**
   * Starting values until the page reports otherwise: empty text, empty model and include file on.
   */
  private String text = "";
  private String model = "";
  private boolean includeFile = true;

  HtmlComposerUi(Composite root, Events events) {
    this.root = root;
    // Every page message goes through handle, which receives the same Events instance for its
    // whole lifetime.
    page = new PageBrowser(root, "msfComposer", 96, 320, (kind, value) -> handle(kind, value, events));
    page.load(
        ComposerPage.page(
            PageBrowser.theme(),
            "Ask about this Mule project, or ask for a change. Enter sends, Shift+Enter adds a"
                + " line, the mic dictates.",
            "Attach files, folders, the editor selection, the project's file list, Studio's"
                + " problems, Console output, or a clipboard image. Pasting an image into the"
                + " message box attaches it too.",
            Dictation.hint()));
  }

  /**
   * Kinds the page sends that are not listed here are ignored.
   */
  private void handle(String kind, String value, Events events) {
    switch (kind) {
      // The page sends the text as it is typed, so every handler that acts on the text already has
      // the current value and nothing here has to ask the page for it.
      case "text" -> text = value;
      // Enter and send carry the final text, which is stored before the event fires so handlers
      // reading text() see it.
      case "enter" -> {
        text = value;
        events.enterPressed();
      }
      case "mode" -> {
        int index = PageBrowser.parse(value);
        // Only non-negative results of PageBrowser.parse are forwarded as a mode index.
        if (index >= 0) {
          events.modeChosen(index);
        }
      }
      case "include" -> {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other value
        // turns the file off.
        includeFile = Boolean.parseBoolean(value);
        events.includeFileChanged(includeFile);
      }
      case "send" -> {
        text = value;
        events.sendPressed();
      }
      case "context" -> {
        // Put the menu where it was clicked in the page.
        Point where = page.toDisplay(value);
        if (where != null) {
          events.contextMenu(where);
        }
      }
      case "models" -> {
        Point where = page.toDisplay(value);
        if (where != null) {
          events.modelMenu(where);
        }
      }
      case "remove" -> events.removeAttached(PageBrowser.parse(value));
      case "new" -> events.newChat();
      case "mic" -> events.dictate();
      default -> {}
    }
  }

  @Override
  public Control control() {
    return page.browser();
  }

  @Override
  public String text() {
    return text;
  }

  @Override
  public void setText(String value) {
    // Null becomes empty, so text() never returns null.
    text = value == null ? "" : value;
    // PageBrowser.js quotes the value so it can be embedded in the script.
    page.run("msfSetText(" + PageBrowser.js(text) + ")");
  }

  @Override
  public void focus() {
    // The box is in the page, so the SWT widget has to take the OS focus too: without it the next
    // keystroke goes to Eclipse and nothing appears to have happened.
    page.browser().setFocus();
    page.run("msfFocus()");
  }

  @Override
  public void paste() {
    // A focused native field takes the paste itself.
    Control focus = root.getDisplay().getFocusControl();
    // A focused native text field, combo or styled text takes the paste itself, and the page is
    // left alone.
    if (focus instanceof Text t) {
      t.paste();
      return;
    }
    if (focus instanceof Combo c) {
      c.paste();
      return;
    }
    if (focus instanceof StyledText s) {
      s.paste();
      return;
    }
    // Otherwise hand the clipboard text to the page.
    Clipboard clipboard = new Clipboard(root.getDisplay());
    try {
      Object contents = clipboard.getContents(TextTransfer.getInstance());
      // Only non-empty text is inserted; the browser is focused first so the typing that follows
      // lands in the message box.
      if (contents instanceof String pasted && !pasted.isEmpty()) {
        page.browser().setFocus();
        page.run("msfInsert(" + PageBrowser.js(pasted) + ")");
      }
    } finally {
      clipboard.dispose();
    }
  }

  @Override
  public void setModes(List<String> labels, int selected, String help) {
    page.run(
        "msfModes("
            + PageBrowser.js(labels)
            + ","
            + selected
            + ","
            + PageBrowser.js(help)
            + ")");
  }

  @Override
  public void selectMode(int index) {
    page.run("msfSelectMode(" + index + ")");
  }

  @Override
  public void setModels(List<String> models, String current) {
    // The current model is mirrored here so modelText() answers without asking the page.
    model = current;
    page.run("msfModels(" + PageBrowser.js(models) + "," + PageBrowser.js(current) + ")");
  }

  @Override
  public String modelText() {
    return model;
  }

  @Override
  public void setModelText(String value) {
    model = value;
    page.run("msfModelText(" + PageBrowser.js(value) + ")");
  }

  @Override
  public void setModelHelp(String help) {
    page.run("msfModelHelp(" + PageBrowser.js(help) + ")");
  }

  @Override
  public boolean includeFile() {
    return includeFile;
  }

  @Override
  public void showAttached(List<String> labels, String help) {
    page.run("msfAttached(" + PageBrowser.js(labels) + "," + PageBrowser.js(help) + ")");
  }

  @Override
  public void setBusy(boolean busy) {
    page.run("msfBusy(" + busy + ")");
  }

  @Override
  public void setCancelling() {
    page.run("msfCancelling()");
  }

  @Override
  public void applyTheme() {
    // The page is restyled from the current theme's variables without being reloaded, so its typed
    // text stays in place.
    page.run("msfTheme(" + PageBrowser.js(ComposerPage.themeVars(PageBrowser.theme())) + ")");
  }
}
