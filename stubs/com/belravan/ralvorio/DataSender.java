/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

/** Sends a stored file to the desktop under a target name. */
public interface DataSender {
    void sendDataFile(String targetName, String storagePath);
}
