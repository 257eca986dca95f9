/*
 * A blood mark at a world position, drawn as a 32 by 32 textured square centred there. The texture
 * id is looked up by name on the first render and kept for later renders.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Utilities;

import org.lwjgl.opengl.GL11;

public final class BloodSplatt {

	public int x, y;
	private int skin = -1;

	public BloodSplatt(int x, int y) {

		this.x = x;
		this.y = y;

	}

	public void render(Player mainPlayer) {

		GL11.glPushMatrix(); {

			Utilities.globalTranslate(mainPlayer, x, y);

			if (skin != -1) {

				ResourcesManager.getTexture(skin).bind();

			} else {

				skin = ResourcesManager.getTexture("blood.png");

			}

			Utilities.renderRect(-16, 16, -16, 16, 0, 1, 0, 1);

		} GL11.glPopMatrix();

	}

}
