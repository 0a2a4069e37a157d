package obvifen.common.serverinfo;

import java.util.Objects;

/**
 * The state a game server reports: its protocol name and option. Two states are equal when both
 * values are.
 */
public class SmallBStageState {
	private String protocol;
	private int option;

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getOption() {
		return option;
	}

	public void setOption(int option) {
		this.option = option;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SmallBStageState)) return false;
		SmallBStageState other = (SmallBStageState) obj;
		return Objects.equals(protocol, other.protocol) && option == other.option;
	}

	@Override
	public int hashCode() {
		return Objects.hash(protocol, option);
	}
}
