/*
 * Argument holder with a fileName and a text string, filled through the InvokeArg binding; neither
 * field is checked here.
 */
package inc.ajna.vilko;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class KitShareArgs {
  public String fileName;

  public String text;

  public final String getFileName() {
    return fileName;
  }

  public final String getText() {
    return text;
  }

  public final void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public final void setText(String text) {
    this.text = text;
  }
}
