package org.obvelia.sipua.phone;

/** The one call that the engine handles, with its state and its connection. */
public class Call {

	public enum State {
		IDLE, ACTIVE, HOLDING, DIALING, ALERTING, INCOMING, WAITING, DISCONNECTED
	}

	/** elapsedRealtime when the call became active, or 0. */
	public long base;

	private State state = State.IDLE;
	private Connection connection;

	public void setState(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public boolean isIdle() {
		return state == State.IDLE || state == State.DISCONNECTED;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public boolean hasConnections() {
		return connection != null;
	}

	public Connection getEarliestConnection() {
		return connection;
	}
}
