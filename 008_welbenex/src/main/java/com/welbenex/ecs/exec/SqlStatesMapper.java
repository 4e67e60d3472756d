/*
 * Contract for mappers: initialize loads the mappings, then lookups by source state, error code or
 * exception.
 */
package com.welbenex.ecs.exec;

import java.sql.SQLException;

public interface SqlStatesMapper {

	public abstract void initialize();
	public abstract SqlStateMap getStateMap(String sourceState);
	public abstract SqlStateMap getStateFromErrorCode(int errorcode);
	public abstract SqlStateMap getMessage(SQLException e);
	
}
