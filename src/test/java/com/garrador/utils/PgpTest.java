/*
 * Tests check PgpUtil's two byte formats and its helpers. encPhotoInfo places an info block behind
 * a two-byte marker and a length inside the photo bytes, and decodePhotoInfo splits them back
 * apart, with its error codes checked for a missing marker and a bad length. The packing calls are
 * compared byte for byte with FaceGarraDor.EncData. The helpers checked are key-text reading,
 * hardware-info encoding and the SHA digest. Each test writes only into the JUnit temporary
 * folder, which the rule deletes after the test.
 */
package com.garrador.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravelin.FaceSDK.FaceGarraDor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photo information embedding and packing. */
@RunWith(RobolectricTestRunner.class)
public class PgpTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The fixture photo is 100 bytes counting 0 to 99, so any shift in its bytes is visible.
	 */
	private static byte[] photo() {
		byte[] photo = new byte[100];
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) i;
		}
		return photo;
	}

	@Test
	public void photoInfoRoundTrip() throws Exception {
		File out = folder.newFile();
		byte[] info = new byte[300];
		info[0] = 1;
		PgpUtil.encPhotoInfo(new ByteArrayInputStream(photo()), info, out.getPath());
		byte[] packed = Files.readAllBytes(out.toPath());
		// The packed file is 404 bytes: the 100 photo bytes, a 2-byte marker, a 2-byte length and
		// the 300 info bytes.
		assertEquals(100 + 4 + 300, packed.length);
		// The block starts at offset 20 with FF FE. Its length 0x012E is 302, two more than the
		// 300 info bytes.
		assertEquals((byte) 0xff, packed[20]);
		assertEquals((byte) 0xfe, packed[21]);
		assertEquals(0x01, packed[22]);
		assertEquals(0x2e, packed[23]);

		ByteArrayOutputStream source = new ByteArrayOutputStream(), small = new ByteArrayOutputStream();
		// 0 means success: the photo and the info come back unchanged.
		assertEquals(0, PgpUtil.decodePhotoInfo(new FileInputStream(out), source, small));
		assertArrayEquals(photo(), source.toByteArray());
		assertArrayEquals(info, small.toByteArray());
		// Plain photo bytes with no marker give -1, and a corrupted high length byte gives -2.
		assertEquals("no marker", -1, PgpUtil.decodePhotoInfo(new ByteArrayInputStream(photo()), new ByteArrayOutputStream(), new ByteArrayOutputStream()));
		byte[] badLength = Files.readAllBytes(out.toPath());
		badLength[22] = (byte) 0xff;
		assertEquals(-2, PgpUtil.decodePhotoInfo(new ByteArrayInputStream(badLength), new ByteArrayOutputStream(), new ByteArrayOutputStream()));
	}

	@Test
	public void packingGoesThroughTheEngine() throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// This packs exactly 100 bytes with type "JPG". The expected bytes come from calling the
		// engine directly on the same input.
		PgpUtil.buildPGPFromStream(new ByteArrayInputStream(photo()), packed, 100, "JPG");
		byte[] expected = new byte[100];
		FaceGarraDor.EncData(photo(), 100, "JPG".getBytes(), expected);
		assertArrayEquals(expected, packed.toByteArray());
		ByteArrayOutputStream shortRead = new ByteArrayOutputStream();
		// Asking for 200 bytes from a 100-byte stream writes nothing.
		PgpUtil.buildPGPFromStream(new ByteArrayInputStream(photo()), shortRead, 200, "JPG");
		assertEquals("nothing is written unless the whole size is read", 0, shortRead.size());

		File src = folder.newFile(), dest = folder.newFile();
		Files.write(src.toPath(), photo());
		// The file variant packs the whole source file and must match the stream result.
		PgpUtil.buildPGPFile(src.getPath(), dest.getPath(), "JPG");
		assertArrayEquals(expected, Files.readAllBytes(dest.toPath()));

		String hardware = PgpUtil.EncHardwareInfo("device-1", "key");
		assertTrue(hardware.length() > 0);
		// An empty key gives null instead of encoded text.
		assertNull(PgpUtil.EncHardwareInfo("device-1", ""));
	}

	@Test
	public void keyTextAndDigest() throws Exception {
		String key = "-----BEGIN KEY-----\nAAAA\nBBBB\n-----END KEY-----\n";
		// The BEGIN and END lines are dropped and the remaining lines are joined with \r. A header
		// line is kept, and the blank line after it becomes a lone \r.
		assertEquals("AAAA\rBBBB\r", PgpUtil.readPublicKeyString(new ByteArrayInputStream(key.getBytes())));
		String armored = "-----BEGIN KEY-----\nVersion: 1\n\nAAAA\n-----END KEY-----\n";
		assertEquals("a blank line after the headers", "Version: 1\r\rAAAA\r", PgpUtil.readPublicKeyString(new ByteArrayInputStream(armored.getBytes())));
		try {
			PgpUtil.readPublicKeyString(null);
			throw new AssertionError("a null stream must be refused");
		} catch (Exception e) {
			// A null stream is refused with this fixed message.
			assertEquals("\u516c\u94a5\u8f93\u5165\u6d41\u4e3a\u7a7a", e.getMessage());
		}
		// SHA-1 gives a 20-byte digest, and the standard digest of "abc" starts with A9 and ends
		// with 9D.
		byte[] sha = PgpUtil.getSHA("abc".getBytes());
		assertEquals(20, sha.length);
		assertEquals((byte) 0xa9, sha[0]);
		assertEquals((byte) 0x9d, sha[19]);
	}
}
