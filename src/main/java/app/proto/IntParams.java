/*
 * Holds three optional int32 values and converts them to and from protobuf nano wire data as
 * fields 1, 2 and 3. The presence bits decide what counts as set: mergeFrom sets a bit for each
 * field it reads, and computeSerializedSize and writeTo include only fields whose bit is set, so a
 * value assigned without its bit is never written.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class IntParams extends ExtendableMessageNano<IntParams> implements Cloneable {
    public int firstValue = 0;
    public int secondValue = 0;
    public int thirdValue = 0;
    // Bit 1, 2 and 4 mark firstValue, secondValue and thirdValue as set.
    public int presenceBits = 0;

    public IntParams() {
        this.unknownFieldData = null;
        // -1 marks the serialized size as not yet computed.
        this.cachedSize = -1;
    }

    @Override
    public final IntParams clone() {
        try {
            // The declared fields are primitives, so nothing beyond the superclass copy is needed.
            return (IntParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if ((this.presenceBits & 1) != 0) {
            // Each entry is a tag byte plus a varint: a value of 5 gives 1 + 1 = 2 bytes, and a
            // negative value takes a 10-byte varint.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.firstValue);
        }
        if ((this.presenceBits & 2) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.secondValue);
        }
        return (this.presenceBits & 4) != 0 ? size + CodedOutputByteBufferNano.computeInt32Size(3, this.thirdValue) : size;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                break;
            } else if (tag == 8) {
                // A tag is the field number shifted left by 3, combined with wire type 0, so 8, 16
                // and 24 mean fields 1, 2 and 3. A repeated field overwrites the earlier value.
                this.firstValue = input.readInt32();
                this.presenceBits |= 1;
            } else if (tag == 16) {
                this.secondValue = input.readInt32();
                this.presenceBits |= 2;
            } else if (tag == 24) {
                this.thirdValue = input.readInt32();
                this.presenceBits |= 4;
            } else if (!storeUnknownField(input, tag)) {
                break;
            }
        }
        return this;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if ((this.presenceBits & 1) != 0) {
            output.writeInt32(1, this.firstValue);
        }
        if ((this.presenceBits & 2) != 0) {
            output.writeInt32(2, this.secondValue);
        }
        if ((this.presenceBits & 4) != 0) {
            output.writeInt32(3, this.thirdValue);
        }
        super.writeTo(output);
    }
}
