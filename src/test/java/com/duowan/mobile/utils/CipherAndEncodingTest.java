/*
 * Covers the utils package's byte-level helpers: the EncryptCipher stream cipher, a Java socket
 * given a cipher and then closed, CipherHelper's reversible value encryption, password hashing,
 * Base64 and the LoopList ring. The RC4 check compares against a fixed expected byte string. It
 * then decrypts on a fresh instance built from the same key, split across two calls, to show that
 * the keystream carries on between calls. The other tests are independent checks of round trips
 * and edge inputs.
 */
package com.duowan.mobile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.duowan.mobile.connection.socket.ISocket;
import com.duowan.mobile.connection.socket.SocketFactory;
import com.duowan.mobile.connection.socket.SocketType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CipherAndEncodingTest {

    /**
     * Turns pairs of hex digits into bytes, two characters per byte. An odd trailing character is
     * ignored because the length is halved with integer division.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void rc4StreamMatchesTheKnownVectorAndDecryptsAcrossCalls() {
        EncryptCipher sender = new EncryptCipher("Key".getBytes(StandardCharsets.US_ASCII));
        byte[] plain = "Plaintext".getBytes(StandardCharsets.US_ASCII);
        byte[] wire = sender.encrypt(plain);
        assertArrayEquals(hex("BBF316E8D940AF0AD3"), wire);
        // encrypt returns new bytes and leaves its input array unchanged.
        assertEquals("Plaintext", new String(plain, StandardCharsets.US_ASCII));

        // the peer decrypts in place, in two pieces, with its own stream from the same key
        EncryptCipher receiver = new EncryptCipher("Key".getBytes(StandardCharsets.US_ASCII));
        // Copies the ciphertext to offset 1 of a buffer with a spare byte on each side, so decrypt
        // must honour its offset and length.
        byte[] buf = new byte[wire.length + 2];
        System.arraycopy(wire, 0, buf, 1, wire.length);
        receiver.decrypt(buf, 1, 4);
        // The second call starts at offset 5 with the remaining 5 bytes and carries on the stream
        // where the first 4 bytes stopped, so the split gives the same plaintext as a single call.
        receiver.decrypt(buf, 5, wire.length - 4);
        assertEquals("Plaintext", new String(buf, 1, wire.length, StandardCharsets.US_ASCII));
    }

    @Test
    public void aSocketClosedAfterTheKeyExchangeFailsAWriteInsteadOfThrowing() throws Exception {
        // A backlog of 1 on loopback is enough for the single connection, which the test never
        // accepts.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            ISocket socket = SocketFactory.createSocket(SocketType.Java);
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()), null);
            socket.setDataCipher(new EncryptCipher("Key".getBytes(StandardCharsets.US_ASCII)));
            socket.close();
            // Writing after close returns false rather than throwing.
            assertFalse(socket.write("Plaintext".getBytes(StandardCharsets.US_ASCII)));
        } finally {
            server.close();
        }
    }

    @Test
    public void storedValuesRoundTripAndEncryptTheSameWayEachTime() {
        CipherHelper c = new CipherHelper();
        String e = c.encryptString("alice");
        assertNotEquals("alice", e);
        // A new helper gives the same ciphertext, so equal inputs always encrypt alike. This is
        // what lets the account test look up a record by its encrypted value.
        assertEquals(e, new CipherHelper().encryptString("alice"));
        assertEquals("alice", c.decryptString(e));
        // A value near Integer.MAX_VALUE and a negative long both round-trip. The second argument
        // is the fallback value.
        assertEquals(2140000001, c.decryptInt(c.encryptInt(2140000001), 0));
        assertEquals(-5L, c.decryptLong(c.encryptLong(-5L), 0L));
        assertNull(c.encryptString(null));
        assertEquals("", c.decryptString(""));
        // Input that is not valid ciphertext decrypts to null for strings and to the given default
        // of 7 for ints, while an empty string passes through unchanged.
        assertNull(c.decryptString("not encrypted"));
        assertEquals(7, c.decryptInt("not encrypted", 7));
    }

    @Test
    public void passwordsAreHashedOnceAndBase64DecodesAcrossLines() throws Exception {
        String h = StringUtils.getHashIfPassIsPlainText("abc");
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", h);
        // Passing the hash back in returns it unchanged, so a stored hash is not hashed a second
        // time.
        assertEquals(h, StringUtils.getHashIfPassIsPlainText(h));
        assertNull(StringUtils.getHashIfPassIsPlainText(null));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The line break inside the input is skipped while decoding. Encoding this short input
        // gives a single line with no break.
        Base64.decode("aGVsbG8g\nd29ybGQ=".getBytes(StandardCharsets.US_ASCII), out);
        assertEquals("hello world", out.toString("US-ASCII"));
        assertEquals("aGVsbG8gd29ybGQ=", Base64.encodeToString("hello world".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void loopListDropsTheOldestWhenFull() {
        // Capacity is 3. Appending a to d overflows by one, so a is dropped: pop returns the
        // oldest remaining item, b, and c is then at the front.
        LoopList<String> ring = new LoopList<String>(FP.toList("", "", ""), 3);
        ring.append("a");
        ring.append("b");
        ring.append("c");
        ring.append("d");
        assertEquals("b", ring.pop());
        assertEquals("c", ring.front());
        ring.reset();
        // After reset the ring is empty and pop returns null.
        assertNull(ring.pop());
    }
}
