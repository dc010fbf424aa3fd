package unnamed;

//
// Message: what the selector, a stage or the turn timer hands to the game screen. kind says what
// happened (the sender decides its meaning) and payload is the sender itself.
//
public final class Message {

	public byte kind;
	public Object payload;

	public Message(byte kind, Object payload) {

		this.kind = kind;
		this.payload = payload;
	}
}
