/*
 * Registers an SQLiteDatabase metatable in Env._R for Lua userdata that wraps a JDBC Connection,
 * and CreateQuery wraps statements with the SQLiteQuery metatable. Unlike SQLDatabase, Query and
 * Update run on the calling thread and return straight away. Query returns the rows itself, and
 * both Query and Update return an SQLException as a message string rather than raising it. The
 * close and TableExists methods work as in SQLDatabase.
 */
package com.braneren.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaSQLiteDatabase
{


	/**
	 * Raises a Lua argument error unless the value at index is userdata holding a Connection.
	 */
	public static Connection getDataBase(Varargs arg, int index)
	{
		return (Connection)arg.checkuserdata(index, Connection.class);
	}


	public static void Init(final LuaValue Env)
	{
		final LuaValue MetaTable = LuaValue.tableOf();
		Env.get("_R").set("SQLiteDatabase", MetaTable);

		MetaTable.set( "__index", MetaTable );
		
		MetaTable.set("__tostring", new VarArgFunction()
		{
			public Varargs invoke( Varargs arg ) 
			{
		        Connection self = getDataBase(arg,1);
				return valueOf(String.format("SQLiteDatabase: %s", Integer.toHexString(self.hashCode())));
			}
		});

	    // Closing a Connection that Disconnect already closed is a no-op under JDBC.
	    MetaTable.set("__gc", new VarArgFunction() {
	        public Varargs invoke( Varargs arg )
			{
	        	Connection self = getDataBase(arg, 1);
				try
				{
					self.close();
				}
				catch (SQLException e)
				{
					error(e.getMessage());
				}
	        	return NIL;
	        }
	    });
	    
	    MetaTable.set("Disconnect", new VarArgFunction() {
	        public Varargs invoke( Varargs arg ) {
				Connection self = getDataBase(arg, 1);
				try {
					self.close();
				}
				catch (SQLException e) {
					error(e.getMessage());
				}
	        	return NIL;
	        }
	    });

		MetaTable.set("CreateQuery", new VarArgFunction() {
			public Varargs invoke( Varargs arg ) {
				Connection self = getDataBase(arg, 1);
				String updateString = arg.checkjstring(2);
				try
				{
					PreparedStatement stmt =  self.prepareStatement(updateString);
					// The wrapper uses whatever metatable is at _R.SQLiteQuery when this call
					// runs.
					LuaValue sqlQueryMeta = Env.get("_R").get("SQLiteQuery");
					LuaValue newQuery = userdataOf(stmt, sqlQueryMeta);
					newQuery.setmetatable(sqlQueryMeta);
					return newQuery;
				}
				catch (SQLException e)
				{
					error(e.getMessage());
				}
				return NIL;
			}
		});

		// Returns an array of row tables keyed by column name, with string values or nil for SQL
		// NULL. On an SQLException it prints the stack trace and returns the message string, so
		// callers tell the two outcomes apart by type.
		MetaTable.set( "Query", new VarArgFunction() {
			public Varargs invoke( Varargs arg )
			{
				Connection self = getDataBase(arg, 1);
				String queryStr = arg.checkjstring(2);
				LuaValue ret = new LuaTable();
				try (Statement st =  self.createStatement(); ResultSet rs = st.executeQuery(queryStr))
				{
					ResultSetMetaData metaData = rs.getMetaData();
					int row = 0;
					while(rs.next())
					{
						LuaValue data = new LuaTable();

						for (int i = 0; i < metaData.getColumnCount(); ++i)
						{
							String dataVal = rs.getString(i+1);
							data.set(metaData.getColumnName(i+1), (rs.wasNull()) ? NIL : valueOf(dataVal));
						}
						ret.set(row+1, data);
						row++;
					}
					return ret;
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					return valueOf(e.getMessage());
				}
			}
		} );

		// Returns nil on success and the message string on an SQLException, after printing its
		// stack trace.
		MetaTable.set( "Update", new VarArgFunction() {
			public Varargs invoke( Varargs arg )
			{
				Connection self = getDataBase(arg, 1);
				String queryStr = arg.checkjstring(2);
				try (Statement st =  self.createStatement())
				{
					st.executeUpdate(queryStr);
					return NIL;
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					return valueOf(e.getMessage());
				}
			}
		} );

		MetaTable.set("TableExists", new VarArgFunction() {
			public Varargs invoke( Varargs arg )
			{
				Connection self = getDataBase(arg, 1);
				String table = arg.checkjstring(2);
				// The name is a JDBC pattern looked up across every catalog and schema, so "_" and
				// "%" match as wildcards.
				try (ResultSet rs = self.getMetaData().getTables(null, null, table, null))
				{
					if(rs.next())
					{
						return TRUE;
					}
					return FALSE;
				}
				catch(SQLException e)
				{
					// Unlike Query and Update, a failure here is raised as a Lua error.
					error(e.getMessage());
				}
				return NIL;
			}
		});
	}
}
