// Plays the animations (sequences) of one SpriteSheet on the game's screen.
public final class Panel
{
	public SpriteSheet sheet;
	// current animation, -1 = none
	public int index = -1;
	// current entry of the animation
	public int frame;
	// loop the animation; a one-shot holds its last entry
	public boolean looping;
	// no one-shot is playing
	public boolean idle;
	public boolean ready;
	public int x;
	public int y;
	// ticks spent on the current entry
	public int time;
	// the last animation selected, kept while index is reset to -1
	public int last = -1;

	public Panel(SpriteSheet s)
	{
		sheet = s;
	}

	public final void setIndex(int anim)
	{
		if(anim != index)
		{
			// Selecting the looping animation that plays already keeps its timing.
			if(!(looping && anim == last))
			{
				frame = 0;
				time = 0;
			}
			index = anim;
			last = anim;
			// A looping animation counts as idle at once, a one-shot only at its end; set looping
			// before calling.
			idle = ready = looping;
		}
	}

	public final void setPosition(int px, int py)
	{
		x = px;
		y = py;
	}

	// Draws the current entry at (x, y), then advances it; a looping animation goes back to
	// entry loopFrom at its end.
	public final void draw(int loopFrom, int unused1, int unused2, boolean advance)
	{
		if(index < 0 || sheet == null || sheet.sequenceStart == null || index >= sheet.sequenceStart.length)
			return;
		int length = sheet.sequenceLengths[index];
		if(length <= 0)
			return;
		// Clamps a frame left beyond the end of a shorter animation.
		if(frame >= length)
			frame = length - 1;
		sheet.drawSequenceFrame(ResourceLoader.mainGraphics, index, frame, x, y);
		if(!advance)
			return;
		// Each entry has five values; the second is its duration in ticks, taken as at least 1.
		int duration = sheet.sequenceData[(sheet.sequenceStart[index] + frame) * 5 + 1];
		if(++time < (duration > 0 ? duration : 1))
			return;
		time = 0;
		if(++frame >= length)
		{
			if(looping)
				frame = loopFrom < length ? loopFrom : 0;
			else
				frame = length - 1;
			idle = ready = true;
		}
	}
}
