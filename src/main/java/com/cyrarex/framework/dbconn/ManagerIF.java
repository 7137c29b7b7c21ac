/*
 * Contract for lending out JDBC connections and taking them back or marking them invalid.
 */
package com.cyrarex.framework.dbconn;

import java.sql.Connection;

public interface ManagerIF
{
	public Connection borrowClient() ;
	public void returnClient(Connection connection) ;
	public void invalidClient(Connection connection) ;
}
