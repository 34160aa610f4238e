// Stand-in for the game engine runtime, which is not part of this project: one action's parameter values.
package Actions;

import RunLoop.CRun;

public class CActExtension {
	private final Object[] params;

	public CActExtension(Object... params) {
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num) {
		return (String) params[num];
	}

	public int getParamExpression(CRun rh, int num) {
		return ((Number) params[num]).intValue();
	}

	public float getParamExpFloat(CRun rh, int num) {
		return ((Number) params[num]).floatValue();
	}
}
