package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * The string variables of one operation, such as "operateKey" or "currentUserId".
 */
public class OperateOption {
	private final Map<String, String> variables = new HashMap<>();

	/**
	 * Each call gives a new option with no variables.
	 */
	public static OperateOption create() {
		return new OperateOption();
	}

	public String getVariableValue(String name, String defaultValue) {
		String value = variables.get(name);
		// A stored null also yields defaultValue, because absence and null look the same here.
		return value == null ? defaultValue : value;
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}
}
