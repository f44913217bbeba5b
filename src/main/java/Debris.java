/**
A loose piece of terrain that flies and scatters where it lands.
*/

public final class Debris extends Body
{
	public Debris()
	{
		kind = 1;
	}
	
	/// Throws the body back up and to a random side, with strength 256 its full landing speed.
	public final void scatter(int strength)
	{
		int speed = velY * strength >> 8;
		
		velX = random(-speed, speed);
		velY = -speed;
		y = prevY;
	}
}
