/*
 * Converts payloads to and from Java object-serialization bytes, with fallbacks so callers get
 * usable data instead of exceptions. serialize sends Strings as UTF-8 text, passes through byte
 * arrays that lack a serialization header, and writes anything else with ObjectOutputStream.
 * deserialize reads an object back and, on any IOException or ClassNotFoundException, returns the
 * input array itself. isSerialized tests the stream header. Private helpers read the class name
 * out of that header and match it against a package list, or deep-copy values by a serialization
 * round trip. The only shared state is two static tables, filled once at class load.
 */
package com.renronia.container.protocol.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

/**
 * Payload编解码工具类
 * 主要用于序列化和反序列化、判断是否已经序列化
 */
public final class PayloadCodec
{
    /**
     * Matched with indexOf, so an entry hits anywhere inside a name, not just at its start; "java"
     * also matches every "javax" name.
     */
    private static String[] knownPackagePrefixes =
        {   
            "[B",
            "[L",
	        "java",
        	"javax",
	        "org.w3c.dom",
            "org.apache.tuscany.sdo.impl",
	        "com.dc.eai.data",
	        "com.dc.esb.nm"
        };

    /**
     * Exact-class lookup used by copyBasicValue; short and char and their wrappers are not listed,
     * so copyBasicValue returns null for them.
     */
    private static Set<Class> basicTypes = new HashSet<Class>();
    static
    {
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
     * 将byte[]反序列化为object，如果源byte[]为null，返回null
     * 
     * @param bytes 待反序列化的byte[]
     */
    public static Object deserialize(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        ByteArrayInputStream bais = null;
        Object result = null;
        try
        {
            bais = new ByteArrayInputStream(bytes);
            // The ObjectInputStream constructor reads and checks the four-byte stream header.
            // Plain data fails here with StreamCorruptedException, or EOFException if it is
            // shorter than the header, and drops into the catches below.
            ObjectInputStream ois = new ObjectInputStream(bais);
            result = ois.readObject();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            // Every failure path hands back the same array reference, so callers holding raw data
            // still receive it.
            result = bytes;
        }
        catch (EOFException e)
        {
            // Caught before IOException, its superclass, as Java requires. It prints nothing, so
            // short or truncated input comes back silently.
            result = bytes;
        }
        catch (InvalidClassException e)
        {
	        e.printStackTrace();
	        result = bytes;
        }
        catch (StreamCorruptedException e)
        {
	        e.printStackTrace();
	        result = bytes;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = bytes;
        }
        finally
        {
            // Closing a ByteArrayInputStream releases nothing; the block only keeps the usual
            // stream pattern.
            if (bais != null)
            {
                try
                {
                    bais.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
        return result;
	}

	/**
	 * Same fallback rules as deserialize, without the finally block. A ByteArrayInputStream holds
	 * no system resource.
	 */
	private static Object deserializeLenient(byte[] bytes)
	{
        if (bytes == null)
        {
            return null;
        }
        Object result = null;
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            result = ois.readObject();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            result = bytes;
        }
        catch (EOFException e)
        {
            result = bytes;
        }
        catch (InvalidClassException e)
        {
	        e.printStackTrace();
	        result = bytes;
        }
        catch (StreamCorruptedException e)
        {
	        e.printStackTrace();
	        result = bytes;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = bytes;
        }

        return result;
	}


    /**
     * 判断一个byte[]是否已经被序列化过了。如果该byte[]为null或长度小于4，返回false
     * 
     * @param serializedBytes
     * @return true 已被序列化，false 未被序列化
     */
    public static boolean isSerialized(byte[] serializedBytes)
    {
        // Fewer than 4 bytes cannot hold the magic number and version that make up the stream
        // header.
        if (serializedBytes == null || serializedBytes.length < 4)
        {
            return false;
        }
        // Check with the first 4 bytes
        int b0 = serializedBytes[0] & 0xff;
        int b1 = serializedBytes[1] & 0xff;
        int b2 = serializedBytes[2] & 0xff;
        int b3 = serializedBytes[3] & 0xff;
        // Masking with 0xff stops sign extension. Example: bytes AC ED give b0=172 and b1=237, and
        // (172<<8)+237 = 44269 = 0xACED. The short cast makes that negative, but the constant on
        // the other side of the comparison is cast the same way, so they match.
        short short0 = (short) ((b0 << 8) + b1);
        short short1 = (short) ((b2 << 8) + b3);

        // 0xACED and 0x0005 are the standard Java serialization stream magic and stream version.
        if (short0 == (short) 0xACED && short1 == (short) 0x0005)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    private static String readPackageName(byte[] serializedBytes)
    {
        String iname;
        // Byte 4 is the first type code after the header; 116 (0x74) is the serialization code for
        // a String, which maps to "java.lang".
        int tag = serializedBytes[4];
        if (tag == 116)
        {
	        iname = String.class.getPackage().getName();
            // the serialized bytes is a string
        }
        else
        {
            // Assumes an object record: the class-name length comes from byte 7 (only the low
            // length byte) and the name starts at byte 8. The result is a full class name, and
            // "[L" is stripped, so "[Ljava.lang.String;" becomes "java.lang.String;".
            byte[] buf = new byte[serializedBytes[7]];
            System.arraycopy(serializedBytes, 8, buf, 0, serializedBytes[7]);
            iname = new String(buf); // the full name of the class
            if (iname.indexOf("[L") != -1)
            {
                iname = iname.substring(2);
            }
        }
        return iname;
    }
    private static String getPackageName(Class object)
    {
        String iname;
        Class clazz = object.getClass();
        if (!clazz.isArray())
        {
           iname = clazz.getPackage().getName();
        }
        else
        {
            // Primitive component types such as int have no Package, so their arrays are reported
            // as "java.lang".
            if (clazz.getComponentType().getPackage() == null)
            {
                iname = "java.lang";
            }
            else
            {
                iname = clazz.getComponentType().getPackage().getName();
            }
        }
        return iname;
    }
    /**
     * Returns true on the first list entry found inside the name; for example, "java.util" matches
     * "java".
     */
    private static boolean matchesKnownPackage(String packageName)
    {
        boolean isresult = false;
	    for (String pName : knownPackagePrefixes)
	    {
            int i = packageName.indexOf(pName);
            if (i != -1)
            {
	            isresult = true;
                break;
            }
        }
        return isresult;
    }
    /**
     * Repeats readPackageName then matchesKnownPackage inline and gives the same result.
     */
    private static boolean isKnownPackage(byte[] serializedBytes)
    {
        String iname;
        int tag = serializedBytes[4];

        if (tag == 116)
        {
	        iname = String.class.getPackage().getName();
            // the serialized bytes is a string
        }
        else
        {
            byte[] buf = new byte[serializedBytes[7]];
            System.arraycopy(serializedBytes, 8, buf, 0, serializedBytes[7]);
            iname = new String(buf); // the full name of the class
            if (iname.indexOf("[L") != -1)
            {
                iname = iname.substring(2);
            }
        }
	    String packageName = iname;
        boolean isresult = false;
	    for (String pName : knownPackagePrefixes)
	    {
            int i = packageName.indexOf(pName);
            if (i != -1)
            {
	            isresult = true;
                break;
            }
        }
        return isresult;
    }

    /**
     * 将object序列化成byte[]，如果源object为null，返回null
     * 
     * @param object
     *            待序列化的object
     */
	public static byte[] serialize(Object object)
	{
        if (object == null)
        {
            return null;
        }
        else if (object instanceof String)
        {
	        // The result carries no serialization header, so passing it to deserialize returns
	        // these bytes unchanged rather than a String.
	        String encoding = "UTF-8";
	        try
	        {
		        return String.valueOf(object).getBytes(encoding);
	        }
	        catch (UnsupportedEncodingException e)
	        {
		        // If the encoding is unsupported, control falls out of this branch and the String
		        // is object-serialized below.
		        e.printStackTrace();
	        }
        }
        else if (object instanceof byte[] && !isSerialized((byte[]) object))
        {
            // The same reference is returned. A byte[] that already has the header is serialized
            // again, so deserialize later yields that inner array.
            return (byte[]) object;
        }

        byte[] serialized = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            serialized = bos.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                bos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        // Stays null when writing fails, for example with NotSerializableException.
        return serialized;
	}

	/**
	 * Has no String or byte[] shortcuts. On a write error it still returns whatever bytes were
	 * collected, including the header written by the ObjectOutputStream constructor, instead of
	 * null.
	 */
	private static byte[] serializeQuietly(Object object)
	{
        if (object == null)
        {
            return null;
        }

        byte[] buf = null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try
        {
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(object);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        buf = bo.toByteArray();
        return buf;
	}


    /**
     * Returns basic values from copyBasicValue. Otherwise it deep-copies by writing and re-reading
     * the object; exceptions reach the caller.
     */
    private static Object cloneWithLoader(ClassLoader classLoader, Object object) throws IOException,
        ClassNotFoundException
    {
        Object obj = copyBasicValue(object);
        if(obj!=null)
            return obj;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        // Flushing and closing push ObjectOutputStream's internal buffer into baos before
        // toByteArray reads it.
        oos.flush();
        oos.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object ret = ois.readObject();
        return ret;
    }
    private static Object copyBasicValue(Object object) throws IOException,
            ClassNotFoundException
    {
	    // String and the wrapper types are immutable, so the same instance is returned.
	    if (basicTypes.contains(object.getClass()))
        {
	        return object;
        }
        // getComponentType is non-null only for arrays. For example, int[]{1,2} becomes a new
        // int[2] filled through reflective get/set. Any other object yields null, which tells
        // cloneWithLoader to serialize.
        Class c = object.getClass().getComponentType();
        if (c != null && basicTypes.contains(c))
        {
            int len = Array.getLength(object);
            Object ret = Array.newInstance(c, len);
            for (int i = 0; i < len; i++)
            {
                Array.set(ret, i, Array.get(object, i));
            }
           return ret;
        }
        return null;
    }
}
