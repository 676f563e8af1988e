/*
 * Static helpers for Java object serialization. They turn objects into bytes: strings use a
 * configured encoding and plain byte arrays pass through. They read bytes back through an
 * ObjectInputStream that rejects classes outside an allowed prefix list. They also sniff the
 * stream header and the first class name, and deep-copy objects. The prefix rule lives in
 * startsWithAllowedPrefix and is shared by the stream-level and byte-level checks. Most methods
 * print errors and return null or the raw input; deepCopy throws instead.
 */
package com.renronia.container.util.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

public final class SerializationUtil {
	
	/*
	 * 允许的包名
	 */
	private static String[] ALLOWED_PREFIXES = {"[B",
			"[L",
			"java",
			"javax",
			"org.w3c.dom",
			"org.apache.tuscany.sdo.impl",
			"com.dc.eai.data",
			"com.dc.esb.nm"};
	
	/*
	 * 可直接复制的已知类型
	 */
	private static Set KNOWN_TYPES;
	
	static {
		// short, char and their wrappers are not listed, so values or arrays of those go through
		// serialization in deepCopy. The primitive classes matter only as array component types,
		// since a non-array object is never a primitive class.
		KNOWN_TYPES = new HashSet();
		KNOWN_TYPES.add(String.class);
		KNOWN_TYPES.add(byte.class);
		KNOWN_TYPES.add(int.class);
		KNOWN_TYPES.add(float.class);
		KNOWN_TYPES.add(double.class);
		KNOWN_TYPES.add(long.class);
		KNOWN_TYPES.add(boolean.class);
		KNOWN_TYPES.add(Byte.class);
		KNOWN_TYPES.add(Integer.class);
		KNOWN_TYPES.add(Float.class);
		KNOWN_TYPES.add(Double.class);
		KNOWN_TYPES.add(Long.class);
		KNOWN_TYPES.add(Boolean.class);
	}

	/***********************************************************************************
	 * 方法名称： deserialize(byte[] bytes)
	 * 功能描述： 将传入的byte数据反序列化(Java 对象的反序列化)  //关于反序列化请参考相关资料
	 * 函数输入： 处理需要被反序列化的byte类型的数据
	 * 函数输出： 返回反序列化后的Object对象
	 ************************************************************************************/
	private static Object deserialize(byte[] bytes) {
		// A null input gives null. An empty array hits EOFException while the stream header is
		// read and is returned as is.
		if (bytes == null) return null;
		Object o = null;
		
		// 用于存储ObjectInputStream处理结果的中间变量
		ObjectInputStream mObjectInputStream = null;
		// 在该输入流中实现java对象的按字节读取
		ByteArrayInputStream mArrayInputStream = null;
		
		try {
			mArrayInputStream = new ByteArrayInputStream(bytes);
			mObjectInputStream = openRestrictedStream(mArrayInputStream);
			o = mObjectInputStream.readObject();
		} catch (ClassNotFoundException e) {  //在ObjectInputStream - 实现对象的反序列化异常
			e.printStackTrace();
		} catch (EOFException e) {  //在ObjectInputStream - 已达到流的末尾异常
			// A stream that ends early hands back the input array itself, because o is still null
			// at that point.
			if (o == null) o = bytes;
		} catch (InvalidClassException e) {  //在ObjectInputStream - 对象的序列化类异常
			// Class-list rejections from openRestrictedStream land here and return null. These
			// subclasses must be caught before IOException, or the broader handler would swallow
			// them.
			e.printStackTrace();
		} catch (StreamCorruptedException e) {  //在ObjectInputStream - 在对序列化资料初始化出错异常
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Any other I/O failure returns the raw bytes. So callers may receive a deserialized
			// object, the same byte array, or null.
			if (o == null) o = bytes;
		} finally {
			if (mArrayInputStream != null) {
				try {
					mArrayInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return o;
	}
	
	private static Object deserializeQuietly(byte[] bytes) {
		// Gives the same outcomes as deserialize, but without the finally block. Closing a
		// ByteArrayInputStream has no effect anyway.
		if (bytes == null) return null;
		Object o = null;
		try {
			ByteArrayInputStream mArrayInputStream = new ByteArrayInputStream(bytes);
			ObjectInputStream mObjectInputStream = openRestrictedStream(mArrayInputStream);
			o = mObjectInputStream.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (EOFException e) {
			if (o == null) o = bytes;
		} catch (InvalidClassException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (o == null) o = bytes;
		}
		return o;
	}
	
	/*
	 * 创建只解析允许包名下类的对象输入流
	 */
	private static ObjectInputStream openRestrictedStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				// The check runs before super.resolveClass, so a rejected class is never loaded.
				// The InvalidClassException reaches the callers' handler and becomes null.
				if (!isAllowedClassName(desc.getName()))
					throw new InvalidClassException(desc.getName(), "class not allowed");
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				// Every interface of a dynamic proxy must pass, not just the first.
				for (String name : interfaces) {
					if (!isAllowedClassName(name))
						throw new InvalidClassException(name, "class not allowed");
				}
				return super.resolveProxyClass(interfaces);
			}
		};
	}

	/*
	 * 判断类名是否以任一允许的包名开头（数组按元素类型判断）
	 */
	private static boolean isAllowedClassName(String className) {
		String name = className;
		// Array descriptors are reduced to their element class. "[[Ljava.lang.String;" counts 2
		// dimensions, then "Ljava.lang.String;" becomes "java.lang.String", which matches "java".
		if (name.startsWith("[")) {
			int dims = 0;
			while (dims < name.length() && name.charAt(dims) == '[')
				dims++;
			String element = name.substring(dims);
			// Primitive arrays such as "[I" or "[[B" have no element class name and are always
			// allowed.
			if (!(element.startsWith("L") && element.endsWith(";")))
				return true;
			name = element.substring(1, element.length() - 1);
		}
		return startsWithAllowedPrefix(name);
	}

	/*
	 * 按包名边界匹配允许的包名前缀
	 */
	private static boolean startsWithAllowedPrefix(String name) {
		for (String prefix : ALLOWED_PREFIXES) {
			// The match must end at a package boundary. "javax.swing.X" fails on "java" because
			// the next char is 'x', then passes on "javax". "javafoo.Bar" fails every entry.
			// Prefixes that start with '[' match whatever follows.
			if (name.startsWith(prefix)
					&& (name.length() == prefix.length() || name.charAt(prefix.length()) == '.'
							|| prefix.startsWith("["))) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 判断字节数据是否以Java序列化流头（0xACED 0005）开头
	 */
	private static boolean isSerializedStream(byte[] bytes) {
		boolean serialized = false;
		if (bytes != null && bytes.length >= 4) {
			int a = bytes[0] & 0xFF;
			int b = bytes[1] & 0xFF;
			int c = bytes[2] & 0xFF;
			int d = bytes[3] & 0xFF;
			// For bytes AC ED 00 05: a=172 and b=237, so (172<<8)+237=44269, which the short cast
			// turns into -21267, and mask2 is 5.
			short mask1 = (short) ((a << 8) + b);
			short mask2 = (short) ((c << 8) + d);
			if (mask1 == -21267 && mask2 == 5)
				serialized = true;
		}
		return serialized;
	}
	
	/*
	 * 从序列化流中读取类名，用于包名匹配
	 */
	private static String readPackageName(byte[] bytes) {
		String packName = null;
		// 't' at index 4 marks a top-level string, so "java.lang" is returned. Despite the name,
		// the other branch returns a full class name.
		if (bytes[4] == 't') {
			// the classname in java string 
			Class clazz = String.class;
			packName = clazz.getPackage().getName();
		}
		else {
			// package name
			byte len = bytes[7];
			// Byte 7 is taken as the class-name length and that many bytes are copied from index
			// 8. The array must reach those indexes, since no bounds check is made here.
			byte[] dst = new byte[len];
			System.arraycopy(bytes, 8, dst, 0, len);
			packName = new String(dst);
			// match the package name for array
			if (packName.indexOf("[L") != -1)
				packName = packName.substring(2);
		}
		return packName;
    }
	
	private static String packageOf(Class clazz) {
		Class type = clazz;
		// For arrays the component type decides. A component with no Package, such as int, is
		// reported as "java.lang".
		if (!type.isArray())
			return type.getPackage().getName();
		else {
			// check the element of Array type
			if (type.getComponentType().getPackage() == null) {
				return "java.lang";
			}
			else {
				return type.getComponentType().getPackage().getName();
			}
		}
	}

	/*
	 * 判断包名是否以任一允许的包名开头
	 */
	private static boolean isAllowedPackage(String packageName) {
		return startsWithAllowedPrefix(packageName);
	}
	
	/*
	 * 判断序列化流中的类名是否以任一允许的包名开头
	 */
	private static boolean isAllowedSerialized(byte[] bytes) {
		// package name
		String packName = null;
		// Reads the class name the same way as readPackageName, then applies the prefix rule. A
		// top-level string gives "java.lang" and passes via "java".
		if (bytes[4] == 't') {
			// the classname in java string 
			Class clazz = String.class;
			packName = clazz.getPackage().getName();
		}
		else {
			// package name
			byte len = bytes[7];
			byte[] dst = new byte[len];
			System.arraycopy(bytes, 8, dst, 0, len);
			packName = new String(dst);
			// match the package name for array
			if (packName.indexOf("[L") != -1)
				packName = packName.substring(2);
		}
	
		return startsWithAllowedPrefix(packName);
	}

	/***********************************************************************************
	 * 方法名称： serialize(Object o)
	 * 功能描述： 将传入的Java对象序列化，方便以后反序列化时使用 //关于序列化请参考相关资料
	 * 函数输入： 处理需要被序列化的Object类型的数据
	 * 函数输出： 返回序列化后的byte数组
	 ************************************************************************************/
	private static byte[] serialize(Object o) {
		if (o == null) return null;
		
		if (o instanceof String) {
			com.renronia.common.ServiceRegistry.getInstance();
			String charset = com.renronia.common.ServiceRegistry.getEncoding();
			// An empty configured encoding falls back to UTF-8.
			charset = "".equals(charset) ? "UTF-8" : charset;
			try {
				return String.valueOf(o).getBytes(charset);
			} 
			catch (UnsupportedEncodingException e) {
				// On an unsupported encoding, control falls through, and the String is written
				// with Java serialization instead.
				e.printStackTrace();
			}
		}
		else if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			boolean isSeri  = isSerializedStream(b);
			// Only arrays without the stream header are returned unchanged, as the same array. An
			// array that already looks serialized is wrapped as a byte[] object, so deserialize
			// later yields an equal byte[], since "[B" passes isAllowedClassName.
			if (isSeri == false) {
				return (byte[])o;
			}
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		byte[] b = null;
		try {
			oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			b = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// b stays null if writing fails.
		return b;
	}
	
	private static byte[] serializeQuietly(Object o) {
		if (o == null) return null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream oo = null;
		try {
			oo = new ObjectOutputStream(bo);
			oo.writeObject(o);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Even after an IOException, whatever was written before the failure is returned.
		return bo.toByteArray();
	}
	
	/*
	 * 深拷贝对象：已知类型及其数组直接复制，其它对象通过序列化复制
	 */
	private static Object deepCopy(ClassLoader loader, Object source) 
			throws IOException, ClassNotFoundException {
		// Known scalar types come back as the same instance, and arrays of them as an
		// element-by-element copy. A null here means the object needs a serialization round trip.
		Object target = copyKnownType(source);
		if (target != null) {
			return target;
		}
		ByteArrayOutputStream mByteArrayOutputStreamOutput = new ByteArrayOutputStream();
		ObjectOutputStream mObjectOutputStream = new ObjectOutputStream(mByteArrayOutputStreamOutput);
		mObjectOutputStream.writeObject(source);
		mObjectOutputStream.flush();
		mObjectOutputStream.close();

		ByteArrayInputStream mByteArrayInputStreamInput = new ByteArrayInputStream(mByteArrayOutputStreamOutput.toByteArray());
		ObjectInputStream mObjectInputStream = new ObjectInputStream(mByteArrayInputStreamInput) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				try {
					// Classes resolve first through the caller's loader without running static
					// initializers. Only if that fails does the default resolution take over.
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					return super.resolveClass(desc);
				}
			}
		};
		return mObjectInputStream.readObject();
	}
	
	/*
	 * 复制已知类型或其数组，其它类型返回null
	 */
	private static Object copyKnownType(Object source) throws IOException, ClassNotFoundException {
		// String and the wrapper types are immutable, so sharing the instance is enough.
		if (KNOWN_TYPES.contains(source.getClass()))
			return source;
		Class componentType = source.getClass().getComponentType();
		// new int[]{1, 2} has component int.class, so a new int[2] is filled through boxed
		// Array.get/set. A String[] gets a new array holding the same String objects, and an
		// Object[] returns null.
		if (componentType != null && KNOWN_TYPES.contains(componentType)) {
			int len = Array.getLength(source);
			Object ret = Array.newInstance(componentType, len);
			for (int i=0;i<len;i++)
				Array.set(ret, i, Array.get(source, i));
			return ret;
		} 
		return null;
	}
}
