package com.renronia.container.protocol.http.reader;

import com.renronia.container.protocol.util.ObjectHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractHttpReader {

	/**
	 * 按action转换内容：1 原始字节，2 字符串，3 反序列化对象
	 */
	protected Object toAction(byte[] content, int action, String encoding)
			throws IOException {
		Object result = null;

		switch (action) {
		case 1:
			result = content;
			break;
		case 2:
			result = new String(content, encoding);
			break;
		case 3:
			if (ObjectHelper.isSerializableByte(content)) { 
				result = ObjectHelper.byteArrayToObject(content);
			} else {
				result = content;
			}
			break;
		}
		return result;
	}

	/**
	 * 以Chunk方式读取HTTP请求内容
	 * 
	 * @param input
	 * @return
	 * @throws IOException
	 */
	protected byte[] readByChunked(InputStream input) throws IOException {
		ByteArrayOutputStream lenTemp = new ByteArrayOutputStream();
		ByteArrayOutputStream content = new ByteArrayOutputStream();

		while (true) {
			// 检测\r\n
			int b = input.read();
			if (b == 13) {
				b = input.read();
				if (b == 10) {
					// 获取数据长度字符串
					String lenStr = new String(lenTemp.toByteArray());
					// 获取16进制数字表示的数据长度
					int chunkLen = Integer.parseInt(lenStr, 16);
					// 重置数据长度临时缓冲区
					lenTemp.reset();

					if (chunkLen > 0) {
						byte[] bytes = new byte[chunkLen];
						input.read(bytes);
						content.write(bytes);
						// 移动2个字节
						input.skip(2);
					} else {
						break;
					}

				} else {
					lenTemp.write(b);
				}
			} else {
				lenTemp.write(b);
			}
		}

		return content.toByteArray();
	}

    protected byte[] readByLength(InputStream input, int length)
            throws IOException {

        byte[] buffer = new byte[length];

        DataInputStream din = new DataInputStream(input);
        din.readFully(buffer);
        din.close();

        return buffer;
    }
}
