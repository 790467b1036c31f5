import javax.microedition.lcdui.Graphics;

// The rotating menu
public final class MenuCarousel
{
	// Current displayed node
	TreeNode current;
	// Used if the screen is animating
	TreeNode previous;
	// Is animating?
	byte animating;
	// Used to contain an idle node
	TreeNode idleNode=new TreeNode();
	int slideDirection;
	int slideProgress;
	
	public MenuCarousel(GameScreen parent)
	{
		
		// Initial state
		current=null;
	}
	
	// Start the specified selection menu node
	public final int navigate(int direction)
	{
		// Validate, return if the menu isn't set
		if(current==null)
			return 0;
		// Input is ignored until the slide finishes.
		if(animating==1)
			return 0;
			
		// Move left
		if(direction==1)
		{
			TreeNode parent=current.parent;
			int index=parent.children.indexOf(current);
			// Highlight the previous node
			index--;
			// Loop
			if(index==-1)
				index=parent.children.size()-1;
			// Move
			previous=current;
			current=(TreeNode)parent.children.elementAt(index);
			animating=1;
			slideDirection=-1;
			// 65536 is a full screen slide in 16.16; animate takes off 2 per tick, so the slide
			// lasts 32768 ticks in total.
			slideProgress=65536;
		}	
		
		// Move right
		if(direction==0)
		{
			TreeNode parent=current.parent;
			int index=parent.children.indexOf(current);
			// Highlight the next node
			index++;
			// Loop
			if(index==parent.children.size())
				index=0;
			// Move
			previous=current;
			current=(TreeNode)parent.children.elementAt(index);
			animating=1;
			slideDirection=1;
			slideProgress=65536;
		}	

		// Select
		if(direction==2)
		{
			// Return
			if(current.code==-1)
			{
				current=current.parent;
				return 0;
			}	
			// Submenu
			if(current.code==1)
			{
				// Go the first submenu
				current=(TreeNode)current.children.elementAt(0);
				return 0;
			}	
			if(current.code==-2)
				return 0;
			return current.code;	
		}
		return 0;
	}
	
	public final void draw(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		g.setColor(0xFFFFFF);
		g.drawString(current.parent.label,88,170,Graphics.TOP|Graphics.HCENTER);
		if(current.code==-2)
			g.setColor(0x663636);
		else	
			g.setColor(0xF7A975);
		if(animating==0)	
			g.drawString("< "+current.label+" >",88,190,Graphics.TOP|Graphics.HCENTER);
		else
		{
			// Pixel offset shrinking from 176 to 0, e.g. progress 32768 gives 88; the previous
			// label sits one screen width behind.
			int dl=(slideProgress*176>>16)*slideDirection;
			g.setColor(0x7F7F7F);
			g.drawString("< "+current.label+" >",88+dl,190,Graphics.TOP|Graphics.HCENTER);
			g.drawString("< "+previous.label+" >",88+dl-(176*slideDirection),190,Graphics.TOP|Graphics.HCENTER);
		}	
		return;
	}
	
	// Control animation
	public final void animate(int ticks)
	{
		if(animating==1)
		{
			slideProgress-=ticks*2;
			// Progress may go below 0; navigate resets it before the next slide.
			if(slideProgress<=0)
				animating=0;
			
		}	
		return;
	}

}
