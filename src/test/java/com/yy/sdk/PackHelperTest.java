/*
 * Round-trips values through PackHelper and UnPackHelper: whatever is pushed is wrapped back into
 * a ByteBuffer by unpack and popped in the same order with matching types. The tests cover
 * scalars, strings including null, byte arrays, an unsigned int, a nested value object with a map
 * of children and null fields, and a generic map type read from a callback method's parameter.
 */
package com.yy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yy.sdk.callback.ImCallback;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class PackHelperTest {

    private static UnPackHelper unpack(PackHelper pack) {
        // Reads the packed bytes from their start.
        return new UnPackHelper(ByteBuffer.wrap(pack.array()));
    }

    @Test
    public void scalarsComeBackInPushOrder() {
        PackHelper pack = new PackHelper();
        // push returns the packer, so calls chain; the null String is read back as null.
        pack.push(-7).push(1L << 40).push(true).push("名字").push((String) null).push(new byte[]{1, 2});
        // 0xFFFFFFFE is -2 as an int; popUint reads it back as the long 4294967294.
        pack.push(0xFFFFFFFE);
        UnPackHelper in = unpack(pack);
        assertEquals(-7, in.popInt());
        assertEquals(1L << 40, in.popLong());
        assertEquals(true, in.popBool());
        assertEquals("名字", in.popString());
        assertNull(in.popString());
        assertEquals(2, in.popByteArray()[1]);
        assertEquals(0xFFFFFFFEL, in.popUint());
    }

    @Test
    public void valueObjectsWithNestedListsMapsEnumsAndNulls() {
        TypeInfo.SubChannelInfo top = new TypeInfo.SubChannelInfo();
        top.sid = 42;
        top.name = "top";
        top.isProtected = TypeInfo.Bool.Yes;
        top.children = new LinkedHashMap<Long, TypeInfo.SubChannelInfo>();
        TypeInfo.SubChannelInfo child = new TypeInfo.SubChannelInfo();
        child.sid = 43;
        child.style = null;
        child.guestLimit = null;
        top.children.put(43L, child);

        // The cast to Object picks the object overload of push rather than a typed one.
        TypeInfo.SubChannelInfo back = unpack(new PackHelper().push((Object) top)).popObject(TypeInfo.SubChannelInfo.class);

        assertEquals(42, back.sid);
        assertEquals("top", back.name);
        assertEquals(TypeInfo.Bool.Yes, back.isProtected);
        TypeInfo.SubChannelInfo backChild = back.children.get(43L);
        assertEquals(43, backChild.sid);
        assertNull(backChild.style);
        assertNull(backChild.guestLimit);
        assertNull(backChild.children);
    }

    @Test
    public void genericParameterTypesOfCallbacksUnpack() throws Exception {
        Map<Long, List<String>> photos = new LinkedHashMap<Long, List<String>>();
        photos.put(5L, Arrays.asList("a", "b"));
        // Takes the Map<Long, List<String>> parameter type from the callback method, so pop can
        // rebuild the nested generics.
        Type type = ImCallback.MphotoListEx.class.getMethod("onGetMphonePhotoListExRes", Map.class)
                .getGenericParameterTypes()[0];
        // A null pushed after the map is popped as a null VideoStream.
        UnPackHelper in = unpack(new PackHelper().push((Object) photos).push((Object) null));
        assertEquals(photos, in.pop(type));
        assertNull(in.popObject(TypeInfo.VideoStream.class));
    }
}
