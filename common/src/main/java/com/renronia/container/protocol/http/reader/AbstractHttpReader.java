/*
 * Shared helpers for HTTP readers: converting body bytes into the form an action code selects, and
 * reading a body either by a known length or by decoding chunked framing by hand.
 */
package com.renronia.container.protocol.http.reader;

import com.renronia.container.protocol.util.PayloadCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractHttpReader {

	protected Object toAction(byte[] content, int action, String encoding)
			throws IOException {
		Object result = null;
		// Action 1 keeps raw bytes, 2 decodes them with the given encoding, and 3 deserializes
		// them when PayloadCodec recognises the format, otherwise keeps them raw; any other code
		// returns null.
		switch (action) {
		case 1:
			result = content;
			break;
		case 2:
			result = new String(content, encoding);
			break;
		case 3:
			if (PayloadCodec.isSerialized(content)) {
				result = PayloadCodec.deserialize(content);
			} else {
				result = content;
			}
			break;
		}
		return result;
	}

	protected byte[] readByChunked(InputStream input) throws IOException {
		ByteArrayOutputStream lenTemp = new ByteArrayOutputStream();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		while (true) {
			int read = 0;

			// The && short-circuits, so a CR not followed by LF is dropped and the next byte goes
			// to lenTemp; for "1a\r\n" the size text is "1a", giving 26.
			if ((read = input.read()) == 13 && (read = input.read()) == 10) {
				String s = new String(lenTemp.toByteArray());
				// A size line with an extension such as "1a;x" makes parseInt throw
				// NumberFormatException.
				int chunkLen = Integer.parseInt(s, 16);
				lenTemp.reset();

				if (chunkLen > 0) {
					byte[] bytes = new byte[chunkLen];
					DataInputStream din = new DataInputStream(input);
					din.readFully(bytes);
					content.write(bytes);
					// Skips the CRLF that follows each chunk's data.
					din.skipBytes(2);
				} else {
					// A zero-size chunk ends the body; any trailer after it is left unread in the
					// stream.
					break;
				}
			} else {
				if (read == -1) {
					// A stream that ends before the zero-size chunk raises EOFException.
					throw new EOFException("chunked body ended before its last chunk");
				}
				lenTemp.write(read);
			}
		}
		return content.toByteArray();
	}
	protected byte[] readByLength(InputStream input, int length)
			throws IOException {
		byte[] buffer = new byte[length];
		DataInputStream din = new DataInputStream(input);
		din.readFully(buffer);
		// Closing the DataInputStream also closes the caller's input stream.
		din.close();
		return buffer;
	}
}
