/**
Sprite sheets that the engine draws besides GameScreen's own.
*/

public final class Assets
{
	/// The fills of the progress bar, set by GameScreen.loadResources().
	public static SpriteSheet progressSprites;
}
