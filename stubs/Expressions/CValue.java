// Stand-in for the game engine runtime, which is not part of this project: a value that an expression gives or takes.
package Expressions;

public class CValue {
	private Object value;

	public CValue(int value) {
		this.value = value;
	}

	public CValue(double value) {
		this.value = value;
	}

	public CValue(String value) {
		this.value = value;
	}

	public int getInt() {
		return ((Number) value).intValue();
	}

	public double getDouble() {
		return ((Number) value).doubleValue();
	}

	public String getString() {
		return value == null ? null : value.toString();
	}
}
