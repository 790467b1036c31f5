import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Java high level sound player 
final class SoundPlayer {

	// If false, SoundPlayer is disabled
	boolean enabled;
	// The Vector of player objects
	Vector players;

	

	public SoundPlayer(boolean e) {
		enabled		= e;
		players		= new Vector();
		
	}

	// Load a sound from a file
	public final int load(String filename, String format){
		// The player identifier
		int ident = players.size();	
		
		Player playerObj = null;
		InputStream is = null;
		try{
			if ((is= getClass().getResourceAsStream(filename)) == null){
				return -1;
			} 
			// Load the player
			playerObj = Manager.createPlayer(is, format);
			// Realize the player
			playerObj.realize();
			// Prefetching at load time acquires the resources up front, so start() later has less
			// to do.
			playerObj.prefetch();
			// Add it to the vector
			players.addElement(playerObj);
			return ident;
		}catch(Exception e){
			// A sound that fails to load releases its player and stream
			try{
				if(playerObj != null)
					playerObj.close();
				is.close();
			}catch(Exception ignored){
			}
			return -1;
		}
	}
	
	// Play a sound
	public final void play(int ident,int loops){
		// Disabling blocks only play; stop and stopAll still work.
		if(!enabled)
			return;
		// Not loaded
		if(ident==-1)
			return;
		if(ident >= players.size())
			return;
		
		// Stop all previous players
		stopAll();
		
		try{
			Player p;
			p =(Player)( players.elementAt(ident));
			if(p !=null){
				p.prefetch();
				// Per the MMAPI rules, -1 loops forever and 0 throws, which the catch below
				// swallows.
				p.setLoopCount(loops);
				p.start();
			}
			
		}catch(Exception e){
			// Do nothing
		}
	}

	
	public final void stopAll(){
		for(int i=0; i < players.size(); i++)
			stop(i);
	}

	public final void stop(int ident){
		// Not loaded
		if(ident==-1)
			return;
		if(ident >= players.size())
			return;
					
			
		try{
			Player p;
			p = (Player)(players.elementAt(ident));
			
			if(p !=null)
				p.stop();
		}catch(Exception e){
			// Do nothing
		}
	}	
}
