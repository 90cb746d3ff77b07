// Stand-in for the NBT-API library: the binary NBT reader.
package com.zentelio.lite.cocovaults5.libs.nbtapi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads a named root compound: big-endian, names and strings in modified UTF-8 (as
 * DataInputStream.readUTF reads them), GZIP-compressed or not.
 */
final class BinaryNbt {

    private static final int MAX_DEPTH = 512;

    private BinaryNbt() {
    }

    static Compound read(InputStream source) {
        try {
            BufferedInputStream buffered = new BufferedInputStream(source);
            buffered.mark(2);
            boolean gzip = buffered.read() == 0x1F && buffered.read() == 0x8B;
            buffered.reset();
            DataInputStream in = new DataInputStream(gzip ? new GZIPInputStream(buffered) : buffered);
            if (in.readByte() != 10) throw new IllegalArgumentException("root tag is not a compound");
            in.readUTF();
            return (Compound) tag(in, 10, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object tag(DataInputStream in, int type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("nested too deep");
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> bytes(in, 1);
            case 8 -> in.readUTF();
            case 9 -> {
                int elementType = in.readByte();
                int length = in.readInt();
                // A list of end tags has no payload, so only an empty one makes sense.
                if (length < 0 || elementType == 0 && length > 0) throw new IllegalArgumentException("bad list");
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < length; i++) list.add(tag(in, elementType, depth + 1));
                yield list;
            }
            case 10 -> {
                Compound compound = new Compound();
                for (int t; (t = in.readByte()) != 0; ) {
                    String name = in.readUTF();
                    compound.put(name, tag(in, t, depth + 1));
                }
                yield compound;
            }
            case 11 -> {
                ByteBuffer b = ByteBuffer.wrap(bytes(in, 4));
                int[] a = new int[b.remaining() / 4];
                b.asIntBuffer().get(a);
                yield a;
            }
            case 12 -> {
                ByteBuffer b = ByteBuffer.wrap(bytes(in, 8));
                long[] a = new long[b.remaining() / 8];
                b.asLongBuffer().get(a);
                yield a;
            }
            default -> throw new IllegalArgumentException("unknown tag type " + type);
        };
    }

    /** An array's payload; read in chunks, so a damaged length cannot allocate gigabytes up front. */
    private static byte[] bytes(DataInputStream in, int width) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > Integer.MAX_VALUE / width) throw new IllegalArgumentException("bad array length");
        byte[] data = in.readNBytes(length * width);
        if (data.length < length * width) throw new EOFException();
        return data;
    }
}
