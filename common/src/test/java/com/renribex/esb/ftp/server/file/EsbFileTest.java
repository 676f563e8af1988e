/*
 * Checks EsbFile.finish. Writing over a longer existing file must leave exactly the new bytes when
 * the MD5 matches. Content with a different MD5 must make finish throw FtpException EFS0016.
 */
package com.renribex.esb.ftp.server.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renribex.esb.ftp.global.DataTools;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.msg.FileMsgBean;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EsbFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sends the whole content as one piece, with contLen equal to its length, after opening the
	 * file for writing.
	 */
	private static void writeAll(EsbFile file, byte[] data) throws FtpException {
		FileMsgBean bean = new FileMsgBean();
		bean.setFileCont(data);
		bean.setContLen(data.length);
		file.openForWrite();
		file.write(bean);
	}

	@Test
	public void finishTruncatesAndChecksTheMd5() throws Exception {
		byte[] data = "piece one, piece two".getBytes("GBK");
		String md5 = DataTools.bytesToHexString(MessageDigest.getInstance("MD5").digest(data));

		File stale = tmp.newFile("stale.bin");
		// These 100 zero bytes fail the assertion below unless everything past the 20 written
		// bytes is cut off.
		Files.write(stale.toPath(), new byte[100]);
		EsbFile file = new EsbFile(stale.getPath(), 2);
		writeAll(file, data);
		file.finish(md5.toUpperCase());
		file.close();
		assertArrayEquals(data, Files.readAllBytes(stale.toPath()));

		EsbFile bad = new EsbFile(tmp.newFile("bad.bin").getPath(), 2);
		// This has the same 20-byte length as the good data, so only the MD5 comparison can reject
		// it.
		writeAll(bad, "piece one, piece 2!!".getBytes("GBK"));
		try {
			bad.finish(md5);
			fail("content that does not match the MD5 was accepted");
		} catch (FtpException e) {
			assertEquals("EFS0016", e.getMessage());
		} finally {
			bad.close();
		}
	}
}
