/** Reads the constant pool of a class file. */
public class ConstantPoolReader {

    public ConstantPoolReader() {
    }

    /** Populates the constant pool information table. Returns the offset
     * behind the constant pool. */
    public static int readConstantPool(byte[] data, GrowableBuffer constants,
        CompactStringTable stringTable) {
        // read number of constant values - 8 bytes into the stream
        int count = ((data[8] & 0xff) << 8) | ((data[9] & 0xff) << 0);
        // The count is one more than the number of entries, because slot 0 is unused. A count of
        // 20 gives entries 1 to 19.
        constants.ensureCapacity(count);
        constants.count = count;

        // read constants
        int ptr = 10;
        for (int i = 1; i < count; i++) {
            // The tag byte is kept per slot, so later readers know what ints and offsets hold.
            constants.bytes[i] = data[ptr];
            switch (data[ptr]) {
            case 1:
                // utf-8 string: intern it
                int length = (data[ptr + 1] & 0xFF) << 8
                        | (data[ptr + 2] & 0xFF) << 0;
                // The entry is 3 bytes plus the payload length. A length of 4 advances ptr by 7.
                constants.ints[i] = stringTable.intern(data, ptr + 3, length);
                ptr += length + 3;
                break;
            case 3:
            case 4:
                // 5-byte entry
                int value = ((data[ptr + 1] & 0xff) << 24)
                        | ((data[ptr + 2] & 0xff) << 16)
                        | ((data[ptr + 3] & 0xff) << 8)
                        | ((data[ptr + 4] & 0xff) << 0);
                constants.ints[i] = value;
                ptr += 5;
                break;
            case 5:
            case 6:
                // 9-byte entry taking two slots
                int highValue = ((data[ptr + 1] & 0xff) << 24)
                        | ((data[ptr + 2] & 0xff) << 16)
                        | ((data[ptr + 3] & 0xff) << 8)
                        | ((data[ptr + 4] & 0xff) << 0);
                int lowValue = ((data[ptr + 5] & 0xff) << 24)
                        | ((data[ptr + 6] & 0xff) << 16)
                        | ((data[ptr + 7] & 0xff) << 8)
                        | ((data[ptr + 8] & 0xff) << 0);
                // The high word goes in ints and the low word in offsets. The entry occupies two
                // slots, so the second slot is tagged 0 and skipped by the extra i++. A long at
                // index 5 puts the next entry at 7.
                constants.ints[i] = highValue;
                constants.offsets[i] = lowValue;
                ptr += 9;
                i++;
                constants.bytes[i] = 0;
                break;
            case 7:
                // 3-byte entry: name index
                int nameRef = ((data[ptr + 1] & 0xff) << 8)
                        | ((data[ptr + 2] & 0xff) << 0);
                constants.ints[i] = nameRef;
                ptr += 3;
                break;
            case 16:
            case 19:
            case 20:
                // method type, module and package: a name or descriptor index, as a string's
            case 8:
                // 3-byte entry: string index
                int stringRef = ((data[ptr + 1] & 0xff) << 8)
                        | ((data[ptr + 2] & 0xff) << 0);
                constants.ints[i] = stringRef;
                ptr += 3;
                break;
            case 17:
            case 18:
                // dynamic and invokedynamic: a bootstrap method index in place of the class index
            case 9:
            case 10:
            case 11:
                // store class index and name and type index
                int classIndex = ((data[ptr + 1] & 0xff) << 8)
                        | ((data[ptr + 2] & 0xff) << 0);
                constants.ints[i] = classIndex;
                int nameTypeIndex = ((data[ptr + 3] & 0xff) << 8)
                        | ((data[ptr + 4] & 0xff) << 0);
                constants.offsets[i] = nameTypeIndex;
                ptr += 5;
                break;
            case 12:
                // store name index and descriptor index
                int nameIndex = ((data[ptr + 1] & 0xff) << 8)
                        | ((data[ptr + 2] & 0xff) << 0);
                constants.ints[i] = nameIndex;
                int descIndex = ((data[ptr + 3] & 0xff) << 8)
                        | ((data[ptr + 4] & 0xff) << 0);
                constants.offsets[i] = descIndex;
                ptr += 5;
                break;
            case 15:
                // 4-byte method handle: reference kind and reference index
                ptr += 4;
                break;
            default:
                // Any tag not listed here ends the read with an InternalError.
                throw new InternalError("unknown tag: " + data[ptr]);
            }
        }
        // This is the offset just past the last constant.
        return ptr;
    }

    /** Returns the name of this class, read through the constant pool index
     * that follows the given header offset. */
    public static int readClassName(byte[] data, int headerLength,
            GrowableBuffer constants) {
        // When headerLength is the offset returned by readConstantPool, this reads the index two
        // bytes after it.
        int nameIndex = ((data[headerLength + 2] & 0xff) << 8)
                | ((data[headerLength + 3] & 0xff) << 0);
        // This is a two-step lookup: the class entry holds a name index, and that entry holds the
        // interned string ID.
        return constants.ints[constants.ints[nameIndex]];
    }
}
