/*
 * Reads or writes a file in pieces sized by the header's pieceNum through one RandomAccessFile,
 * and feeds every byte read or written into one MD5 digest. Take a resumed transfer with pieceNum
 * 1024 and three pieces already done. openForRead(0) and three fillMd5 calls leave the position at
 * 3072 with those bytes digested, and openForWrite then reopens at 3072.
 */
package com.renribex.esb.ftp.server.file;

import com.renribex.esb.ftp.global.DataTools;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.msg.FileMsgBean;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 分片读写的文件：按片读(上传)或按片写(下载)，读写过的内容计入整个文件的MD5。
 * <p>
 * 读和写共用一个文件位置：openForRead(offset)定位到续传位置，openForWrite()从当前位置继续写；
 * finish(md5)截断到当前位置并校验MD5。每片字节数取报文的pieceNum。
 * </p>
 */
public class EsbFile {

	private String fileName;

	private RandomAccessFile raf = null;

	private MessageDigest md5;

	public EsbFile(String fileName, int type) throws FtpException {
		this.fileName = fileName;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new FtpException("EFS0019", e);
		}
	}

	public long getSize() {
		return new File(fileName).length();
	}

	/**
	 * 打开文件用于读，定位到offset
	 */
	public void openForRead(long offset) throws FtpException {
		try {
			close();
			raf = new RandomAccessFile(fileName, "r");
			raf.seek(offset);
		} catch (IOException e) {
			throw new FtpException("EFS0019", e);
		}
	}

	/**
	 * 打开文件用于写，从当前位置(未打开过时为0)开始
	 */
	public void openForWrite() throws FtpException {
		try {
			// The position is taken before close(), which sets raf to null; without an earlier
			// open it starts at 0.
			long pos = raf == null ? 0 : raf.getFilePointer();
			close();
			raf = new RandomAccessFile(fileName, "rw");
			raf.seek(pos);
		} catch (IOException e) {
			throw new FtpException("EFS0014", e);
		}
	}

	/**
	 * 读一片到报文：fileCont、contLen、lastPiece，最后一片时填md5
	 */
	public void read(FileMsgBean bean) throws FtpException {
		byte[] cont = readPiece(bean);
		bean.setFileCont(cont);
		bean.setContLen(cont.length);
		try {
			// An empty file is marked last on the first read, with zero bytes and the MD5 of no
			// input.
			bean.setLastPiece(raf.getFilePointer() >= raf.length());
		} catch (IOException e) {
			throw new FtpException("EFS0019", e);
		}
		if (bean.isLastPiece()) {
			bean.setMd5(DataTools.bytesToHexString(md5.digest()));
		}
	}

	/**
	 * 续传时读已传过的一片，只计入MD5
	 */
	public void fillMd5(FileMsgBean bean) throws FtpException {
		readPiece(bean);
	}

	private byte[] readPiece(FileMsgBean bean) throws FtpException {
		int size = bean.getPieceNum();
		byte[] buf = new byte[size];
		int len = 0;
		try {
			int n;
			// read may return fewer bytes than asked, so this loops until the piece is full or the
			// file ends; a final 300 bytes with pieceNum 1024 gives len 300.
			while (len < size && (n = raf.read(buf, len, size - len)) != -1) {
				len += n;
			}
		} catch (IOException e) {
			throw new FtpException("EFS0019", e);
		}
		md5.update(buf, 0, len);
		byte[] cont = new byte[len];
		System.arraycopy(buf, 0, cont, 0, len);
		return cont;
	}

	/**
	 * 写一片(fileCont的前contLen个字节)
	 */
	public void write(FileMsgBean bean) throws FtpException {
		try {
			raf.write(bean.getFileCont(), 0, bean.getContLen());
		} catch (IOException e) {
			throw new FtpException("EFS0014", e);
		}
		md5.update(bean.getFileCont(), 0, bean.getContLen());
	}

	/**
	 * 写完：截断到当前位置，校验整个文件的MD5
	 */
	public void finish(String md5) throws FtpException {
		try {
			// Cuts off bytes past the written position, such as the tail of an older, longer file
			// at this path.
			raf.setLength(raf.getFilePointer());
		} catch (IOException e) {
			throw new FtpException("EFS0014", e);
		}
		// digest() also resets the MD5, so after the comparison the running digest starts over.
		String local = DataTools.bytesToHexString(this.md5.digest());
		if (!local.equalsIgnoreCase(md5)) {
			throw new FtpException("EFS0016");
		}
	}

	public void close() throws FtpException {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				throw new FtpException("EFS0006", e);
			} finally {
				// raf is cleared even when close fails, so a later openForWrite starts again from
				// position 0.
				raf = null;
			}
		}
	}
}
