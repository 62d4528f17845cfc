/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

/** What the desktop asks of the application. */
public interface Remote {
    String executeCommand(Command cmd, DataSender sender);

    void getAppData(long lastSyncTime, Command cmd, DataSender sender);

    long getDataLastModifiedTime();

    String putAppData(Command cmd, DataReceiver receiver);
}
