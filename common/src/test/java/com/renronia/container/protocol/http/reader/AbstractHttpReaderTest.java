/*
 * Checks that readByChunked rebuilds a chunked body whose chunks arrive in separate reads. It must
 * throw EOFException when the stream ends before the zero-size chunk.
 */
package com.renronia.container.protocol.http.reader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.SequenceInputStream;

import org.junit.Test;

public class AbstractHttpReaderTest {

	private final AbstractHttpReader reader = new AbstractHttpReader() {
	};

	@Test(timeout = 5000)
	public void chunkInTwoPacketsIsReadWhole() throws Exception {
		// The first stream ends two bytes into the 5-byte chunk, so a single read stops at "ab".
		// Chunk sizes 5 and 3 give "abcdefgh".
		SequenceInputStream input = new SequenceInputStream(new ByteArrayInputStream("5\r\nab".getBytes()),
				new ByteArrayInputStream("cde\r\n3\r\nfgh\r\n0\r\n\r\n".getBytes()));
		assertEquals("abcdefgh", new String(reader.readByChunked(input)));
	}

	@Test(timeout = 5000, expected = EOFException.class)
	public void bodyEndingBeforeLastChunkFails() throws Exception {
		reader.readByChunked(new ByteArrayInputStream("5\r\nabcde\r\n".getBytes()));
	}
}
