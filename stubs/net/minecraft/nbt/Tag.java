// Stand-in for Minecraft's NBT tag: one typed value of the named binary tag format.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    /** Matches any numeric type in {@link CompoundTag#contains(String, int)}. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    void write(DataOutput output) throws IOException;

    Tag copy();

    static Tag read(byte id, DataInput input) throws IOException {
        return switch (id) {
            case TAG_BYTE -> new ByteTag(input.readByte());
            case TAG_INT -> new IntTag(input.readInt());
            case TAG_STRING -> new StringTag(input.readUTF());
            case TAG_LIST -> ListTag.readPayload(input);
            case TAG_COMPOUND -> CompoundTag.readPayload(input);
            // Any type other than these five, such as short, long, double or the array types,
            // throws here, while the game reads every NBT type.
            default -> throw new IOException("Unsupported tag type " + id);
        };
    }

    record ByteTag(byte value) implements Tag {
        public byte getId() { return TAG_BYTE; }
        public void write(DataOutput output) throws IOException { output.writeByte(value); }
        public Tag copy() { return this; }
    }

    record IntTag(int value) implements Tag {
        public byte getId() { return TAG_INT; }
        public void write(DataOutput output) throws IOException { output.writeInt(value); }
        public Tag copy() { return this; }
    }

    record StringTag(String value) implements Tag {
        public byte getId() { return TAG_STRING; }
        public void write(DataOutput output) throws IOException { output.writeUTF(value); }
        public Tag copy() { return this; }
    }
}
