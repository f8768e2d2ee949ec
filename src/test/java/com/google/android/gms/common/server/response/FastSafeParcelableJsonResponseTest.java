/*
 * Checks FastSafeParcelableJsonResponse's equality, hash and byte form through Person, a response
 * that maps name and age. Two instances are equal when the same fields hold the same values, and
 * unequal in both directions once only one sets age. toByteArray must produce parcel bytes that
 * read back what writeToParcel wrote.
 */
package com.google.android.gms.common.server.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FastSafeParcelableJsonResponseTest {

    /** The README's example: a response with two fields. */
    public static class Person extends FastSafeParcelableJsonResponse {
        static final Map<String, FastJsonResponse.Field<?, ?>> FIELDS = new HashMap<>();
        static {
            FIELDS.put("name", FastJsonResponse.Field.forString("name", 2));
            FIELDS.put("age", FastJsonResponse.Field.forInteger("age", 3));
        }
        String name;
        Integer age;

        @Override public Map<String, FastJsonResponse.Field<?, ?>> getFieldMappings() { return FIELDS; }
        /**
         * Any field name other than "name" reads as age.
         */
        @Override public Object getValueObject(String field) { return field.equals("name") ? name : age; }
        /**
         * A field counts as set only when its value is non-null, so age stays unset until it is
         * assigned.
         */
        @Override public boolean isPrimitiveFieldSet(String field) { return getValueObject(field) != null; }
        /**
         * Only name is written, so the parcel read back below holds just "Ann".
         */
        @Override public void writeToParcel(Parcel out, int flags) { out.writeString(name); }
    }

    @Test
    public void equalWhenSameFieldsSetAndMarshals() {
        Person a = new Person(), b = new Person();
        a.name = "Ann";
        b.name = "Ann";
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());

        b.age = 30;
        assertNotEquals(a, b);
        // Both orders are checked, so a field set on either side alone breaks equality.
        assertNotEquals(b, a);

        byte[] bytes = a.toByteArray();
        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        p.setDataPosition(0);
        assertEquals("Ann", p.readString());
    }
}
