// An input event queued by the canvas and handled on the game thread
public final class GameEvent {
	// 0x10 key pressed, 0x20 key released, 0x30 quit
	int type;
	// The key code, as an Integer
	Object data;

	public GameEvent(int type, Object data) {
		this.type = type;
		this.data = data;
	}
}
