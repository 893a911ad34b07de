/*
 * Recycles byte arrays so that repeated reads reuse buffers instead of allocating new ones. The
 * same arrays are kept in two lists: lruList in the order they were returned, used for eviction,
 * and sizeSortedList in ascending length, used for best-fit lookup. currentSize is the total
 * length held, and it is trimmed back to sizeLimit after every return.
 */
package com.dravidor.rvi.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayPool
{
    private List<byte[]> lruList;
    private List<byte[]> sizeSortedList;
    private int currentSize;
    private final int sizeLimit;
    protected static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>()
    {

        public int compare(byte lhs[], byte rhs[])
        {
            return lhs.length - rhs.length;
        }
    };

    public ByteArrayPool(int sizeLimit)
    {
        lruList = new LinkedList<byte[]>();
        sizeSortedList = new ArrayList<byte[]>(64);
        currentSize = 0;
        this.sizeLimit = sizeLimit;
    }

    /**
     * Hands out the smallest pooled array that is at least len long, so the result may be longer
     * than asked. For example, with 512 and 2048 pooled, a request for 1024 gets 2048. A new array
     * is allocated only when nothing fits.
     */
    public synchronized byte[] getBuf(int len)
    {
        for(int i = 0; i < sizeSortedList.size(); i++)
        {
            byte buf[] = sizeSortedList.get(i);
            if(buf.length >= len)
            {
                currentSize -= buf.length;
                sizeSortedList.remove(i);
                lruList.remove(buf);
                return buf;
            }
        }

        return new byte[len];
    }

    public synchronized void returnBuf(byte b[ ])
    {
        if(b == null || b.length > sizeLimit)
            return;
        lruList.add(b);
        // When no equal length exists, binarySearch returns -(insertion point) - 1; converting it
        // back keeps sizeSortedList in ascending order.
        int pos = Collections.binarySearch(sizeSortedList, b, SIZE_COMPARATOR);
        if(pos < 0 )
            pos = -pos - 1;
        sizeSortedList.add(pos, b);
        currentSize += b.length;
        trimToSize();
    }

    private synchronized void trimToSize()
    {
        // Evicts the arrays that were returned earliest until the total fits within sizeLimit.
        while(currentSize > sizeLimit)
        {
            byte b[] = lruList.remove(0);
            sizeSortedList.remove(b);
            currentSize -= b.length;
        }

    }

}
