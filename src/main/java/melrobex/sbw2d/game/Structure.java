/*
 * Holds one map structure (texture name, size, position, rotation and energy) and draws it as a
 * textured rectangle centred on its position. It moves through a DataStream in two parts: a static
 * part with the layout, and a dynamic part with only the energy.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;

import org.lwjgl.opengl.GL11;

public final class Structure implements Streamable {

	public String resourceName = "";
	/**
	 * Texture handle from ResourcesManager; -1 means it has not been fetched yet.
	 */
	private int skin = -1;
	public int width, height;
	/**
	 * Texture coordinate extents; a textureWidth of -1 marks them as not yet computed.
	 */
	private double textureWidth = -1, textureHeight;
	public int energy = 100;
	public int x = 0, y = 0, rot = 0;

	public Structure() {
	}

	public Structure(int width, int height, String resourceName, int energy, int x, int y, int rot) {
		this.width = width;
		this.height = height;
		this.resourceName = resourceName;
		this.energy = energy;
		this.x = x;
		this.y = y;
		this.rot = rot;
	}

	public void render(Player mainPlayer) {
		GL11.glPushMatrix(); {
	
			if (skin != -1) { // se ha già una skin
	
				ResourcesManager.getTexture(skin).bind(); // carica l'immagine precaricata in memoria
	
			} else {
	
				skin = ResourcesManager.getTexture(resourceName); // carica l'immagine e la salva in memoria
	
			}
	
			// The longer side maps to the full texture and the shorter side to its ratio, so the
			// image is not stretched: width 200 and height 100 give textureWidth 1 and
			// textureHeight 0.5. This is computed once per instance.
			if (textureWidth == -1) {
	
				if (width >= height) {
	
					textureWidth = 1;
					textureHeight = (double) height / (double) width;
	
				} else {
	
					textureWidth = (double) width / (double) height;
					textureHeight = 1;
	
				}
	
			}
	
			Utilities.globalTranslate(mainPlayer, x, y);
			
			GL11.glRotated(rot, 0, 0, 1);
			
			// Corners use integer halves, so an odd width of 101 spans -50 to 50.
			Utilities.renderRect(-width / 2, width / 2, -height / 2, height / 2, 0, textureWidth, 0, textureHeight); // renderizza
																							// la
																							// struttura
			
		} GL11.glPopMatrix();

	}

	@Override
	public void postStatic(DataStream stream) throws IOException {

		// getStatic reads these fields in this exact order, so the two methods must change
		// together.
		stream.postObject(resourceName);
		stream.writeInt(width);
		stream.writeInt(height);
		stream.writeInt(x);
		stream.writeInt(y);
		stream.writeInt(rot);

	}

	@Override
	public void postDynamic(DataStream stream) throws IOException {
		
		stream.writeInt(energy);
		
	}

	@Override
	public void getStatic(DataStream stream) throws IOException {
		
		resourceName = stream.getObject();
		width = stream.readInt();
		height = stream.readInt();
		x = stream.readInt();
		y = stream.readInt();
		rot = stream.readInt();

	}

	@Override
	public void getDynamic(DataStream stream) throws IOException {

		energy = stream.readInt();
		
	}

	@Override
	public Streamable newInstance() {
		return new Structure();
	}

}
