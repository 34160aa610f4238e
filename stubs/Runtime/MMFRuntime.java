// Stand-in for the game engine runtime, which is not part of this project.
package Runtime;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MMFRuntime extends Activity {
	public static MMFRuntime inst;
	/** Holds the objects' views. */
	public FrameLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst = this;
		container = new FrameLayout(this);
		setContentView(container);
	}
}
