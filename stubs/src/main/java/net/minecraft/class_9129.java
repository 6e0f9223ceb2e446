// Stand-in for the game's packet byte buffer (class_9129): bytes are written at the end and read from the front.
package net.minecraft;

import java.io.ByteArrayOutputStream;

public class class_9129 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private int readerIndex;

    public int readableBytes() {
        return written.size() - readerIndex;
    }

    public class_9129 method_52983(byte[] bytes) {
        written.writeBytes(bytes);
        return this;
    }

    public class_9129 method_52979(byte[] target) {
        System.arraycopy(written.toByteArray(), readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }
}
