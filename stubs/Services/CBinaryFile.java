// Stand-in for the game engine runtime, which is not part of this project: reads an object's stored properties.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CBinaryFile {
	private final ByteBuffer data;

	public CBinaryFile(byte[] bytes) {
		data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort() {
		return data.getShort();
	}

	public int readInt() {
		return data.getInt();
	}
}
