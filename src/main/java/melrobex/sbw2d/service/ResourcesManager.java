/*
 * Sends and receives files from the res directory and caches textures. A transfer is the name as a
 * string, its length as a long, then the raw bytes one by one. Either side refuses paths that
 * resolve outside res. Textures sit in two parallel lists of file names and loaded textures, and
 * the shared index is the texture id handed to callers.
 */
package melrobex.sbw2d.service;

import melrobex.sbw2d.networking.NetworkProtocol;
import melrobex.sbw2d.networking.ResourceDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.newdawn.slick.opengl.Texture;

public final class ResourcesManager
{
	private static ArrayList<Texture>	texturesList 		= new ArrayList<Texture>();
	private static ArrayList<String>	textureFilesList 	= new ArrayList<String>();
	public static Texture				invalidTexture		= null;

	public static void requestResource(DataStream stream, String resourceName) throws IOException
	{
		stream.postRequest(NetworkProtocol.RESOURCE_GET);
		stream.postObject(resourceName);
		stream.endRequest();
	}
	
	//Checks that the file really lies inside the "res" directory
	private static boolean isInsideResources(File file) throws IOException
	{
		// The trailing separator keeps a sibling directory such as "resources" from passing the
		// prefix test; a name like "../x" resolves outside res and is refused.
		String resDir = new File("res").getCanonicalPath() + File.separator;
		
		return file.getCanonicalPath().startsWith(resDir);
	}
	
	public static void uploadResource(DataStream stream, String resource) throws IOException
	{
		File resourceFile = new File("res/" + resource);
		long resourceSize;
		
		// A refused or missing file writes no name, length or bytes.
		if(resourceFile.isAbsolute() || !isInsideResources(resourceFile))
		{
			System.err.println("Client attack detected and rejected!");
			return;
		}
		
		if(resourceFile.isFile())
			resourceSize = resourceFile.length();
		else return;
		
		stream.postObject(resource);
		stream.writeLong(resourceSize);
		
		try(FileInputStream resourceStream = new FileInputStream(resourceFile))
		{
			// Bytes are written one call at a time, exactly resourceSize of them, and the receiver
			// reads that same count.
			for(long i = 0; i < resourceSize; i++)
				stream.writeByte((byte) resourceStream.read());
		}
	}
	
	public static void downloadResource(DataStream stream) throws IOException
	{
		File resourceFile, dir = new File("res");
		String resourceName;
		long resourceSize;
		
		// Creates res if it is absent, so the file can be written.
		if(!dir.isDirectory())
			dir.mkdir();
		
		resourceName = stream.getObject();
		resourceFile = new File("res/" + resourceName);
		resourceSize = stream.readLong();
		
		// The length is already read, but a path outside res makes the program exit before any
		// file is written.
		if(resourceFile.isAbsolute() || !isInsideResources(resourceFile))
		{
			System.err.println("Warning: server attack detected!\nThis server was trying to send you malicious data!\nYou have been disconnected, never trust this server anymore!");
			System.exit(0);
		}
		
		try(FileOutputStream resourceStream = new FileOutputStream(resourceFile))
		{
			for(long i = 0; i < resourceSize; i++)
				resourceStream.write(stream.readByte());
		}
	}
	
	public static boolean isValidResource(String resource) throws IOException
	{
		File resourceFile = new File("res/" + resource);
		
		if(!resourceFile.isFile()) return false;
		return true;
	}
	
	/**
	 * Any failed lookup, such as an id of -1 or past the end, gives invalidTexture.
	 */
	public static Texture getTexture(int textureId)
	{
		try
		{
			return texturesList.get(textureId);
		}
		catch(Exception e)
		{
			return invalidTexture;
		}
	}
	
	public static int getTexture(final String textureFile)
	{
		// A file that is being downloaded right now binds the placeholder and returns -1 without
		// trying to load it.
		if(textureFile.equals(ResourceDownloader.gettingResource))
		{
			if(invalidTexture != null) invalidTexture.bind();
			
			return -1;
		}
		
		//Controlla se la texture è già in lista
		for(int i = 0; i < textureFilesList.size(); i++)
		{
			if(textureFilesList.get(i).equals(textureFile))
			{
				texturesList.get(i).bind();
				
				return i;
			}
		}
		
		//Determina la tipologia dell'immagine (PNG o JPG)
		String fileType, fileFormat = textureFile.substring(textureFile.lastIndexOf('.') + 1, textureFile.length()).toUpperCase();
		
		if(fileFormat.equals("PNG")) fileType = "PNG";
		else if(fileFormat.equals("JPEG") || fileFormat.equals("JPG")) fileType = "JPG";
		else fileType = "";
		
		Texture newTexture = Utilities.loadTexture(textureFile, fileType);
		
		if(newTexture == null)
		{
			// Only the first failing file is recorded for download; the other failures return -1
			// until that download clears the field.
			if(ResourceDownloader.gettingResource == null)
				ResourceDownloader.gettingResource = textureFile;
			
			if(invalidTexture != null) invalidTexture.bind();
			
			return -1;
		}
		
		// Both lists grow together, so the new texture's id is the last index.
		textureFilesList.add(textureFile);
		texturesList.add(newTexture);
		
		return texturesList.size() - 1;
	}
	
	/**
	 * Stores the placeholder under this name, so later lookups find it cached and do not try to
	 * load or download it again.
	 */
	public static void skipTexture(final String textureFile)
	{
		textureFilesList.add(textureFile);
		texturesList.add(invalidTexture);
	}
}
