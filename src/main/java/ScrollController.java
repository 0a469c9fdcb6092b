/**
 * Scrolls a text child vertically at 50 pixels per second while a direction key is held, between 0
 * and -range, where range is how many pixels the text is taller than its box. Children arrive
 * through event 301, key events set a direction bit, release events clear it, and update moves the
 * text and sets or clears bit 2 on the top and bottom markers at the ends.
 */
public final class ScrollController extends LevelScene
{
	private WrappedText track;
	private int textId;
	private int titleId;
	private int subPixel;
	private int position;
	private int range;
	private AnimatedSprite topItem;
	private AnimatedSprite bottomItem;

	public ScrollController(int textId, int titleId)
	{
		super(368722);
		this.textId = textId;
		this.titleId = titleId;
	}

	// Generic event dispatcher.
	public final boolean handleEvent(GameObject caller, int event, Object param, int arg)
	{
		switch(event)
		{
			case 0:
			case 304:
			{
				AppNFL2006 app = AppNFL2006.instance;
				app.setLeftText(259);
				app.setRightText(-1);
				break;
			}

			case 4:
				flags &= -12289;
				if(arg == 65792)
				{
					flags |= 4096;
					break;
				}
				if(arg == 32772)
				{
					flags |= 8192;
				}
				break;

			case 5:
			case 7:
				flags &= -12289;
				subPixel = 0;
				break;

			default:
				break;

			case 301:
				GameObject child;
				if((child = (GameObject)param).type == 1)
				{
					track = (WrappedText)child;
					track.setTextId(textId);
					// Full text height, lineCount lines of font height plus one pixel, minus the
					// box height, converted from 20.12 fixed point to pixels; a negative result
					// means the text fits.
					range = (track.lineCount * (track.font.sizeY + 4096) - track.sizeY) >> 12;
					if(range < 0)
					{
						range = 0;
					}
				}
				else if(child.type == 1000)
				{
					((WrappedText)param).setTextId(titleId);
				}
				else if(child.type == 4)
				{
					topItem = (AnimatedSprite)param;
				}
				else if(child.type == 5)
				{
					bottomItem = (AnimatedSprite)param;
					bottomItem.flags &= -3;
				}

				// When the text fits, both markers have bit 2 cleared.
				if(child.type >= 4 && child.type <= 5 && range == 0)
				{
					((AnimatedSprite)param).clearFlag(2);
					break;
				}
				break;
		}
		return super.handleEvent(caller, event, param, arg);
	}

	// Scrolls the text while a direction flag is set.
	public final void update(int delta)
	{
		// Advances 50 pixels per second in 20.12 fixed point, carrying the fraction in subPixel: a
		// 30 ms step gives 6144, so 1 pixel moves and 2048 carries over.
		int step = (delta * 50 << 12) / 1000 + subPixel;
		if((flags & 4096) != 0)
		{
			position -= step >> 12;
			subPixel = step & 4095;
			if(position <= -range)
			{
				position = -range;
				subPixel = 0;
				flags &= -12289;
				topItem.flags &= -3;
			}
			else
			{
				bottomItem.flags |= 2;
			}
			track.setOffset(0, position);
			return;
		}

		if((flags & 8192) != 0)
		{
			position += step >> 12;
			subPixel = step & 4095;
			if(position >= 0)
			{
				position = 0;
				subPixel = 0;
				flags &= -12289;
				bottomItem.flags &= -3;
			}
			else
			{
				topItem.flags |= 2;
			}
			track.setOffset(0, position);
		}
	}
}
