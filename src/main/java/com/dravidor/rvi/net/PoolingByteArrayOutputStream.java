/*
 * Collects bytes in buffers drawn from a ByteArrayPool. When a write would overflow, it swaps in a
 * bigger pooled array and returns the old one. expand runs before each super.write, so
 * ByteArrayOutputStream never has to grow its own array.
 */
package com.dravidor.rvi.net;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffers come from, and go back to, a ByteArrayPool.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream
{
    private static final int DEFAULT_SIZE = 256;
    private final ByteArrayPool pool;

    /** size is a hint; an unknown length (-1) starts with the default. */
    public PoolingByteArrayOutputStream(ByteArrayPool pool, int size)
    {
        this.pool = pool;
        // Example: a hint of -1 or 100 starts at 256, and a hint of 1000 starts at 1000.
        buf = pool.getBuf(Math.max(size, DEFAULT_SIZE));
    }

    private void expand(int len)
    {
        if (count + len <= buf.length) {
            return;
        }
        // Example: count 200 plus a write of 100 in a 256-byte buffer asks for 600, copies the 200
        // bytes already written, and returns the old array to the pool.
        byte[] newBuf = pool.getBuf((count + len) * 2);
        System.arraycopy(buf, 0, newBuf, 0, count);
        pool.returnBuf(buf);
        buf = newBuf;
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len)
    {
        expand(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte)
    {
        expand(1);
        super.write(oneByte);
    }

    @Override
    public void close()
    {
        // Hands the buffer back once and leaves an empty array in its place; read the contents
        // before close.
        pool.returnBuf(buf);
        buf = new byte[0];
    }
}
