/*
 * Converts objects to and from Java serialization bytes, treating plain strings and raw byte
 * arrays as pass-through data rather than serializing them. isSerializableByte and
 * getPackageName(byte[]) inspect the stream header directly, and isDefaultPackage compares the
 * result against the shared prefix list. copyObject clones basic values and arrays cheaply through
 * copyObjectLite and falls back to a serialize-then-deserialize round trip. All state is static
 * and fixed once the class loads.
 */
package com.renronia.container.util.common;

import com.renronia.common.PoolManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

public class ObjectHelper {
	/**
	 * Matched as substrings anywhere in a name; "[B" and "[L" catch array class names read from
	 * stream bytes.
	 */
	private static String[] defaultPackageNames = {"[B","[L","java","javax","org.w3c.dom","org.apache.tuscany.sdo.impl","com.dc.eai.data","com.dc.esb.nm"};
	/**
	 * String plus the listed primitives and their boxes; short, char, Short and Character are not
	 * included.
	 */
	private static Set<Class> basicTypes = new HashSet<Class>();
	
	static {
		basicTypes.add(String.class);
		basicTypes.add(byte.class);
		basicTypes.add(int.class);
		basicTypes.add(float.class);
		basicTypes.add(double.class);
		basicTypes.add(long.class);
		basicTypes.add(boolean.class);
		
		basicTypes.add(Byte.class);
		basicTypes.add(Integer.class);
		basicTypes.add(Float.class);
		basicTypes.add(Double.class);
		basicTypes.add(Long.class);
		basicTypes.add(Boolean.class);
	}

	/**
	 * byte[]转换为对象。
	 * 
	 * @param bytes
	 *            字节数组
	 * @return 对象
	 */
	public static Object byteArrayToObject(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		Object object = null;
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (EOFException e) {
			// Input too short for a stream header (fewer than 4 bytes) or cut off mid-object is
			// handed back unchanged.
			object = bytes;
		} catch (InvalidClassException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			object = bytes;
		} finally {
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	/**
	 * byte[]转换为对象
	 * 
	 * @param bytes
	 *            字节数组
	 * @param classLoader
	 *            类加载器
	 * @return 对象
	 */
	public static Object byteArrayToObject(byte[] bytes, ClassLoader classLoader) {
		if (bytes == null) {
			return null;
		}
		Object object = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais) {
				// Tries the given loader first without initializing the class, then falls back to
				// the stream's default resolution.
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						return Class.forName(desc.getName(), false, classLoader);
					} catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
			};
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (EOFException e) {
			object = bytes;
		} catch (InvalidClassException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			object = bytes;
		}
		return object;
	}

	public static boolean isSerializableByte(byte[] bytes) {
		if (bytes != null && bytes.length >= 4) {
			int ch1 = bytes[0] & 0xFF;
			int ch2 = bytes[1] & 0xFF;
			int ch3 = bytes[2] & 0xFF;
			int ch4 = bytes[3] & 0xFF;
			// Joins bytes big-endian into shorts; the short cast matters because STREAM_MAGIC is
			// 0xACED as a negative short, so AC ED 00 05 matches magic and version 5.
			short sh1 = (short) ((ch1 << 8) + (ch2 << 0));
			short sh2 = (short) ((ch3 << 8) + (ch4 << 0));
			if (sh1 == ObjectStreamConstants.STREAM_MAGIC && sh2 == ObjectStreamConstants.STREAM_VERSION) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
    /**
     * 从字节数组中获取包名
     * @param bytes
     * @return
     */
	public static String getPackageName(byte[] bytes){
		String packageName = null;
		// Index 4 is the first type code after the 4-byte header; a top-level String gives
		// "java.lang".
		int flag = bytes[4];
	    if(flag == ObjectStreamConstants.TC_STRING){
	    	  packageName = String.class.getPackage().getName();
	    }else{
	        // Assumes a class descriptor at index 5 with its 2-byte name length at 6 and 7, of
	        // which only the low byte is read; the name starts at index 8.
	        int length = bytes[7];
	        byte[] nameBytes = new byte[length];
	        System.arraycopy(bytes, 8, nameBytes, 0,length);
	        // Holds the whole class name from the descriptor, decoded with the platform charset.
	        packageName = new String(nameBytes);
	        // Object arrays are named like "[Ljava.lang.String;", so the first two characters are
	        // dropped.
	        if(packageName.indexOf("[L")!=-1){
	            packageName = packageName.substring(2);
	        }
	    }
	    return packageName;
	}
	/**
	 * 判断给定对象的包名
	 * @param type
	 * @return
	 */
	public static String getPackageName(Class type){
		String packageName = null;
		if(!type.isArray()){
		     packageName = type.getPackage().getName();
		}else{
			 // Arrays whose component reports no package are treated as "java.lang".
			 if(type.getComponentType().getPackage() == null){
		        packageName ="java.lang";
		     }else{
		        packageName = type.getComponentType().getPackage().getName();
		     }
		}
		return packageName;
	}
	/**
	 * 判断包名
	 * @param packageName
	 * @return
	 */
	public static boolean isDefaultPackage(String packageName){
		 boolean isresult = false;
		 for(String pName:defaultPackageNames){
			 // Substring match, so a name like "my.javatools" also counts as default.
			 int index = packageName.indexOf(pName);
			 if(index!=-1){
				 isresult = true;
				 break;
			 }
		 }
		return isresult;
		
	}
	/**
	 * 判断包名
	 * @param bytes
	 * @return
	 */
	public static boolean isDefaultPackage(byte[] bytes){
		// Bytes must be a serialization stream long enough for the header and descriptor name, or
		// this throws.
		String packageName = getPackageName(bytes);
		 boolean isresult = false;
		 for(String pName:defaultPackageNames){
			 int index = packageName.indexOf(pName);
			 if(index!=-1){
				 isresult = true;
				 break;
			 }
		 }
		return isresult;
		
	}
	/**
	 * 对象转换为byte数组。
	 * 
	 * @param object
	 *            对象
	 * @return 字节数组
	 */
	public static byte[] objectToByteArray(Object object) {
		if (object == null) {
			return null;
		}
		if (object instanceof String) {
			// Strings become raw text in the terminal encoding, UTF-8 when none is set, not a
			// serialized String.
			String encoding = PoolManager.getInstance().getTerminalEncoding();
			if (encoding == null || "".equals(encoding)) {
				encoding = "UTF-8";
			}
			try {
				return String.valueOf(object).getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				// With an unsupported encoding it falls through and serializes the string instead.
				e.printStackTrace();
			}
		} else if (object instanceof byte[]) {
			// Raw bytes are returned as the same array; bytes that already look serialized are
			// serialized again, so byteArrayToObject yields the original array.
			if (!isSerializableByte((byte[]) object)) {
				return (byte[]) object;
			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = null;
		try {
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(bos);
			objectOutputStream.writeObject(object);
			bytes = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bytes;
	}
	/**
	 * 类似objectToByteArray，但对String和byte[]参数不预处理，直接序列化
	 * @param object
	 * @return
	 */
	public static byte[] objectToByte(Object object){
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
		    ObjectOutputStream objectOutputStream = new ObjectOutputStream(bo);
		    objectOutputStream.writeObject(object);
		} catch (IOException e) {
		    e.printStackTrace();
		}
		// Returns whatever reached the buffer, even after an IOException.
		return bo.toByteArray();
	}

	public static Object copyObject(ClassLoader classLoader, Object object) throws IOException, ClassNotFoundException{
        // A non-null result is a finished copy; null means a full serialization copy is needed.
        Object obj = copyObjectLite(classLoader, object);
        if(obj != null) return obj;
        
        // Deep copy by round trip; the object graph must be Serializable, and classLoader only
        // reaches copyObjectLite.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        oos.flush();
        oos.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bais);
        return ois.readObject();
	}
	/**
	 * 基本类型直接返回，基本类型数组逐个复制，其他类型返回null
	 */
	public static Object copyObjectLite(ClassLoader classLoader, Object object) throws IOException, ClassNotFoundException{
		// object must be non-null; basic values are immutable, so the same instance is returned.
		if(basicTypes.contains(object.getClass())) {
			return object;
		} else if(object.getClass().getComponentType() != null) {
			Class cls = object.getClass().getComponentType();
			if(basicTypes.contains(cls)) {
				// Arrays of basic types become new arrays of that type; for example int[]{1,2}
				// yields a new int[]{1,2}, with Array.get boxing and Array.set unboxing each
				// element.
				int len = Array.getLength(object);
				Object ret = Array.newInstance(cls, len);
				for(int i = 0; i < len; i++) {
					Array.set(ret, i, Array.get(object, i));
				}
				return ret;
			}
		}
		return null;
	}

}
