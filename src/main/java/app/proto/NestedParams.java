/*
 * Wraps an optional IntParams as protobuf nano field 1, stored as a length-delimited embedded
 * message. A null params means the field is absent, so it is neither sized nor written.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class NestedParams extends ExtendableMessageNano<NestedParams> implements Cloneable {
    public IntParams params = null;

    public NestedParams() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    @Override
    public final NestedParams clone() {
        NestedParams copy;
        try {
            copy = (NestedParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        if (this.params != null) {
            // Deep-copies params so the clone and the original never share one IntParams.
            copy.params = this.params.clone();
        }
        return copy;
    }

    @Override
    public final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // computeMessageSize counts the tag, the length prefix and the nested message's own size.
        return this.params != null ? size + CodedOutputByteBufferNano.computeMessageSize(1, this.params) : size;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                break;
            } else if (tag == 10) {
                // Tag 10 is field 1 with wire type 2. An existing params is reused, so a second
                // occurrence merges into it, and values and presence bits from both survive unless
                // overwritten.
                if (this.params == null) {
                    this.params = new IntParams();
                }
                input.readMessage(this.params);
            } else if (!storeUnknownField(input, tag)) {
                break;
            }
        }
        return this;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.params != null) {
            output.writeMessage(1, this.params);
        }
        super.writeTo(output);
    }
}
