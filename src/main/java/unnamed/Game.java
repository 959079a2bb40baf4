package unnamed;

/**
 * The game's clock: Sprite.currentTimeTicks reads fixedTime, and -1 there means wall time.
 */
public class Game
{
	public static Game current = new Game();
	public long fixedTime = -1;
}
