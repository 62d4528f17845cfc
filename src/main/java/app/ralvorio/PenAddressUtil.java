package app.ralvorio;

import java.util.Vector;

public class PenAddressUtil {
    private PenAddressUtil() {
    }

    /**
     * Moves to the next address where the low 12 bits stay in 0..255. E.g. 0x10FF plus one crosses
     * 255 and gives 0x2000; a low part above 255 is first clamped to 255.
     */
    public static long nextAddress(long address) {
        if(((int)address & 4095) > 255) {
            address = address & (-4096) | 255;
        }
        address++;
        if(((int)address & 4095) > 255) {
            address = (address & (-4096)) + 4096;
        }
        return address;
    }

    /**
     * Orders non-negative addresses before negative ones, treating values as unsigned 64-bit.
     */
    public static int compareAddresses(long address1, long address2) {
        if(address1 == address2) {
            return 0;
        }
        final boolean neg1 = address1 < 0;
        final boolean neg2 = address2 < 0;
        if(neg1 != neg2) {
            return neg2 ? -1 : 1;
        }
        return address1 < address2 ? -1 : 1;
    }

    public static long minAddress(long address1, long address2) {
        return compareAddresses(address1,address2) <= 0 ? address1 : address2;
    }

    public static long maxAddress(long address1, long address2) {
        return compareAddresses(address1,address2) >= 0 ? address1 : address2;
    }

    /**
     * Tells whether an address is in the inclusive range [address1,address2],
     * ordered as by compareAddresses (negative values come after
     * non-negative ones). If address1 comes after address2, the result is false.
     * @param address the address to test
     * @param address1 start of the range
     * @param address2 end of the range
     * @return whether the address lies in the range
     */
    public static boolean isInRange(long address, long address1, long address2) {
        // An empty or reversed range holds nothing except when both ends are equal.
        switch(compareAddresses(address1,address2)) {
        case 0:
            return address == address1;
        case 1:
            return false;
        }
        return compareAddresses(address1,address) <= 0  &&  compareAddresses(address,address2) <= 0;
    }

    /**
     * The vector holds start,end pairs as Long; an odd count gives false. The address has to lie
     * in at least one pair, so an empty vector gives false.
     */
    public static boolean isInAnyRange(long address, Vector addressRanges) {
        if(addressRanges == null  ||  (addressRanges.size()%2) != 0) {
            return false;
        }
        for(int i = addressRanges.size();i > 0;) {
            long address2 = ((Long)addressRanges.elementAt(--i)).longValue();
            long address1 = ((Long)addressRanges.elementAt(--i)).longValue();
            if(PenAddressUtil.isInRange(address,address1,address2)) {
                return true;
            }
        }
        return false;
    }
}
