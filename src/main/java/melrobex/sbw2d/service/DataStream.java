/*
 * Wraps a socket in data streams and frames messages as a request byte followed by fields, with a
 * lock so that threads writing to the same client do not interleave messages. A sender calls
 * postRequest, which takes the lock, writes its fields, and then calls endRequest to release it.
 * Streamable objects travel as a presence flag followed by their static and/or dynamic parts, and
 * strings travel as UTF-16 chars ended by char 0.
 */
package melrobex.sbw2d.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DataStream
{
	private DataOutputStream 	out;
	private DataInputStream 	in;
	private Lock				lock = new ReentrantLock();
	
	public DataStream(Socket socket) throws IOException
	{
		this.out 	= new DataOutputStream(socket.getOutputStream());
		this.in 	= new DataInputStream(socket.getInputStream());
	}
	
	/**
	 * Checks only bytes already buffered, so the check never blocks.
	 */
	public boolean isPendingRequest() throws IOException
	{
		if(in.available() > 0) return true;
		return false;
	}

	public void postObject(Object object) throws IOException
	{
		// A null object is sent as just the terminator, which the receiver reads as an empty
		// string.
		if(object != null)
			out.writeChars(object.toString());

		out.writeChar(0);						//terminals char
	}
	
	/**
	 * Reads chars until the first char 0, so a string with an embedded char 0 arrives cut at that
	 * point.
	 */
	public String getObject() throws IOException
	{
		char input;
		String string = "";
		
		while(true)
		{
			input = in.readChar();
			
			if(input == 0)						//terminals char
				return string;
			
			string += input;
		}
	}
	
	public void postRequest(byte request) throws IOException
	{
		// The lock stays held until endRequest, so every write up to then belongs to this one
		// message; the holder can be the calling thread only, because a ReentrantLock cannot be
		// unlocked by another thread.
		lock.lock();
		
		try
		{
			out.writeByte(request);
		}
		catch(IOException e)
		{
			// If the request byte cannot be written, the lock is released here, since the caller's
			// endRequest will not run after the exception.
			lock.unlock();
			throw e;
		}
	}
	
	public byte getRequest() throws IOException
	{
		return in.readByte();
	}
	
	public void endRequest()
	{
		lock.unlock();
	}
	
	public void postStatic(Streamable object) throws IOException
	{
		// The flag is written before the body, so the receiver's get methods can return null
		// without reading any further.
		if(object == null) out.writeBoolean(false);
		else
		{
			out.writeBoolean(true);
			object.postStatic(this);
		}
	}
	
	public void postDynamic(Streamable object) throws IOException
	{
		if(object == null) out.writeBoolean(false);
		else
		{
			out.writeBoolean(true);
			object.postDynamic(this);
		}
	}
	
	public void post(Streamable object) throws IOException
	{
		if(object == null) out.writeBoolean(false);
		else
		{
			out.writeBoolean(true);
			// Both parts are sent static first, and get() reads them in that same order.
			object.postStatic(this);
			object.postDynamic(this);
		}
	}
	
	/**
	 * Fills the given object in place and returns it, or returns null when the sender flagged
	 * null.
	 */
	public Streamable getStatic(Streamable object) throws IOException
	{
		if(in.readBoolean())
		{
			object.getStatic(this);
			
			return object;
		}
		
		return null;
	}
	
	public Streamable getDynamic(Streamable object) throws IOException
	{
		if(in.readBoolean())
		{
			object.getDynamic(this);
			
			return object;
		}
		
		return null;
	}
	
	public Streamable get(Streamable object) throws IOException
	{
		if(in.readBoolean())
		{
			object.getStatic(this);
			object.getDynamic(this);
			
			return object;
		}
		
		return null;
	}
	
	public void writeBoolean(boolean o) throws IOException
	{
		out.writeBoolean(o);
	}

	public void writeByte(byte o) throws IOException
	{
		out.writeByte(o);
	}

	public void writeBytes(String o) throws IOException
	{
		out.writeBytes(o);
	}

	public void writeChar(int o) throws IOException
	{
		out.writeChar(o);
	}

	public void writeChars(String o) throws IOException
	{
		out.writeChars(o);
	}

	public void writeDouble(double o) throws IOException
	{
		out.writeDouble(o);
	}

	public void writeFloat(float o) throws IOException
	{
		out.writeFloat(o);
	}

	public void writeInt(int o) throws IOException
	{
		out.writeInt(o);
	}

	public void writeLong(long o) throws IOException
	{
		out.writeLong(o);
	}

	public void writeShort(int o) throws IOException
	{
		out.writeShort(o);
	}

	public void writeUTF(String o) throws IOException
	{
		out.writeUTF(o);
	}

	public boolean readBoolean() throws IOException
	{
		return in.readBoolean();
	}

	public byte readByte() throws IOException
	{
		return in.readByte();
	}

	public char readChar() throws IOException
	{
		return in.readChar();
	}

	public double readDouble() throws IOException
	{
		return in.readDouble();
	}

	public float readFloat() throws IOException
	{
		return in.readFloat();
	}

	public int readInt() throws IOException
	{
		return in.readInt();
	}

	public long readLong() throws IOException
	{
		return in.readLong();
	}

	public short readShort() throws IOException
	{
		return in.readShort();
	}

	public int readUnsignedByte() throws IOException
	{
		return in.readUnsignedByte();
	}

	public int readUnsignedShort() throws IOException
	{
		return in.readUnsignedShort();
	}

	public String readUTF() throws IOException
	{
		return in.readUTF();
	}
}
