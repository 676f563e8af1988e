/*
 * Turns objects into bytes and back, and copies them. serialize writes Strings as UTF-8, passes
 * plain byte arrays through unchanged, and uses Java serialization for anything else. deserialize
 * reads bytes back through a commons-io ValidatingObjectInputStream, which resolves only the
 * classes and name patterns it accepts. isSerializedStream checks the four-byte Java stream
 * header. The private helpers read the first class name from such a stream and match it against
 * the shared allowedPrefixes list. All methods are static, and the only shared state is the two
 * lookup tables filled once at class load.
 */
package com.renronia.container.protocol.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.sql.rowset.serial.SerialJavaObject;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;

public final class SafeSerialization
{
	/**
	 * Types copied without serialization. The primitive entries never match source.getClass() but
	 * do match array component types, so int[] is copied directly while short[] or char[] are not
	 * listed.
	 */
	private static Set<Class> simpleTypes = new HashSet();
	
	static {
		simpleTypes.add( String.class );
		simpleTypes.add( byte.class );
		simpleTypes.add( int.class );
		simpleTypes.add( float.class );
		simpleTypes.add( double.class );
		simpleTypes.add( long.class );
		simpleTypes.add( boolean.class );
		
		simpleTypes.add( Byte.class );
		simpleTypes.add( Integer.class );
		simpleTypes.add( Float.class );
		simpleTypes.add( Double.class );
		simpleTypes.add( Long.class );
		simpleTypes.add( Boolean.class );
	}
	
	// package name 代表需要过滤的包
	private static String[] allowedPrefixes = { "[B", "org.w3c.dom", "org.apache.tuscany.sdo.impl", "com.dc.eai.data", "com.dc.esb.nm" };
	
	public static Object deserialize( byte[] data )
	{
		if( data == null )
			return null;
		
	    Object ret = null;
	    
	    ByteArrayInputStream bais = null;
	    ValidatingObjectInputStream ois = null;
	    
	    try {
	    	bais = new ByteArrayInputStream( data );
	    	
	        ois = new ValidatingObjectInputStream( bais );
	    	// Any class outside this list or the prefix patterns makes readObject throw
	    	// InvalidClassException, which lands in its catch below and yields null.
	    	ois.accept( SerialJavaObject.class, String.class, Number.class, Byte.class, Integer.class, Float.class, Double.class, Long.class, Boolean.class, HashMap.class );
	    	for( String pName : allowedPrefixes ) {
	    		// Patterns are wildcards, so "[B*" accepts byte arrays and the others accept
	    		// classes whose names start with those package names.
	    		ois.accept( pName + "*" );
	    	}
	    	
	        ret = ois.readObject();

	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    } catch (EOFException e) {
	        ret = data;
	    } catch (InvalidClassException e) {
	        e.printStackTrace();
	    } catch (StreamCorruptedException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	        ret = data;
	    } finally {
    		if( bais != null ) {
    		    try {
    		    	bais.close();
    		    } catch (IOException e) {
    		        e.printStackTrace();
    		    }    			
    		}
    		
	        if( ois != null ) {
	            try {
	            	ois.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }	    		
	        }
	    }

	    return ret;		
	}
	
	private static Object deserializeInternal( byte[] data )
	{
		if( data == null )
			return null;
		
	    Object ret = null;
	    
	    ByteArrayInputStream bais = null;
	    ValidatingObjectInputStream ois = null;
	    
	    try {
	    	bais = new ByteArrayInputStream( data );
	    	
	        ois = new ValidatingObjectInputStream( bais );
	    	// Only SerialJavaObject is accepted here, so Strings, numbers and the prefix patterns
	    	// allowed by deserialize are rejected.
	    	ois.accept( SerialJavaObject.class );
	    	
	        ret = ois.readObject();

	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    } catch (EOFException e) {
	        ret = data;
	    } catch (InvalidClassException e) {
	        e.printStackTrace();
	    } catch (StreamCorruptedException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	        ret = data;
	    } finally {
    		if( bais != null ) {
    		    try {
    		    	bais.close();
    		    } catch (IOException e) {
    		        e.printStackTrace();
    		    }    			
    		}
    		
	        if( ois != null ) {
	            try {
	            	ois.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }	    		
	        }
	    }

	    return ret;		
	}	
	
	public static boolean isSerializedStream( byte[] buffer )
	{
		boolean isresult = false;
		
		if( buffer == null ) {
			return isresult;
		}
		
		if( buffer.length < 4 ) {
			return isresult;
		}
		
		// Masking with 0xff turns each signed byte into 0..255 before shifting.
		int ch1_ = buffer[ 0 ] & 0x000000ff;
		int ch2_ = buffer[ 1 ] & 0x000000ff;
		int ch3_ = buffer[ 2 ] & 0x000000ff;
		int ch4_ = buffer[ 3 ] & 0x000000ff;

		// For a buffer starting AC ED 00 05, v1_ is 0xACED cast to short, which equals the
		// negative short STREAM_MAGIC, and v2_ is 5, so the result is true.
		short v1_ = (short) ( ( ch1_ << 8 ) + ch2_ );
		short v2_ = (short) ( ( ch3_ << 8 ) + ch4_ );
		
		isresult = ( ( v1_ == ObjectStreamConstants.STREAM_MAGIC ) && ( v2_ == ObjectStreamConstants.STREAM_VERSION ) );
		return isresult;
	}
	
	private static String readClassPackage( byte[] buffer )
	{
		String result;
		
		// 116 == TC_STRING
		byte tc_ = buffer[ 4 ];
		// Byte 4 is the first type code after the header. A top-level String is reported as
		// java.lang without parsing any name.
		if( tc_ == ObjectStreamConstants.TC_STRING ) {
			result = String.class.getPackage().getName();
		}
		else {
			byte t = 0;
			int v = 0;
			
			// In the serialization format, byte 5 is TC_CLASSDESC and bytes 6 and 7 hold the name
			// length. So this reads only the low length byte, and the name starts at offset 8. The
			// buffer must hold the whole name or arraycopy throws.
			t = buffer[ 7 ];
			v = t;
			
			byte[] tmp = new byte[ v ];
			System.arraycopy( buffer, 8, tmp, 0, tmp.length );
			
			result = new String( tmp );
			// An object-array name such as "[Lcom.x.Y;" loses its leading "[L" but keeps the
			// trailing ";".
			if( result.indexOf( "[L" ) != -1 ) {
				result = result.substring( 2 );
			}
		}
		
		return result;
	}
	
	private static String packageNameOf( Class object )
	{
		Class type = object.getClass();
		
		String pName;
		// Array types take the package of their component. A primitive component has no package
		// and is reported as java.lang.
		if( !type.isArray() ) {
			pName = type.getPackage().getName();
		}
		else {
			if( type.getComponentType().getPackage() == null ) {
				pName = "java.lang";
			}
			else {
				pName = type.getComponentType().getPackage().getName();
			}
		}
		
		return pName;
	}
	
	private static boolean isAllowedPackage( String packageName )
	{
		boolean isresult = false;
		
		int indexOf = -1;
		for( String pName : allowedPrefixes ) {
			// A prefix found anywhere in the name counts, not only at its start. The first hit
			// ends the loop.
			if( ( indexOf = packageName.indexOf( pName ) ) != -1 ) {
				isresult = true;
				break;
			}
		}
		
		return isresult;
	}
	
	/**
	 * Does the readClassPackage parsing and the isAllowedPackage check in one pass. The caller
	 * must first make sure the buffer holds a serialization header followed by a full class name.
	 */
	private static boolean isAllowedStream( byte[] buffer )
	{
		boolean isresult = false;
		
		byte[] data = buffer;
		
		String name;
		
		byte tc_ = data[ 4 ];
		if( tc_ == ObjectStreamConstants.TC_STRING ) {
			name = String.class.getPackage().getName();
		}
		else {
			byte t = 0;
			int v = 0;
			
			t = data[ 7 ];
			v = t;
			
			byte[] tmp = new byte[ v ];
			System.arraycopy( data, 8, tmp, 0, tmp.length );
			
			name = new String( tmp );
			if( name.indexOf( "[L" ) != -1 ) {
				name = name.substring( 2 );
			}
		}
		
		String packageName = name;
		
		int indexOf = -1;
		for( String pName : allowedPrefixes ) {
			if( ( indexOf = packageName.indexOf( pName ) ) != -1 ) {
				isresult = true;
				break;
			}
		}
		
		return isresult;
	}
	
	public static byte[] serialize( Object object )
	{
		if ( object == null ) {
			return null;
		}
		
		// Strings become UTF-8 bytes rather than a serialized String. If the encoding lookup
		// failed, control would fall through to Java serialization below.
		if ( object instanceof String ) {
			String enc = "UTF-8";
			
			try {
				return( (String)object ).getBytes( enc );
			}
			catch( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}
		}
		else if( object instanceof byte[] ) {
			// A byte array that already begins with the serialization header is itself serialized.
			// deserialize then returns that array, which "[B" allows, instead of reading its
			// contents as a stream.
			if( !isSerializedStream( (byte[])object ) ) {
				return (byte[])object;
			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] ret = null;

		try
		{
		    ObjectOutputStream os = new ObjectOutputStream( bos );
		    os.writeObject( object );
		    ret = bos.toByteArray();
		}
		catch ( IOException e ) {
		    e.printStackTrace();
		}
		finally {
   		    try {
		        bos.close();
		    } catch ( IOException e ) {
		        e.printStackTrace();
		    }
		}

		return ret;
	}
	
    private static byte[] serializeSilently( Object buffer )
    {
        if ( buffer == null ) {
              return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try
        {
            ObjectOutputStream os = new ObjectOutputStream( bos );
            os.writeObject( buffer );
        } 
        catch ( IOException e ) {
        	e.printStackTrace();
        }

        // Returns whatever bytes were written, even after a failure, so a failed write can yield
        // just the stream header rather than null.
        return bos.toByteArray();
    }	
	
	private static Object copyObject( final ClassLoader tccl, Object source ) throws IOException, ClassNotFoundException
	{
		Object ret = null;
		
		// Simple types are returned as the same instance.
		if( simpleTypes.contains( source.getClass() ) ) {
			ret = source;
		}
		else {
			// getComponentType is null for non-arrays. For an array of a simple type, a new array
			// of the same length is filled element by element.
			Class type = source.getClass().getComponentType();
			if( type != null && simpleTypes.contains( type ) ) {
				int len = Array.getLength( source );
				ret = Array.newInstance( type, len );
				
				for( int i = 0; i < len; i++ ) {
					Array.set( ret, i, Array.get( source, i ) );
				}
			}
		}
		
		if( ret != null ) {
			return ret;
		}
		
		// Other objects are copied by writing them out and reading them back, which gives new
		// instances. The read accepts only SerialJavaObject.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream( baos );
	    oos.writeObject( source );
	    oos.flush();
	    oos.close();
	
		ByteArrayInputStream bais = new ByteArrayInputStream( baos.toByteArray() );
		
		ValidatingObjectInputStream ois = new ValidatingObjectInputStream( bais );
		ois.accept( SerialJavaObject.class );
		
		return ois.readObject();
	}
	
	/**
	 * Same fast paths as copyObject, but returns null instead of falling back to serialization.
	 */
	private static Object copySimpleArray( Object source ) throws IOException, ClassNotFoundException
	{
		if( simpleTypes.contains( source.getClass() ) ) {
			return source;
		}
		
		Class type = source.getClass().getComponentType();
		if( type != null && simpleTypes.contains( type ) ) {
			int len = Array.getLength( source );
			Object ret = Array.newInstance( type, len );
			
			for( int i = 0; i < len; i++ ) {
				Array.set( ret, i, Array.get( source, i ) );
			}
			
			return ret;
		}
		
		return null;
	}
}
