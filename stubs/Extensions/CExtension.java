// Stand-in for the game engine runtime, which is not part of this project: the object that holds an extension.
package Extensions;

import Expressions.CValue;
import Runtime.MMFRuntime;
import android.content.Context;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

public class CExtension {
	public int hoX;
	public int hoY;
	public int hoImgWidth;
	public int hoImgHeight;
	/** The event codes pushed so far, in order; safe to read from any thread. */
	public final List<Integer> pushedEvents = new CopyOnWriteArrayList<>();
	private final Queue<CValue> expParams = new ArrayDeque<>();

	public Context getControlsContext() {
		return MMFRuntime.inst;
	}

	public void pushEvent(int code, int param) {
		pushedEvents.add(code);
	}

	public void setWidth(int width) {
		hoImgWidth = width;
	}

	public void setHeight(int height) {
		hoImgHeight = height;
	}

	/** Sets the parameters of the expression about to be evaluated. */
	public void setExpParams(CValue... params) {
		expParams.clear();
		expParams.addAll(Arrays.asList(params));
	}

	public CValue getExpParam() {
		return expParams.remove();
	}
}
