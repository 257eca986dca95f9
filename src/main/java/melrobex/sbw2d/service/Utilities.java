package melrobex.sbw2d.service;

import melrobex.sbw2d.game.Player;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.opengl.Texture;
import org.newdawn.slick.opengl.TextureLoader;

public final class Utilities
{
	public static int debugLevel = 0;
	
	//Index of the first null slot, a null slot is appended when there is none
	public static int firstEmpty(ArrayList<?> list)
	{
		int i = list.indexOf(null);
		
		if(i == -1)
		{
			list.add(null);
			i = list.size() - 1;
		}
		
		return i;
	}
	
	public static int emptySpaces(ArrayList<?> list)
	{
		int spaces = 0;
		
		for(Object element: list)
			if(element == null)
				spaces++;
		
		return spaces;
	}
	
	//Appends null slots until slot i exists
	public static void ensureValid(ArrayList<?> list, int i)
	{
		while(list.size() <= i)
			list.add(null);
	}
	
	//Texture of "res/<file>", null when it can't be read
	public static Texture loadTexture(String file, String type)
	{
		try
		{
			FileInputStream stream = new FileInputStream("res/" + file);
			Texture texture = TextureLoader.getTexture(type, stream);
			
			stream.close();
			return texture;
		}
		catch(IOException e)
		{
			return null;
		}
	}
	
	//Puts the world point (x, y) on screen, with mainPlayer at the window's centre
	public static void globalTranslate(Player mainPlayer, double x, double y)
	{
		GL11.glTranslated(Display.getWidth() / 2 + x - mainPlayer.x, Display.getHeight() / 2 + y - mainPlayer.y, 0);
	}
	
	public static void renderRect(double left, double right, double top, double bottom, double texLeft, double texRight, double texTop, double texBottom)
	{
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2d(texLeft, texTop);
		GL11.glVertex2d(left, top);
		GL11.glTexCoord2d(texRight, texTop);
		GL11.glVertex2d(right, top);
		GL11.glTexCoord2d(texRight, texBottom);
		GL11.glVertex2d(right, bottom);
		GL11.glTexCoord2d(texLeft, texBottom);
		GL11.glVertex2d(left, bottom);
		GL11.glEnd();
	}
}
