/*
 * Maps page addresses to the IDs of sessions recorded on them, using an index rebuilt from each
 * session's session.pages file. Entries are 9-byte records: writeIndexEntry writes them and
 * readSessions reads them. They are spread over files under the indexes folder, and each file is
 * picked by the upper bits of the address. getSessionsFor and addSession both take the existence
 * of the indexes folder as proof the index was built, and call regenerate when it is missing. A
 * truncated file during a lookup causes one rebuild and one retry.
 */
package app.ralvorio;

import com.belravan.afp.PageAddress;
import com.belravan.storage.RalvorioStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class SessionIndex {
    /** The containing file system object. */
    private RalvorioStorage storage;
    
    public SessionIndex(RalvorioStorage s) {
        if(s == null) throw new NullPointerException();
        storage = s;
    }
    
    /**
     * Return the file name that stores all index entries that start with some
     * given address.
     * 
     * @param addr a logical address
     */
    private static String indexFileName(long addr) {
        // Only bits 12 to 63 choose the file, so addresses sharing them share a file and are told
        // apart inside it by their low byte. Example: 0x0010020003004005 gives z=1, y=2, x=3, w=4,
        // so the name is indexes/1.2.3.4.x.index, and 0x05 is stored in each entry.
        int z = (int)(addr >> 52) & 0xfff,
            y = (int)(addr >> 40) & 0xfff,
            x = (int)(addr >> 24) & 0xffff,
            w = (int)(addr >> 12) & 0xfff;
        return "indexes/" + z + '.' + y + '.' + x + '.' + w + ".x.index";
    }
        
    /**
     * Appends to dest the IDs of sessions indexed for address and returns how many were new; IDs
     * already in dest are neither added nor counted. A missing index file returns 0 and leaves
     * dest unchanged.
     */
    public int getSessionsFor(long address, Vector dest) throws IOException {
        Log.debug("Indexes", "getSessionsFor", "addr=" + PageAddress.toString(address));
        if(!hasIndex()) {
            Log.debug("Indexes", "getSessionsFor", "Creating database...");
            regenerate();
        }

        final String name = indexFileName(address);
        if(!storage.exists(name)) {
            Log.debug("Indexes", "getSessionsFor", "No index file!");
            return 0;
        }

        DataInputStream source = new DataInputStream(storage.openInputStream(name));
        final int found = dest.size();
        try {
            // An EOFException here means a record was cut short, because readSessions itself
            // detects a clean end of file at a record boundary.
            return readSessions(source, address, dest);
        }
        catch(EOFException ex) {
            // Index looks truncated: rebuild it and retry once
            try { 
                source.close();
            }
            catch(IOException ex2) {
                Log.error("Indexes", "getSessionsFor", "Error closing \"" + name + "\" (in retry): " + ex2);
            }

            // Entries of the truncated read are taken back, so the retry counts them again.
            dest.setSize(found);
            regenerate(); 
            // The rebuilt file is read through a fresh stream; a second truncation is reported as
            // a corrupt database instead of being retried.
            source = new DataInputStream(storage.openInputStream(name));
            try {
                return readSessions(source, address, dest);
            }
            catch(EOFException ex2) {
                throw new IOException("Corrupt database");
            }
        }
        finally {
            // source refers to the last stream opened, so after a retry this closes the second
            // stream; the first was already closed above.
            try { 
                source.close();
            }
            catch(IOException ex) {
                Log.error("Indexes", "getSessionsFor", "Error closing \"" + name + "\": " + ex);
            }
        }
    }
    
    /**
     * Each record is one byte from read(), whose -1 at a record boundary ends the loop, plus eight
     * bytes in buf. tmp and buf[0..6] form the session ID big-endian, and buf[7] is the low byte
     * of the page address. A record cut short makes readFully throw EOFException to the caller.
     */
    private int readSessions(DataInputStream source, long address, Vector dest) throws IOException {
        int count = 0;
        final byte[] buf = new byte[8]; // Buffer used to read large numbers
        while(true) {
            int tmp = source.read();
            if(tmp < 0) break;           
            source.readFully(buf);
            // Both halves are built as ints and joined. Masking the low half stops its sign from
            // filling the top 32 bits, and the high half's sign extension is shifted out by << 32.
            // Example: bytes 00 00 00 01 80 00 00 00 give 0x0000000180000000.
            final long session =
                ((long)
                    (tmp << 24
                    | (buf[0] & 0xff) << 16
                    | (buf[1] & 0xff) << 8
                    | (buf[2] & 0xff)
                    ) << 32)
                | ((  ((buf[3] & 0xff) << 24)
                   | ((buf[4] & 0xff) << 16)
                   | ((buf[5] & 0xff) << 8)
                   | ((buf[6] & 0xff))
                  ) & 0x0ffffffffl);
                
            // Check the last byte of the page address:
            
            if(((int)address & 0xff) == (buf[7] & 0xff)) {
                // An ID listed several times in the file, or already in dest, is added and counted
                // once.
                if(!dest.contains(new Long(session))) {
                    Log.debug("Indexes", "readSessions", "Adding: 0x" + PropertyCollectionUtil.toHexString(session));
                    dest.addElement(new Long(session));
                    ++count;
                }
                else {
                    Log.debug("Indexes", "readSessions", "Duplicate: 0x" + PropertyCollectionUtil.toHexString(session));
                }
            }
        }
        Log.debug("Indexes", "readSessions", "count=" + count);
        return count;
    }

    public boolean hasIndex() throws IOException {
        return storage.exists("indexes");
    }
    
    public void deleteIndex() throws IOException {
        Log.info("Indexes", "delete", null);
        if(hasIndex()) {
            storage.delete("indexes");
        }
    }
    
    /**
     * Deletes the whole index and rebuilds it by scanning each sessions/PRS-<hex> folder. A bad
     * ID, magic, version or a short pages file is logged, and that session is skipped. Any other
     * IOException ends the rebuild and leaves the entries already written in place.
     */
    public void regenerate() throws IOException {
        Log.info("Indexes", "regenerate", null);
        StopWatch.start();
        try {
            try {
                deleteIndex();
            }
            catch(IOException ex) {
                Log.error("Indexes", "regenerate", "Error deleting: " + ex);
                throw ex;
            }
            Log.info("Indexes", "regenerate", "Processing...");

            Enumeration sessionNames = storage.list("sessions", "PRS-*", false);
            final byte[] buf = ByteBuffers.getBuffer(16);
            while(sessionNames.hasMoreElements()) {
                final String sessionName = (String)sessionNames.nextElement();
                final String pagesFile =
                    "sessions/" + sessionName + "/" + "session.pages";
                if (!storage.exists(pagesFile))
                    continue;

                DataInputStream source = null;
                try {
                    // The folder suffix after PRS- is parsed as hex, so PRS-1A gives session ID
                    // 26; a non-hex suffix is caught below as NumberFormatException.
                    final long session =
                        Long.parseLong(sessionName.substring("PRS-".length()), 16);
                    source = new DataInputStream(
                        new ReadAheadInputStream(storage.openInputStream(pagesFile), 48));
                    if(source.readUnsignedShort() != 51902) {
                        Log.error("Indexes", "regenerate", "Bad magic: " + pagesFile);
                        continue;
                    }

                    final int version = source.readByte();                
                    if(version != 1) {
                        Log.error("Indexes", "regenerate", "Bad version: " + pagesFile);
                        continue;
                    }
                
                    // Flags (unused)
                    source.readByte();
                    
                    // The count is an unsigned short, and the loop body runs exactly sz times, so
                    // a count of 0 writes nothing.
                    int sz = source.readUnsignedShort();
                    for(; --sz >= 0; ) {
                        source.readFully(buf, 0, 16);
                        // addr is read out before writeIndexEntry reuses buf and overwrites its
                        // first 9 bytes.
                        final long addr = ByteBuffers.readLong(buf, 0);
                        writeIndexEntry(buf, addr, session);
                    }
                }
                catch (NumberFormatException ex) {
                    Log.error("Indexes", "regenerate", "Bad session ID: " + sessionName);
                }
                catch (EOFException ex) {
                    Log.error("Indexes", "regenerate", "Unexpected EOF: " + pagesFile);
                }
                catch(IOException ex) {
                    Log.error("Indexes", "regenerate", "Error accessing or reading: " + pagesFile);
                    throw ex;
                }
                finally {
                    if (source != null) try { 
                        source.close();
                    }
                    catch(IOException ex) {
                        Log.error("Indexes", "regenerate", "Error closing \"" + pagesFile + "\": " + ex);
                    }
                }
            }
        }
        finally {
            StopWatch.stop("Indexes", "regenerate", "Time");
        }
    }
    
    /**
     * Write the session index entry for the listed attributes.
     * 
     * @param buf A buffer, with at least 9 bytes of storage, for temporary usage
     */
    private void writeIndexEntry(byte[] buf, long address, long sessionId) throws IOException {
        // Opens the index file for the address, writes one 9-byte record and closes the file
        // again. The record is the eight bytes of sessionId followed by the low byte of the
        // address, the layout readSessions expects.
        final String fileName = indexFileName(address); 
        DataOutputStream os = new DataOutputStream(storage.openOutputStream(fileName, true));
        ByteBuffers.writeLong(buf, 0, sessionId);
        buf[8] = (byte)(address & 0xff);
        try {
            os.write(buf, 0, 9);
            os.flush();
        }
        finally {
            os.close();
        }
    }
    
    /**
     * When no index exists and createIfDoesntExist is false, nothing is written; otherwise the
     * index is built first if needed and one entry is added.
     */
    public void addSession(long address, long sessionId, boolean createIfDoesntExist) throws IOException {
        Log.debug("Indexes", "addSession", 
            "addr=" + PageAddress.toString(address)
            + "sessionId=0x" + PropertyCollectionUtil.toHexString(sessionId) + " createIfDoesntExist=" + createIfDoesntExist);
        if(createIfDoesntExist && !hasIndex()) {
            regenerate();
        }
        if(!hasIndex()) return;

        writeIndexEntry(ByteBuffers.getBuffer(9), address, sessionId);
    }

}
