/*
 * Argument holder that parseArgs fills, carrying a single Channel named handler.
 */
package inc.ajna.vilko;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

@InvokeArg
public final class EventHandlerArgs {
  public Channel handler;

  public final Channel getHandler() {
    return handler;
  }

  public final void setHandler(Channel handler) {
    this.handler = handler;
  }
}
