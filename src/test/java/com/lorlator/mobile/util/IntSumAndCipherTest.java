package com.lorlator.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class IntSumAndCipherTest {
    @Test
    public void sumsOnlyTheWindow() {
        IntSum sum = new IntSum(3);
        sum.push(1);
        sum.push(2);
        assertEquals(3, sum.getSum());
        sum.push(3);
        sum.push(4);
        assertEquals(9, sum.getSum());
    }

    @Test
    public void rc4EncryptsToTheKnownStreamAndDecryptsBack() throws Exception {
        RC4Crypt sender = new RC4Crypt();
        sender.setKey("Key".getBytes("US-ASCII"));
        ByteBuffer data = ByteBuffer.wrap("Plaintext".getBytes("US-ASCII"));
        sender.encrypt(data);
        byte[] expected = {(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3};
        assertArrayEquals(expected, data.array());

        RC4Crypt receiver = new RC4Crypt();
        receiver.setKey("Key".getBytes("US-ASCII"));
        receiver.decrypt(data);
        assertEquals("Plaintext", new String(data.array(), "US-ASCII"));
    }
}
