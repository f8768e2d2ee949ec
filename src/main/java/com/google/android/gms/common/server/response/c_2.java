package com.google.android.gms.common.server.response;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.e0_2;
import com.google.android.gms.common.internal.x_2;
import com.google.android.gms.common.internal.z_2;

@e0_2
@k1.a_2
public abstract class c_2 extends a_2 implements m1.d_2 {
    @k1.a_2
    public c_2() {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    @k1.a_2
    public boolean equals(@Nullable Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // Accepts instances of this class or its subclasses; only the fields in this object's own
        // mappings are compared.
        if (!getClass().isInstance(o)) {
            return false;
        }
        a_2 jsonResponseBase = (a_2) o;
        for (a_2.a_3 field : getFieldMappings().values()) {
            // A field set on only one side makes the objects unequal; fields unset on both sides
            // are ignored.
            if (isFieldSet(field)) {
                if (!jsonResponseBase.isFieldSet(field) || !x_2.b(getFieldValue(field), jsonResponseBase.getFieldValue(field))) {
                    return false;
                }
            } else if (jsonResponseBase.isFieldSet(field)) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Nullable
    @com.google.android.gms.common.util.e0_2
    public Object getValueObject(@NonNull String str) {
        return null;
    }

    @Override
    @k1.a_2
    public int hashCode() {
        int i = 0;
        // Only set fields contribute, matching equals, which skips fields unset on both sides.
        for (a_2.a_3 field : getFieldMappings().values()) {
            if (isFieldSet(field)) {
                i = (i * 31) + z_2.p(getFieldValue(field)).hashCode();
            }
        }
        return i;
    }

    @Override
    @com.google.android.gms.common.util.e0_2
    public boolean isPrimitiveFieldSet(@NonNull String str) {
        return false;
    }

    @NonNull
    @k1.a_2
    public byte[] toByteArray() {
        Parcel obtain = Parcel.obtain();
        writeToParcel(obtain, 0);
        byte[] marshall = obtain.marshall();
        // Recycling returns the parcel to the pool, so it must come after marshall and the parcel
        // is not touched afterward.
        obtain.recycle();
        return marshall;
    }
}
