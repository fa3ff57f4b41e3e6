/*
 * Adapts an android.os.Parcel to VersionedParcel by framing each written field as a record: an int
 * size, the int field number, then the payload. setOutputField opens a record with a zero size
 * placeholder and remembers its offset in positions. closeField later seeks back and patches in
 * the record length. On reading, readField walks those records from startPos toward endPos until
 * it meets the wanted number, leaving the Parcel at that payload. The typed read methods then
 * consume values in the same order and encoding the write methods used, and createSubParcel gives
 * a nested reader over the same Parcel.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public class ParcelStreamImpl extends VersionedParcel {
    /**
     * Prefix that grows by two spaces for each level of createSubParcel nesting.
     */
    public final String indent;
    public final Parcel parcel;
    /**
     * Read bounds: readField scans records only while nextFieldPos is below endPos. The
     * one-argument constructor takes them from the Parcel's current position and its data size.
     */
    public final int startPos;
    public final int endPos;

    /**
     * Maps each written field number to the Parcel offset of its size placeholder, so closeField
     * can patch it.
     */
    public final SparseIntArray positions = new SparseIntArray();
    /**
     * Number of the field currently open for writing, -1 before the first setOutputField; it holds
     * a field number, not an offset.
     */
    public int objectStart = -1;

    /**
     * Offset of the next unread record header during reads; currentField is the number from the
     * last header read, -1 before any.
     */
    public int nextFieldPos = 0;
    public int currentField = -1;

    public ParcelStreamImpl(final Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public ParcelStreamImpl(final Parcel parcel,
                            final int dataPosition,
                            final int dataSize,
                            final String indent,
                            final ArrayMap<String, Method> readMethods,
                            final ArrayMap<String, Method> writeMethods,
                            final ArrayMap<String, Class> classes) {
        super(readMethods, writeMethods, classes);
        this.parcel = parcel;
        startPos = dataPosition;
        endPos = dataSize;
        nextFieldPos = dataPosition;
        this.indent = indent;
    }

    // **** Write methods ****

    @Override
    public void setOutputField(final int fieldNum) {
        // Closing first patches the previous record's size before the new header is written after
        // it.
        closeField();
        objectStart = fieldNum;

        // Record the position for later
        positions.put(fieldNum, parcel.dataPosition());
        // Size placeholder; closeField overwrites it with the record length measured from this
        // int.
        parcel.writeInt(0);
        parcel.writeInt(fieldNum);
    }

    @Override
    public void closeField() {
        if (objectStart < 0) {
            return;
        }
        // Patch the size placeholder written by setOutputField
        int pos = positions.get(objectStart);
        int curPos = parcel.dataPosition();
        parcel.setDataPosition(pos);
        // The size counts from the placeholder itself, so it covers the 8 header bytes plus the
        // payload; a field holding one int gives 12. readField adds this size to the header offset
        // to reach the next record.
        parcel.writeInt(curPos - pos);
        parcel.setDataPosition(curPos);
    }

    @Override
    public VersionedParcel createSubParcel() {
        ParcelStreamImpl ret;
        final int dataPosition = parcel.dataPosition();
        int nextPos = nextFieldPos;
        // The sub-parcel starts at the current read position and ends where the next record
        // begins, bounding it to the field readField just found. If no header has been read,
        // nextFieldPos still equals startPos and the parent's end is used. It shares the parent's
        // Parcel and its three caches.
        ret = new ParcelStreamImpl(
                parcel,
                dataPosition,
                nextPos == startPos ? endPos : nextPos,
                indent + "  ",
                mReadCache,
                mWriteCache,
                mParcelizerCache);
        return ret;
    }

    // **** Read methods ****

    @Override
    public boolean readField(final int fieldNum) {
        // Advances one record per iteration. The match is checked before the next header is read,
        // so repeating a call for the field just found returns true without moving.
        for (; nextFieldPos < endPos; ) {
            if (currentField == fieldNum) {
                return true;
            } else {
                String nextCurrent = String.valueOf(currentField);
                String goalField = String.valueOf(fieldNum);
                // Field numbers are compared as decimal strings, not as ints; for example "12"
                // sorts after "100", and the initial "-1" sorts before any non-negative number, so
                // the first header is always read.
                if (nextCurrent.compareTo(goalField) > 0) {
                    return false;
                }
                // Reading the header leaves the Parcel at currentField's payload, which is where
                // the typed reads start after this returns true.
                parcel.setDataPosition(nextFieldPos);
                final int size = parcel.readInt();
                currentField = parcel.readInt();
                nextFieldPos += size;
            }
        }
        // Reached once the bound is passed; true only if the last header read was the wanted
        // field.
        return currentField == fieldNum;
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        final int size = parcel.readInt();
        // A negative count, as written for null by writeByteArray, yields null.
        if (size < 0) return null;
        final byte[] arr = new byte[size];
        // Parcel.readByteArray reads its own length prefix and requires it to equal arr.length, so
        // the stream stores the length twice, matching writeByteArray.
        parcel.readByteArray(arr);
        return arr;
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // The Parcelable's class is resolved with this class's loader.
        return (T) parcel.readParcelable(ParcelStreamImpl.class.getClassLoader());
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    // **** Write methods ****

    @Override
    public void writeBoolean(boolean val) {
        // Booleans take a full int, 1 or 0; readBoolean treats any non-zero value as true.
        parcel.writeInt(val ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] byteArray) {
        if (byteArray != null) {
            // Outer length ahead of Parcel.writeByteArray's own prefix; -1 marks null.
            parcel.writeInt(byteArray.length);
            parcel.writeByteArray(byteArray);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public void writeInt(int val) {
        parcel.writeInt(val);
    }

    @Override
    public void writeString(String val) {
        parcel.writeString(val);
    }

    @Override
    public void writeParcelable(Parcelable val) {
        parcel.writeParcelable(val, 0);
    }

    @Override
    public void writeCharSequence(CharSequence val) {
        TextUtils.writeToParcel(val, parcel, 0);
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    // Remaining field types, written and read directly as the Parcel stores them

    @Override
    public void writeByteArray(byte[] byteArray, int offset, int len) {
        if (byteArray != null) {
            parcel.writeInt(byteArray.length);
            parcel.writeByteArray(byteArray, offset, len);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public void writeLong(long val) {
        parcel.writeLong(val);
    }

    @Override
    public void writeFloat(float val) {
        parcel.writeFloat(val);
    }

    @Override
    public void writeDouble(double val) {
        parcel.writeDouble(val);
    }

    @Override
    public void writeStrongBinder(IBinder val) {
        parcel.writeStrongBinder(val);
    }

    @Override
    public void writeStrongInterface(IInterface val) {
        parcel.writeStrongInterface(val);
    }

    @Override
    public void writeBundle(Bundle val) {
        parcel.writeBundle(val);
    }

    @Override
    public long readLong() {
        return parcel.readLong();
    }

    @Override
    public float readFloat() {
        return parcel.readFloat();
    }

    @Override
    public double readDouble() {
        return parcel.readDouble();
    }

    @Override
    public IBinder readStrongBinder() {
        return parcel.readStrongBinder();
    }

    @Override
    public Bundle readBundle() {
        // Classes inside the Bundle are resolved with this object's class loader.
        return parcel.readBundle(getClass().getClassLoader());
    }
}
