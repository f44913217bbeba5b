import javax.microedition.lcdui.Graphics;

/**
One effect slot: many particles in one colour, in Body units, each moved by its
velocity and pulled down by its own gravity until it leaves the game area.
*/

public final class Particle extends GameObject
{
	/// The colour the particles are drawn in.
	private final int color;
	
	/// The live particles: position, velocity, gravity and frame (its size, 1 to 4 pixels).
	int count;
	private final int[] particleX = new int[256];
	private final int[] particleY = new int[256];
	private final int[] speedX = new int[256];
	private final int[] speedY = new int[256];
	private final int[] gravity = new int[256];
	private final int[] frames = new int[256];
	
	public Particle(int color)
	{
		this.color = color;
	}
	
	/// Adds a particle, unless the slot is full.
	public final void spawn(int x, int y, int velX, int velY, int weight, int frame)
	{
		if (count < particleX.length)
		{
			particleX[count] = x;
			particleY[count] = y;
			speedX[count] = velX;
			speedY[count] = velY;
			gravity[count] = weight;
			frames[count] = frame & 3;
			count++;
		}
	}
	
	public final void update()
	{
		for (int index = count - 1; index >= 0; index--)
		{
			particleX[index] += speedX[index];
			particleY[index] += speedY[index];
			speedY[index] += gravity[index];
			
			int screenX = GameScreen.toScreenX(particleX[index] << 5);
			
			if ((GameScreen.toScreenY(particleY[index] << 5) > GameScreen.gameBottom) || (screenX < GameScreen.gameX) || (screenX > GameScreen.gameRight))
			{
				count--;
				particleX[index] = particleX[count];
				particleY[index] = particleY[count];
				speedX[index] = speedX[count];
				speedY[index] = speedY[count];
				gravity[index] = gravity[count];
				frames[index] = frames[count];
			}
		}
	}
	
	public final void render(Graphics g)
	{
		g.setColor(color);
		
		for (int index = 0; index < count; index++)
		{
			g.fillRect(GameScreen.toScreenX(particleX[index] << 5), GameScreen.toScreenY(particleY[index] << 5), frames[index] + 1, frames[index] + 1);
		}
	}
}
