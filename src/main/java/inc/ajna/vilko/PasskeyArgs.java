/*
 * Argument holder carrying a single requestJson string, filled through the InvokeArg binding.
 */
package inc.ajna.vilko;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PasskeyArgs {
  public String requestJson;

  public final String getRequestJson() {
    return requestJson;
  }

  public final void setRequestJson(String requestJson) {
    this.requestJson = requestJson;
  }
}
