/*
 * An abstract base for JSON responses that are also SafeParcelable. Equality and hashing run over
 * the field mappings that FastJsonResponse subclasses supply, and only fields marked as set take
 * part. toByteArray marshals the object through a temporary Parcel using the subclass's
 * writeToParcel. String-keyed value lookups always report nothing, so only mapped fields count.
 */
package com.google.android.gms.common.server.response;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

@ShowFirstParty
@com.google.android.gms.common.annotation.KeepForSdk
public abstract class FastSafeParcelableJsonResponse extends FastJsonResponse implements SafeParcelable {
    @com.google.android.gms.common.annotation.KeepForSdk
    public FastSafeParcelableJsonResponse() {
    }

    @Override
    public final int describeContents() {
        // The parcel holds no file descriptors, so the flags are always 0; the method is final so
        // subclasses cannot change this.
        return 0;
    }

    @Override
    @com.google.android.gms.common.annotation.KeepForSdk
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
        FastJsonResponse jsonResponseBase = (FastJsonResponse) o;
        for (FastJsonResponse.Field<?, ?> field : getFieldMappings().values()) {
            // A field set on only one side makes the objects unequal; fields unset on both sides
            // are ignored.
            if (isFieldSet(field)) {
                if (!jsonResponseBase.isFieldSet(field) || !Objects.equal(getFieldValue(field), jsonResponseBase.getFieldValue(field))) {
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
    @com.google.android.gms.common.util.VisibleForTesting
    public Object getValueObject(@NonNull String str) {
        // Always null, consistent with isPrimitiveFieldSet always returning false: no values are
        // kept outside the field mappings.
        return null;
    }

    @Override
    @com.google.android.gms.common.annotation.KeepForSdk
    public int hashCode() {
        int i = 0;
        // Only set fields contribute, matching equals, which skips fields unset on both sides.
        for (FastJsonResponse.Field<?, ?> field : getFieldMappings().values()) {
            if (isFieldSet(field)) {
                // A set field must hold a non-null value or checkNotNull throws. Example: set
                // values "a" then 2 give 0*31+97 = 97, then 97*31+2 = 3009.
                i = (i * 31) + Preconditions.checkNotNull(getFieldValue(field)).hashCode();
            }
        }
        return i;
    }

    @Override
    @com.google.android.gms.common.util.VisibleForTesting
    public boolean isPrimitiveFieldSet(@NonNull String str) {
        return false;
    }

    @NonNull
    @com.google.android.gms.common.annotation.KeepForSdk
    public byte[] toByteArray() {
        Parcel obtain = Parcel.obtain();
        // Flags of 0 ask writeToParcel for a plain write, not one flagged as a return value.
        writeToParcel(obtain, 0);
        byte[] marshall = obtain.marshall();
        // Recycling returns the parcel to the pool, so it must come after marshall and the parcel
        // is not touched afterward.
        obtain.recycle();
        return marshall;
    }
}
