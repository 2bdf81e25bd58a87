/*
 * Drives FingerprintManager against scripted module answers. reply builds each answer frame and
 * queues it on Terminal.fingerReplies, each test then calls a manager method, and the frames the
 * manager wrote are read back from Terminal.fingerSent. Results arrive through the listener
 * registered in listen, which turns every callback into an Object array tagged with its name and
 * queues it. next takes these events in order, so replies must be queued before the call, and
 * events must be read in the order the module answers. Each test checks both the decoded callback
 * values and the command bytes that were sent.
 */
package com.fentavel.sdk.fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fentavel.sdk.TerminalTestCase;
import com.fentavel.stubs.Terminal;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FingerprintTest extends TerminalTestCase {

    /**
     * events is created fresh for every test instance, and listen registers a new listener feeding
     * it before each test.
     */
    private final FingerprintManager fingerprint = driverManager.getFingerprintManager();
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Before
    public void listen() {
        fingerprint.addFignerprintListener(new FingerprintListener() {
            public void onEnrollmentProgress(int fingerId, int remaining, int error) {
                events.add(new Object[] { "enroll", fingerId, remaining, error });
            }

            public void onGetImageComplete(int error, byte[] image) {
                events.add(new Object[] { "image", error, image });
            }

            public void onGetImageFeature(int error, byte[] feature) {
                events.add(new Object[] { "feature", error, feature });
            }

            public void onGetImageISOFeature(int error, byte[] feature) {
                events.add(new Object[] { "isoFeature", error, feature });
            }

            public void onAuthenticationSucceeded(int fingerId, int score) {
                events.add(new Object[] { "succeeded", fingerId, score });
            }

            public void onAuthenticationFailed(int error) {
                events.add(new Object[] { "failed", error });
            }
        });
    }

    private Object[] next() throws InterruptedException {
        // Waits up to five seconds, so a callback that never fires fails the test with a message
        // instead of blocking it. Each call consumes exactly one event.
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no fingerprint callback");
        }
        return event;
    }

    /** Queues a module reply: ef01, address, pid, length, payload, sum. */
    private static void reply(int pid, int... payload) {
        // Truncates each int to a byte, so values such as 0xFF can be written without casts.
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        reply(pid, bytes);
    }

    private static void reply(int pid, byte[] payload) {
        // The length field counts the payload plus the two checksum bytes. A one-byte payload
        // therefore gives 3 and a frame of 9 + 3 = 12 bytes.
        int length = payload.length + 2;
        byte[] frame = new byte[9 + length];
        // The header is the 0xEF01 marker, four 0xFF address bytes, the packet id, then the length
        // high byte and low byte.
        byte[] head = { (byte) 0xEF, 0x01, -1, -1, -1, -1, (byte) pid, (byte) (length >> 8), (byte) length };
        System.arraycopy(head, 0, frame, 0, 9);
        System.arraycopy(payload, 0, frame, 9, payload.length);
        // The checksum adds the pid, both length bytes and every payload byte read unsigned, and
        // stores only its low 16 bits, high byte first. For pid 0x07 and payload 0x00 it is 7 + 0
        // + 3 + 0 = 10, written as 0x00 0x0A.
        int sum = pid + (length >> 8) + (length & 0xff);
        for (byte b : payload) {
            sum += b & 0xff;
        }
        frame[frame.length - 2] = (byte) (sum >> 8);
        frame[frame.length - 1] = (byte) sum;
        Terminal.fingerReplies.add(frame);
    }

    private static byte sentCommand(int frame) {
        // Byte 9 is the first byte after the 9-byte header; in a sent frame it holds the command
        // code.
        return Terminal.fingerSent.get(frame)[9];
    }

    @Test
    public void openAndClose() {
        // Terminal.refuse makes the named terminal call return -3, and init and close then report
        // false instead of true.
        assertTrue(fingerprint.init());
        assertTrue(fingerprint.close());
        Terminal.refuse("sdkFingerOpen", -3);
        Terminal.refuse("sdkFingerClose", -3);
        assertFalse(fingerprint.init());
        assertFalse(fingerprint.close());
    }

    @Test
    public void captureAssemblesTheImageFromFortyChunks() throws Exception {
        // 40 chunks of 2304 bytes make 92160 bytes, exactly a 256 by 360 image. Filling with i %
        // 251 shifts the pattern from row to row because 251 does not divide 256.
        byte[] image = new byte[40 * 2304];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i % 251);
        }
        // One acknowledgement with status 0x00 comes first, then forty data packets with pid 0x02,
        // one per chunk.
        reply(0x07, 0x00);
        for (int chunk = 0; chunk < 40; chunk++) {
            reply(0x02, Arrays.copyOfRange(image, chunk * 2304, chunk * 2304 + 2304));
        }
        fingerprint.capture();
        Object[] event = next();
        assertEquals("image", event[0]);
        assertEquals(0, event[1]);
        assertArrayEquals(image, (byte[]) event[2]);
        // Frame 0 is the capture command 0x71, followed by one request per chunk, for 41 frames.
        // The last request carries 0x27, that is 39, at byte 11.
        assertEquals(0x71, sentCommand(0));
        assertEquals(41, Terminal.fingerSent.size());
        assertEquals(0x27, Terminal.fingerSent.get(40)[11]);

        File bmp = File.createTempFile("finger", ".bmp");
        // The bytes are laid out row by row, 256 per row, each as a grey pixel with equal red,
        // green and blue. Pixel (7, 300) therefore comes from index 300 * 256 + 7.
        Bitmap bitmap = fingerprint.generateBmp(image, bmp.getPath());
        assertEquals(256, bitmap.getWidth());
        assertEquals(360, bitmap.getHeight());
        assertEquals(image[0] & 0xff, Color.red(bitmap.getPixel(0, 0)));
        assertEquals(image[300 * 256 + 7] & 0xff, Color.green(bitmap.getPixel(7, 300)));
        assertEquals(image[image.length - 1] & 0xff, Color.blue(bitmap.getPixel(255, 359)));

        // A nonzero status in the acknowledgement is passed on as the error and no chunks are
        // read, so the image is null.
        reply(0x07, 0x02);
        fingerprint.capture(2);
        event = next();
        assertEquals(2, event[1]);
        assertNull(event[2]);

        // The module stops answering after five chunks.
        reply(0x07, 0x00);
        for (int chunk = 0; chunk < 5; chunk++) {
            reply(0x02, new byte[2304]);
        }
        fingerprint.capture();
        // Once the replies run out after five chunks, the callback reports error 25 and no partial
        // image.
        assertArrayEquals(new Object[] { "image", 25, null }, next());
    }

    @Test
    public void featuresComeFromTheReplyPayload() throws Exception {
        reply(0x07, 0x00, 0x11, 0x22, 0x33);
        fingerprint.captureAndGetFeature();
        // Only the tag and the error code of the feature callback are checked.
        assertArrayEquals(new Object[] { "feature", 0 }, Arrays.copyOf(next(), 2));
        reply(0x07, 0x00, 0x44, 0x55);
        fingerprint.captureAndGetISOFeature();
        Object[] event = next();
        assertEquals("isoFeature", event[0]);
        // The ISO feature is the whole reply payload, including the leading status byte 0x00.
        assertArrayEquals(new byte[] { 0x00, 0x44, 0x55 }, (byte[]) event[2]);
        // Frame 1, the second command sent in this test, is the ISO capture command 0x62.
        assertEquals(0x62, sentCommand(1));
    }

    @Test
    public void enrollmentReportsEachStep() throws Exception {
        // Three acknowledgements, one per enrollment step; the third carries status 0x0A.
        reply(0x07, 0x00);
        reply(0x07, 0x00);
        reply(0x07, 0x0A);
        fingerprint.enrollment(5, 3);
        // Each step reports the finger id, the number of steps remaining (2, then 1, then 0) and
        // that step's status, so 0x0A surfaces as error 10 on the last event.
        assertArrayEquals(new Object[] { "enroll", 5, 2, 0 }, next());
        assertArrayEquals(new Object[] { "enroll", 5, 1, 0 }, next());
        assertArrayEquals(new Object[] { "enroll", 5, 0, 10 }, next());
        // The third frame sent holds the second argument, 3, at byte 11 and the finger id 5 at
        // byte 12.
        assertEquals(3, Terminal.fingerSent.get(2)[11]);
        assertEquals(5, Terminal.fingerSent.get(2)[12]);
    }

    @Test
    public void authenticateOneToOneAndOneToN() throws Exception {
        // A one-to-one answer is a status byte followed by a two-byte score, here 0x0064 = 100.
        reply(0x07, 0x00, 0x00, 0x64);
        fingerprint.authenticate(5, 3);
        assertArrayEquals(new Object[] { "succeeded", 5, 100 }, next());
        // A nonzero status alone produces a failure event carrying that status.
        reply(0x07, 0x09);
        fingerprint.authenticate(5, 3);
        assertArrayEquals(new Object[] { "failed", 9 }, next());
        // A one-to-N answer puts a two-byte matched id before the score: id 0x0007 and score
        // 0x0050 = 80.
        reply(0x07, 0x00, 0x00, 0x07, 0x00, 0x50);
        fingerprint.authenticate(3);
        assertArrayEquals(new Object[] { "succeeded", 7, 80 }, next());
        // Frame 2, the third command of this test, is the one-to-N search 0x75.
        assertEquals(0x75, sentCommand(2));
    }

    @Test
    public void authenticateWithFeatures() throws Exception {
        byte[] feature = { 0x0F, 0x0E };
        // Each feature call uses two replies: one acknowledging the command frame and one carrying
        // the result after the feature frame.
        reply(0x07, 0x00);
        reply(0x07, 0x00, 0x00, 0x5A);
        fingerprint.verifyWithFeature(feature);
        // A successful verify reports finger id -1 with score 0x5A = 90.
        assertArrayEquals(new Object[] { "succeeded", -1, 90 }, next());
        reply(0x07, 0x00);
        reply(0x07, 0x08);
        fingerprint.verifyWithISOFeature(feature);
        assertArrayEquals(new Object[] { "failed", 8 }, next());
        reply(0x07, 0x00);
        reply(0x07, 0x00, 0x00, 0x03, 0x00, 0x40);
        fingerprint.identifyWithFeature(feature);
        assertArrayEquals(new Object[] { "succeeded", 3, 64 }, next());
        reply(0x07, 0x00);
        reply(0x07, 0x00, 0x00, 0x04, 0x00, 0x41);
        fingerprint.identifyWithISOFeature(feature);
        assertArrayEquals(new Object[] { "succeeded", 4, 65 }, next());

        // Sent frames alternate between command and feature, so only even entries name a command
        // code. The loop steps by 2 and skips the empty odd entries, and each following frame must
        // carry the feature at bytes 9-10.
        byte[][] commands = { { 0x7B }, {}, { 0x64 }, {}, { 0x7C }, {}, { 0x65 } };
        for (int i = 0; i < commands.length; i += 2) {
            assertEquals(commands[i][0], sentCommand(i));
            assertArrayEquals(feature, Arrays.copyOfRange(Terminal.fingerSent.get(i + 1), 9, 11));
        }
        // A null feature ends in a RuntimeException rather than a callback.
        assertThrows(RuntimeException.class, () -> fingerprint.verifyWithFeature(null));

        // A feature whose byte sum is above 0xffff: the frame's sum keeps its low two bytes.
        byte[] big = new byte[300];
        // 300 bytes of 0xFF sum to 76500 = 0x12AD4 on their own, so the total overflows 16 bits.
        // With the frame's pid and length bytes added, its low two bytes are 0x2B04.
        Arrays.fill(big, (byte) 0xFF);
        reply(0x07, 0x00);
        reply(0x07, 0x00, 0x00, 0x5A);
        fingerprint.verifyWithFeature(big);
        // Waiting for the callback makes sure both frames have been sent before the last one is
        // read.
        next();
        byte[] frame = Terminal.fingerSent.get(Terminal.fingerSent.size() - 1);
        // 311 = 9 header bytes + 300 feature bytes + 2 checksum bytes.
        assertEquals(311, frame.length);
        assertArrayEquals(new byte[] { 0x2B, 0x04 }, Arrays.copyOfRange(frame, 309, 311));
    }

    @Test
    public void templates() {
        // The count comes from the two bytes after the status, 0x0003.
        reply(0x07, 0x00, 0x00, 0x03);
        Result count = fingerprint.getEnrolledCount();
        assertEquals(0, count.error);
        assertEquals(3, count.arg1);

        // Ids 0, 2 and 8-15 are enrolled; the reply's sum is above 0xff.
        reply(0x07, 0x00, 0x05, 0xFF);
        // Each byte is a bitmap read low bit first: 0x05 sets ids 0 and 2, and 0xFF in the second
        // byte sets ids 8 to 15. The checksum 7 + 0 + 5 + 0x00 + 0x05 + 0xFF = 272 needs both
        // checksum bytes.
        assertEquals(Arrays.asList(0, 2, 8, 9, 10, 11, 12, 13, 14, 15), fingerprint.getEnrolledFingerprints().list);

        reply(0x07, 0x00, 0x0F, 0x0E);
        // The template data is the whole payload, status byte included.
        Result template = Fingerprint.getInstance(null).getTemplate(5, 0);
        assertEquals(0, template.error);
        assertArrayEquals(new byte[] { 0x00, 0x0F, 0x0E }, template.data);

        reply(0x07, 0x00);
        assertEquals(0, fingerprint.remove(5));
        // The fourth frame sent, the remove command, carries id 5 at byte 11.
        assertEquals(5, Terminal.fingerSent.get(3)[11]);
        reply(0x07, 0x0B);
        // removeAll returns the module status, here 0x0B = 11.
        assertEquals(11, fingerprint.removeAll());
        // With no reply queued the call gets no answer and returns -1.
        assertEquals(-1, fingerprint.remove(5));
    }
}
