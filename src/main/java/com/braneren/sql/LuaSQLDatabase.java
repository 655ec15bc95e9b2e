/*
 * Registers an SQLDatabase metatable in Env._R for Lua userdata that wraps a JDBC Connection, and
 * its __index points at itself so colon calls find the methods. CreateQuery wraps a prepared
 * statement with the SQLQuery metatable, so LuaSQLQuery.Init must have run before CreateQuery is
 * called. Query and Update run their SQL on a new Java thread and return nil straight away. Query
 * delivers the rows to a Lua callback from that thread, while Update reports nothing back.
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

public class LuaSQLDatabase
{


	/**
	 * checkuserdata raises a Lua argument error unless the value at index is userdata holding a
	 * Connection.
	 */
	public static Connection getDataBase(Varargs arg, int index)
	{
		return (Connection)arg.checkuserdata(index, Connection.class);
	}


	public static void Init(final LuaValue Env)
	{
		final LuaValue MetaTable = LuaValue.tableOf();
		Env.get("_R").set("SQLDatabase", MetaTable);

		MetaTable.set( "__index", MetaTable );
		
		MetaTable.set("__tostring", new VarArgFunction()
		{
			public Varargs invoke( Varargs arg ) 
			{
		        Connection self = getDataBase(arg,1);
				return valueOf(String.format("SQLDatabase: %s", Integer.toHexString(self.hashCode())));
			}
		});

	    // Disconnect and __gc can both close the same Connection, and closing an already closed
	    // JDBC Connection is a no-op.
	    MetaTable.set("__gc", new VarArgFunction() {
	        public Varargs invoke( Varargs arg ) {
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
	    
	    // The SQL is compiled once and the statement stays open for reuse through the SQLQuery
	    // methods.
	    MetaTable.set("CreateQuery", new VarArgFunction() {
	        public Varargs invoke( Varargs arg ) {
				Connection self = getDataBase(arg, 1);
				String updateString = arg.checkjstring(2);
				try
				{
					PreparedStatement stmt =  self.prepareStatement(updateString);
					LuaValue sqlQueryMeta = Env.get("_R").get("SQLQuery");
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


		// Takes the connection, the SQL text and a callback. The callback gets an array of row
		// tables keyed by column name, holding string values or nil for SQL NULL; two rows with
		// columns id and name give {{id="1",name="a"},{id="2",name="b"}}.
		MetaTable.set( "Query", new VarArgFunction() {
			public Varargs invoke( Varargs arg )
			{
				final Connection self = getDataBase(arg, 1);
				final String queryStr = arg.checkjstring(2);
				final LuaValue callback = arg.checkfunction(3);
				final LuaValue ret = new LuaTable();

				Thread query = new Thread() {
				public void run()
				{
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
								// wasNull reports on the column just read, so it must come
								// straight after getString for that same column.
								data.set(metaData.getColumnName(i+1), (rs.wasNull()) ? NIL : valueOf(dataVal));
							}
							ret.set(row+1, data);
							row++;
						}
						// The callback runs on the query thread, not the thread that called Query.
						// On an SQLException it gets the rows gathered so far plus the message.
						callback.call(ret);
					}
					catch(SQLException e)
					{
						callback.call(ret, valueOf(e.getMessage()));
					}
				}
				};
				query.start();
				return NIL;
			}
		} );

	    
	    // A failure raises the Lua error on the worker thread, so the Lua caller never sees it.
	    MetaTable.set( "Update", new VarArgFunction() {
			public Varargs invoke( Varargs arg )
			{
				final Connection self = getDataBase(arg, 1);
				final String queryStr = arg.checkjstring(2);
				
				Thread query = new Thread() {
					public void run()
					{
						try (Statement st =  self.createStatement())
						{
							st.executeUpdate(queryStr);
						}
						catch(SQLException e)
						{
							error(e.getMessage());
						}
					}
				};
				
				query.start();
				return NIL;
			}
		} );

	    // getTables takes the name as a JDBC pattern with null catalog and schema, so any matching
	    // table in any schema returns true, and "_" and "%" act as wildcards.
	    MetaTable.set("TableExists", new VarArgFunction() {
	        public Varargs invoke( Varargs arg ) {
				Connection self = getDataBase(arg, 1);
	        	String table = arg.checkjstring(2);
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
					error(e.getMessage());
				}
	        	return NIL;
	        }
	    });
	}
}
