import javax.microedition.lcdui.Graphics;

// T9 text input
public final class T9Input 
{
	// Toggles between lower and upper case
	boolean upperCase=false;
	// Maximum allowed input text length
	int maxLength;
	// Key timeout in ticks
	long timeoutTicks=15;
	// Timer for key presses
	long timer;
	// True if a previous key press is pending
	boolean keyPending=false;
	// The current input
	String text;
	// Key characters matrix
	char keyChars[][] ={
						{' ','0'},				//0
						{'.',',','1'},			//1
						{'a','b','c','2'},		//2
						{'d','e','f','3'},		//3
						{'g','h','i','4'},		//4
						{'j','k','l','5'},		//5
						{'m','n','o','6'},		//6
						{'p','q','r','s','7'},	//7
						{'t','u','v','8'},		//8
						{'w','x','y','z','9'}	//9
					};
	// Previous key pressed
	int lastKey;
	int charIndex;
	byte blinkPhase;

	public T9Input(int maxl)
	{
		maxLength=maxl;
		text="";
	}
	
	
	public final void backspace()
	{
		if(text.length()>0)
			text = text.substring(0,text.length()-1);
		return;
	}
	
	public final void draw(Graphics g, int x, int y)
	{
		int width=g.getFont().stringWidth(text);
		// Centred on x 88 by starting half the text width to the left of it.
		g.drawString(text,88-(width>>1),y,0);
		if(text.length()<maxLength)
		{
			// While a key is pending, the last character may still change, so the cursor is hidden
			// unless the text is empty.
			if((!keyPending)||(width==0))
			{
				// blinkPhase cycles 0 to 4, so the cursor shows on 2 of every 5 draws.
				if(blinkPhase < 2)
					g.drawString("_",88+(width>>1),y,0);
			}	
		}
		blinkPhase++;
		if(blinkPhase==5)
			blinkPhase=0;
		if(keyPending)
		{
			// The timer counts draw calls; after timeoutTicks draws without a press, the pending
			// character is final.
			timer--;
			if(timer==0)
			{
				keyPending=false;
				charIndex	= 0;
			}
		}
		return;
	}
	
	// Handles a key press, adding a character based on the specified key
	public final void handleKey(int key)
	{
		if(key=='#' || key=='*'|| key == -1)
		{
			if(upperCase)
				upperCase=false;
			else
				upperCase=true;
		}
			
		// Only digit keys add characters; the case toggle keys are all below '0' and return here.
		if((key<'0')||(key>'9'))
			return;
		if(keyPending)
		{
			// The same key again within the timeout replaces the last character with the next one
			// on that key, e.g. '2' pressed three times gives 'c', a fourth gives '2', a fifth
			// wraps to 'a'.
			if(lastKey==key)
			{
				charIndex++;
				if(charIndex==keyChars[key-'0'].length)
					charIndex = 0;
				backspace();
			}
			else
			{
				// A different key starts at its first character and appends.
				charIndex=0;
			}
		}
		keyPending=true;
		timer=timeoutTicks;
		lastKey=key;
		if(text.length() < maxLength)
		{
			// Only letters are shifted to upper case, by subtracting 32; digits and punctuation
			// stay as they are.
			if(upperCase&&(keyChars[key-'0'][charIndex]>='a')&&(keyChars[key-'0'][charIndex]<='z'))
				text=text+(char)(keyChars[key-'0'][charIndex]-('a'-'A'));
			else
				text=text+keyChars[key-'0'][charIndex];
		}
		else
			// A full text takes no character, so none is pending for the next press to replace.
			keyPending=false;
		
		return;
	}
	
	
}
