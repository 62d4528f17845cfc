/*
 * Pairs a packed page address with a timestamp, serialized as two longs. It resolves the address
 * to a page instance to report that page's document GUID and copy number.
 */
package app.ralvorio;

import com.belravan.afp.PageAddress;
import com.belravan.afp.PageInstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PageRef {
  long pageAddress;
  long timestamp;

  public long getPageAddress() {
    return pageAddress;
  }

  public String getDocumentGuid() {
    PageInstance pageInstance = PageAddress.getPageInstance(pageAddress);
    // With no resolvable page instance this returns "0", and getCopy returns -1 in the same case.
    return pageInstance != null ? pageInstance.getDocument().getGUID() : "0";
  }

  public int getCopy() {
    PageInstance pageInstance = PageAddress.getPageInstance(pageAddress);
    return pageInstance != null ? pageInstance.getCopy() : -1;
  }

  void read(DataInputStream dis)
          throws IOException {
    pageAddress = dis.readLong();
    timestamp = dis.readLong();
  }

  void write(DataOutputStream os)
          throws IOException {
    os.writeLong(pageAddress);
    os.writeLong(timestamp);
  }


}
