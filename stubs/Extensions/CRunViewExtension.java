// Stand-in for the game engine runtime, which is not part of this project.
package Extensions;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;
import android.view.View;
import android.widget.FrameLayout;

public abstract class CRunViewExtension {
	public static final int REFLAG_DISPLAY = 2;
	public CExtension ho;
	public CRun rh;
	public View view;

	public abstract void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version);

	public abstract void getZoneInfos();

	/** Puts the view into the runtime's layout at ho's position and size; null takes it out. */
	public void setView(View newView) {
		if (view != null) {
			MMFRuntime.inst.container.removeView(view);
		}
		view = newView;
		if (view != null) {
			MMFRuntime.inst.container.addView(view, placement());
		}
	}

	/** Brings the view to ho's current position and size. */
	public int handleRunObject() {
		if (view != null) {
			view.setLayoutParams(placement());
		}
		return 0;
	}

	private FrameLayout.LayoutParams placement() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ho.hoImgWidth, ho.hoImgHeight);
		params.leftMargin = ho.hoX;
		params.topMargin = ho.hoY;
		return params;
	}
}
