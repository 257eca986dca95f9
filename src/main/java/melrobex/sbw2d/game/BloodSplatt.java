package melrobex.sbw2d.game;

public final class BloodSplatt {

	public int x, y;

	public BloodSplatt(int x, int y) {

		this.x = x;
		this.y = y;

	}

}
